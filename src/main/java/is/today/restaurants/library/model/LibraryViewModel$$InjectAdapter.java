/*
 * Builds LibraryViewModel objects for Dagger's runtime linker. attach looks up seven bindings by
 * key string. getDependencies reports which of them the constructor needs and which the fields
 * need. get calls the two-argument constructor and then sets five fields through injectMembers.
 * attach must run before get or injectMembers, because the binding fields stay null until it does.
 */
package is.today.restaurants.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.library.operation.OperationManager;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.RenditionUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel> implements Provider<LibraryViewModel>, MembersInjector<LibraryViewModel> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<LibraryModel> _constructorLibraryModel;
  private Binding<LibraryModel> _libraryModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<OperationManager> _operationManager;

  public LibraryViewModel$$InjectAdapter() {
    // The arguments are the provide key, the members key, the singleton flag and the class that
    // requires it; passing true makes the linker keep one LibraryViewModel per graph.
    super("is.today.restaurants.library.model.LibraryViewModel", "members/is.today.restaurants.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", LibraryViewModel.class);
    // LibraryModel is requested twice under the same key: this binding supplies the constructor
    // argument, and the next one supplies the _libraryModel field.
    _constructorLibraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", LibraryViewModel.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", LibraryViewModel.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("is.today.restaurants.utils.RenditionUtils", LibraryViewModel.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", LibraryViewModel.class);
    _operationManager = (Binding<OperationManager>) linker.requestBinding("is.today.restaurants.library.operation.OperationManager", LibraryViewModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Bindings that the constructor needs go into getBindings; bindings that only fields need go
    // into injectMembersBindings, so the linker can tell the two kinds of dependency apart.
    getBindings.add(_signalFactory);
    getBindings.add(_constructorLibraryModel);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_operationManager);
  }

  @Override
  public LibraryViewModel get() {
    // The fields are set only after the constructor returns, so the constructor cannot use them
    // from here; LibraryViewModel fills them itself through the application graph before it uses
    // them.
    LibraryViewModel result = new LibraryViewModel(_signalFactory.get(), _constructorLibraryModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryViewModel object) {
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._renditionUtils = _renditionUtils.get();
    object._settingsService = _settingsService.get();
    object._operationManager = _operationManager.get();
  }
}
