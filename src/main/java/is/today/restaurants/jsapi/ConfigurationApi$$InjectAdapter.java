package is.today.restaurants.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.ExternalIntentHandler;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<ConfigurationApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the type's dependencies</li>
 * <li>Retrieving instances for reuse according to {@code @Singleton} and other scoping annotations</li>
 * </ul>
 */
public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi> implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // false makes this binding non-singleton: ConfigurationApi has no @Singleton, so every
    // injection builds a new instance.
    super("is.today.restaurants.jsapi.ConfigurationApi", "members/is.today.restaurants.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Both constructor dependencies are resolved by their fully qualified class names. A missing
    // binding for either fails linking.
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("is.today.restaurants.utils.ExternalIntentHandler", ConfigurationApi.class);
    // Only inherited JsApiService members are injected through this binding. It is not required to
    // declare @Inject members.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/is.today.restaurants.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both utilities are needed to construct the object, supertype only to fill its inherited
    // fields.
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<ConfigurationApi>}.
   */
  @Override
  public ConfigurationApi get() {
    // The arguments follow the constructor order, deviceUtils before externalIntentHandler.
    // Inherited fields are injected afterwards.
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<ConfigurationApi>}.
   */
  @Override
  public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }

}
