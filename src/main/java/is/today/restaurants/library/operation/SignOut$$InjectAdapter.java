/*
 * Supplies SignOut instances to the injection framework and fills their injected fields. The
 * Linker first calls attach, which looks up one binding for each injected SignOut field by its
 * type key, plus a members binding for Operation. getDependencies then reports those same seven
 * bindings. get and injectMembers must only run after attach, because the binding fields stay null
 * until then. get builds a new SignOut and passes it to injectMembers, which copies each binding's
 * value into the matching package-private field and lastly lets the Operation binding fill the
 * inherited fields.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.utils.NetworkUtils;

import java.util.Set;

import javax.inject.Provider;

public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut>, Provider<SignOut> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<EntitlementService> _entitlementService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> operationBinding;

  /**
   * The first key serves provided instances and the members key serves field injection. The false
   * flag keeps the binding out of singleton scope, so every get() call builds a fresh SignOut.
   */
  public SignOut$$InjectAdapter() {
    super("is.today.restaurants.library.operation.SignOut", "members/is.today.restaurants.library.operation.SignOut", false, SignOut.class);
  }

  @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("is.today.restaurants.auth.AuthenticationProvider", SignOut.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("is.today.restaurants.entitlement.EntitlementService", SignOut.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", SignOut.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("is.today.restaurants.utils.NetworkUtils", SignOut.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("is.today.restaurants.persistence.PersistenceManager", SignOut.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", SignOut.class);
    // Requested by its members key, so it injects only the fields declared on Operation into an
    // existing SignOut rather than constructing one.
    operationBinding = (Binding<Operation>) linker.requestBinding("members/is.today.restaurants.library.operation.Operation", SignOut.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> injectable, Set<Binding<?>> dependencies) {
    dependencies.add(_authenticationProvider);
    dependencies.add(_entitlementService);
    dependencies.add(_libraryModel);
    dependencies.add(_networkUtils);
    dependencies.add(_persistenceManager);
    dependencies.add(_settingsService);
    dependencies.add(operationBinding);
  }

  @Override public SignOut get() {
    SignOut result = new SignOut();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SignOut object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._entitlementService = _entitlementService.get();
    object._libraryModel = _libraryModel.get();
    object._networkUtils = _networkUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._settingsService = _settingsService.get();
    operationBinding.injectMembers(object);
  }
}
