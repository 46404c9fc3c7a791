/*
 * Dagger binding that both builds SettingsApi and fills its inherited fields. The first
 * constructor argument is a provider key, so get() is available, unlike a members-only adapter.
 * attach must run first to resolve the TrackerService binding and the members binding for
 * JsApiService.
 */
package is.today.restaurants.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.analytics.TrackerService;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code is.today.restaurants.jsapi.SettingsApi}.
 */
public final class SettingsApi$$InjectAdapter
    extends Binding<SettingsApi>
    implements MembersInjector<SettingsApi>, Provider<SettingsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public SettingsApi$$InjectAdapter() {
    super("is.today.restaurants.jsapi.SettingsApi", "members/is.today.restaurants.jsapi.SettingsApi", false, is.today.restaurants.jsapi.SettingsApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("is.today.restaurants.analytics.TrackerService", SettingsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/is.today.restaurants.jsapi.JsApiService", SettingsApi.class, false, true);
  }

  /**
   * Used internally gather dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // TrackerService is a constructor argument, so it goes in the get dependencies; the superclass
    // binding is used only for field injection.
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally to create instances.
   */
  @Override
  public SettingsApi get() {
    // Constructs the object with the tracker instance, then runs member injection before returning
    // it, so callers never receive it without JsApiService's fields filled.
    SettingsApi result = new SettingsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject fields.
   */
  @Override
  public void injectMembers(SettingsApi object) {
    supertype.injectMembers(object);
  }
}
