package is.today.restaurants.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Binding representing a MembersInjector for class is.today.restaurants.jsapi.LibraryApiMediator.
 * This binding can be used for injecting both constructors and members of this class.
 * Injecting constructors will return instances of this class, but won't perform member injection of
 * any declared members. Injecting members will perform member injection of all members that this
 * class declares but will not instantiate a new instance of this class.
 * @see MembersInjector#injectMembers(Object)
 */
public final class LibraryApiMediator$$InjectAdapter extends Binding<LibraryApiMediator> implements MembersInjector<LibraryApiMediator> {
  private Binding<AuthenticationApi> _authenticationApi;
  private Binding<LibraryApi> _libraryApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<SettingsApi> _settingsApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<JsApiMediator> supertype;

  /**
   * Creates a new binding to the class members.
   */
  public LibraryApiMediator$$InjectAdapter() {
    // The provide key is null because there is no injectable constructor. Callers create the
    // object with new, and JsApiMediator's constructor injects it. NOT_SINGLETON applies to this
    // members binding.
    super(null, "members/is.today.restaurants.jsapi.LibraryApiMediator", NOT_SINGLETON, LibraryApiMediator.class);
  }

  /**
   * Invoked to create references to any injected properties. This method
   * must be invoked before any other methods on this class.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each service is resolved by its class key. Ones marked @Singleton, such as LibraryApi, are
    // shared by every mediator.
    _authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding("is.today.restaurants.jsapi.AuthenticationApi", LibraryApiMediator.class);
    _libraryApi = (Binding<LibraryApi>) linker.requestBinding("is.today.restaurants.jsapi.LibraryApi", LibraryApiMediator.class);
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("is.today.restaurants.jsapi.TransactionApi", LibraryApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("is.today.restaurants.jsapi.DialogApi", LibraryApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("is.today.restaurants.jsapi.DeviceApi", LibraryApiMediator.class);
    _settingsApi = (Binding<SettingsApi>) linker.requestBinding("is.today.restaurants.jsapi.SettingsApi", LibraryApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("is.today.restaurants.jsapi.ConfigurationApi", LibraryApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("is.today.restaurants.jsapi.AnalyticsApi", LibraryApiMediator.class);
    // The supertype members binding also fills JsApiMediator's ThreadUtils field.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/is.today.restaurants.jsapi.JsApiMediator", LibraryApiMediator.class, false, true);
  }

  /**
   * Returns references to the transitive dependencies of the members of
   * this injector.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every field here, plus the supertype, is a members dependency. None are needed to construct
    // the object.
    injectMembersBindings.add(_authenticationApi);
    injectMembersBindings.add(_libraryApi);
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_settingsApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(supertype);
  }

  /**
   * Satisfy any dependencies of the members of {@code object}.
   */
  @Override public void injectMembers(LibraryApiMediator object) {
    // All eight fields are assigned while the JsApiMediator constructor runs, before the
    // LibraryApiMediator constructor body reads them. The supertype fields come last.
    object._authenticationApi = _authenticationApi.get();
    object._libraryApi = _libraryApi.get();
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._settingsApi = _settingsApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    supertype.injectMembers(object);
  }

}
