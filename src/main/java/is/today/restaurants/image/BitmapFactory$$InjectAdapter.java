/*
 * Dagger adapter that builds BitmapFactory instances and fills their injected fields. The linker
 * first calls attach, which looks up one binding per dependency by its class-name key on behalf of
 * BitmapFactory. Then getDependencies reports those bindings as members-injection dependencies so
 * the graph can link them. Only after that can get or injectMembers pull a value from each binding
 * into the matching field of the target object.
 */
package is.today.restaurants.image;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.content.MemoryManager;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.instantviewing.InstantViewingUtils;
import is.today.restaurants.utils.BitmapUtils;
import is.today.restaurants.utils.FileUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * Each Binding field holds the linked source for the BitmapFactory field of the same name and
 * stays null until attach runs.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements MembersInjector<BitmapFactory>, Provider<BitmapFactory> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<FolioViewModel> _model;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<MemoryManager> _memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The first key serves provision and the second serves members injection for the same class;
    // the true flag registers it as a singleton binding.
    super("is.today.restaurants.image.BitmapFactory", "members/is.today.restaurants.image.BitmapFactory", true, BitmapFactory.class);
  }

  /**
   * Must run before getDependencies, get or injectMembers, since all three dereference the fields
   * set here.
   */
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("is.today.restaurants.utils.FileUtils", BitmapFactory.class);
    _settingService = (Binding<SettingsService>)linker.requestBinding("is.today.restaurants.configuration.SettingsService", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding("is.today.restaurants.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>)linker.requestBinding("is.today.restaurants.image.BitmapPool", BitmapFactory.class);
    _model = (Binding<FolioViewModel>)linker.requestBinding("is.today.restaurants.folioview.model.FolioViewModel", BitmapFactory.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>)linker.requestBinding("is.today.restaurants.instantviewing.InstantViewingUtils", BitmapFactory.class);
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("is.today.restaurants.content.MemoryManager", BitmapFactory.class);
  }

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_model);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_memoryManager);
  }

  public BitmapFactory get() {
    // The BitmapFactory constructor itself asks the application graph to inject it, so its fields
    // are set during construction and then again by injectMembers.
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Each binding must already be linked when get is called on it; assignment works because these
   * fields of BitmapFactory have package access.
   */
  public void injectMembers(BitmapFactory object) {
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._memoryManager = _memoryManager.get();
  }
}
