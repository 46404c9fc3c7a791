/*
 * Dagger binding for RenditionUtils. attach looks up the bindings for the three injected fields by
 * key, and getDependencies reports them as members-injection dependencies. get builds a
 * RenditionUtils with its no-argument constructor and then fills those fields through
 * injectMembers. attach has to run before get or injectMembers, because the three binding fields
 * stay null until it does.
 */
package is.today.restaurants.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.library.model.LibraryModel;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that creates instances of RenditionUtils and injects their members.
 */
public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils> implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

  public RenditionUtils$$InjectAdapter() {
    // Passes the provide key, the members key, true to mark the binding as a singleton, and
    // RenditionUtils as the class that requires the binding.
    super("is.today.restaurants.utils.RenditionUtils", "members/is.today.restaurants.utils.RenditionUtils", true, RenditionUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", RenditionUtils.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", RenditionUtils.class);
    _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("is.today.restaurants.utils.FolioDescriptorUtils", RenditionUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioDescriptorUtils);
  }

  @Override
  public RenditionUtils get() {
    RenditionUtils result = new RenditionUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RenditionUtils object) {
    // Each field is set from its own binding's get, so the objects injected are whatever those
    // bindings provide.
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._folioDescriptorUtils = _folioDescriptorUtils.get();
  }

}
