package is.today.restaurants.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.auth.AuthenticationProvider;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<AuthenticationApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the type's dependencies</li>
 * <li>Retrieving instances for reuse according to {@code @Singleton} and other scoping annotations</li>
 * </ul>
 */
public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    // true makes this a singleton binding, matching @Singleton on AuthenticationApi.
    super("is.today.restaurants.jsapi.AuthenticationApi", "members/is.today.restaurants.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // The provider is looked up by its fully qualified interface name, so whatever is bound to
    // AuthenticationProvider is used, EntitlementService or not.
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("is.today.restaurants.auth.AuthenticationProvider", AuthenticationApi.class);
    // Only the JsApiService members are injected through this binding. It is not required to
    // declare @Inject members.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/is.today.restaurants.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  /**
   * Used internally to obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The provider is needed to construct the object, supertype only to fill its inherited fields.
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<AuthenticationApi>}.
   */
  @Override
  public AuthenticationApi get() {
    // Constructor argument first, then inherited fields, before the instance is returned.
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<AuthenticationApi>}.
   */
  @Override
  public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }

}
