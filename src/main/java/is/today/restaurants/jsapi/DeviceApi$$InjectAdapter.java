package is.today.restaurants.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.purchasing.PurchasingServiceFactory;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.NetworkUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<DeviceApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the type's dependencies</li>
 * <li>Retrieving instances for reuse according to {@code @Singleton} and other scoping annotations</li>
 * </ul>
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi> implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    // true makes this a singleton binding, matching @Singleton on DeviceApi.
    super("is.today.restaurants.jsapi.DeviceApi", "members/is.today.restaurants.jsapi.DeviceApi", true, DeviceApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // All three constructor dependencies are resolved by their fully qualified class names. A
    // missing binding for any of them fails linking.
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("is.today.restaurants.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("is.today.restaurants.purchasing.PurchasingServiceFactory", DeviceApi.class);
    // Only inherited JsApiService members are injected through this binding. It is not required to
    // declare @Inject members.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/is.today.restaurants.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The three utilities are needed to construct the object, supertype only to fill its inherited
    // fields.
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<DeviceApi>}.
   */
  @Override
  public DeviceApi get() {
    // The arguments must follow the constructor order: deviceUtils, networkUtils,
    // purchasingServiceFactory. Inherited fields are injected after construction, before the
    // instance is returned.
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<DeviceApi>}.
   */
  @Override
  public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }

}
