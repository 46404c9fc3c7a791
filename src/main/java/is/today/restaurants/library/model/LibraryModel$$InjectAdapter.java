/*
 * Lets the Dagger 1 object graph create LibraryModel. attach resolves one binding per dependency
 * by its key. getDependencies reports the two constructor bindings as get-time dependencies and
 * the seven field bindings as member dependencies. get calls the constructor and then fills the
 * fields through injectMembers. attach has to run before get or injectMembers, because every
 * binding field stays null until then.
 */
package is.today.restaurants.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.library.operation.OperationFactory;
import is.today.restaurants.model.FolioFactory;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.AssetUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding which constructs LibraryModel through its {@code @Inject} constructor and injects its
 * {@code @Inject}-annotated fields.
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel>
        implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
  private Binding<AssetUtils> assetUtilsBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FolioFactory> folioFactoryBinding;
  private Binding<OperationFactory> operationFactoryBinding;
  private Binding<PersistenceManager> persistenceManagerBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<SignalFactory> signalFactoryBinding;
 private Binding<AuthenticationProvider> authenticationProviderBinding;
 private Binding<SignalFactory> signalFactoryParameterBinding;

  public LibraryModel$$InjectAdapter() {
    super("is.today.restaurants.library.model.LibraryModel", "members/is.today.restaurants.library.model.LibraryModel", true, LibraryModel.class);
  }

  /**
   * Used internally to acquire bindings to the dependencies of {@code @Inject}-annotated elements.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
   // Both this binding and signalFactoryBinding request the same SignalFactory key. This one feeds
   // the constructor argument and the other feeds the _signalFactory field, so each use holds its
   // own binding object.
   signalFactoryParameterBinding = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", LibraryModel.class);
   authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("is.today.restaurants.auth.AuthenticationProvider", LibraryModel.class);
    persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding("is.today.restaurants.persistence.PersistenceManager", LibraryModel.class);
    operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("is.today.restaurants.library.operation.OperationFactory", LibraryModel.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", LibraryModel.class);
    folioFactoryBinding = (Binding<FolioFactory>) linker.requestBinding("is.today.restaurants.model.FolioFactory", LibraryModel.class);
    assetUtilsBinding = (Binding<AssetUtils>) linker.requestBinding("is.today.restaurants.utils.AssetUtils", LibraryModel.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", LibraryModel.class);
  }

  /**
   * Used internally to report the constructor and member dependencies of this binding.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the two constructor arguments are get-time dependencies. The seven field bindings go to
    // the members set because they are needed only once an instance exists.
    getBindings.add(signalFactoryParameterBinding);
   getBindings.add(authenticationProviderBinding);
     injectMembersBindings.add(persistenceManagerBinding);
   injectMembersBindings.add(operationFactoryBinding);
   injectMembersBindings.add(executorBinding);
   injectMembersBindings.add(signalFactoryBinding);
   injectMembersBindings.add(folioFactoryBinding);
   injectMembersBindings.add(assetUtilsBinding);
   injectMembersBindings.add(settingsServiceBinding);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override public LibraryModel get() {
    // The constructor runs before any field is assigned. LibraryModel's constructor therefore must
    // not use its @Inject fields, which are still null at that point.
    LibraryModel result = new LibraryModel(signalFactoryParameterBinding.get(), authenticationProviderBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects the dependencies of {@code object}'s {@code @Inject}-annotated fields.
   */
  @Override public void injectMembers(LibraryModel object) {
    // These assignments write package-private fields directly, so this adapter must stay in the
    // same package as LibraryModel.
    object._persistenceManager = persistenceManagerBinding.get();
    object._operationFactory = operationFactoryBinding.get();
    object._executor = executorBinding.get();
    object._signalFactory = signalFactoryBinding.get();
    object._folioFactory = folioFactoryBinding.get();
    object._assetUtils = assetUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }
}
