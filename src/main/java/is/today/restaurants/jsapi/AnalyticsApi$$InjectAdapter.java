package is.today.restaurants.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.analytics.TrackerService;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<AnalyticsApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the type's dependencies</li>
 * <li>Retrieving instances for reuse according to {@code @Singleton} and other scoping annotations</li>
 * </ul>
 */
public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The first key is used to provide instances and the "members/" key to inject fields. true
    // makes this binding a singleton, matching @Singleton on AnalyticsApi.
    super("is.today.restaurants.jsapi.AnalyticsApi", "members/is.today.restaurants.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("is.today.restaurants.analytics.TrackerService", AnalyticsApi.class);
    // Only the superclass members are injected here. The false, true flags mean JsApiService need
    // not declare @Inject members.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/is.today.restaurants.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // trackerService is needed to construct the object, supertype only to fill its inherited
    // fields.
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<AnalyticsApi>}.
   */
  @Override
  public AnalyticsApi get() {
    // The constructor dependency is resolved first, then inherited fields are injected before the
    // instance is handed out.
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<AnalyticsApi>}.
   */
  @Override
  public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }

}
