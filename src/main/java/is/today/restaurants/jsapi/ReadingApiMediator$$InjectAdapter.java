/*
 * Supplies field injection for ReadingApiMediator within Dagger's runtime graph. It never
 * constructs the mediator, because the constructor passes null as the provider key and registers
 * only the members key. The linker first calls attach, which resolves one binding per API field by
 * key string, plus a members binding for JsApiMediator. getDependencies reports all eight as
 * members-injection dependencies. injectMembers then copies the current instance of each into the
 * object's package-visible fields and hands the object to the superclass binding. attach must run
 * before injectMembers, or every binding field is still null.
 */
package is.today.restaurants.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members} of {@code is.today.restaurants.jsapi.ReadingApiMediator}.
 */
public final class ReadingApiMediator$$InjectAdapter
    extends Binding<ReadingApiMediator>
    implements MembersInjector<ReadingApiMediator> {
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<ReadingApi> _readingApi;
  private Binding<FolioDataApi> _folioDataApi;
  /**
   * Members-only binding for the superclass, so JsApiMediator's own injected fields are filled
   * after this class's fields.
   */
  private Binding<JsApiMediator> supertype;

  public ReadingApiMediator$$InjectAdapter() {
    super(null, "members/is.today.restaurants.jsapi.ReadingApiMediator", false, is.today.restaurants.jsapi.ReadingApiMediator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("is.today.restaurants.jsapi.TransactionApi", ReadingApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("is.today.restaurants.jsapi.DialogApi", ReadingApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("is.today.restaurants.jsapi.DeviceApi", ReadingApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("is.today.restaurants.jsapi.ConfigurationApi", ReadingApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("is.today.restaurants.jsapi.AnalyticsApi", ReadingApiMediator.class);
    _readingApi = (Binding<ReadingApi>) linker.requestBinding("is.today.restaurants.jsapi.ReadingApi", ReadingApiMediator.class);
    _folioDataApi = (Binding<FolioDataApi>) linker.requestBinding("is.today.restaurants.jsapi.FolioDataApi", ReadingApiMediator.class);
    // The members/ key asks only for JsApiMediator's field injection, not for a way to construct
    // it.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/is.today.restaurants.jsapi.JsApiMediator", ReadingApiMediator.class, false, true);
  }

  /**
   * Used internally gather dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All of these go in the members set because none is a constructor argument; each is only
    // assigned to a field.
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(_readingApi);
    injectMembersBindings.add(_folioDataApi);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally to inject fields.
   */
  @Override
  public void injectMembers(ReadingApiMediator object) {
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    object._readingApi = _readingApi.get();
    object._folioDataApi = _folioDataApi.get();
    // Runs after the subclass fields are set, so the superclass fields are filled last.
    supertype.injectMembers(object);
  }
}
