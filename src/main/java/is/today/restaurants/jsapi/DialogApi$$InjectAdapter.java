package is.today.restaurants.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.ExternalIntentHandler;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code is.today.restaurants.jsapi.DialogApi}'s constructor and fields.
 */
public final class DialogApi$$InjectAdapter extends Binding<DialogApi>
    implements MembersInjector<DialogApi>, Provider<DialogApi> {
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public DialogApi$$InjectAdapter() {
    // Provider key, members key, singleton flag and requiring class; the true flag matches
    // @Singleton on DialogApi.
    super("is.today.restaurants.jsapi.DialogApi", "members/is.today.restaurants.jsapi.DialogApi", true, DialogApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("is.today.restaurants.utils.ExternalIntentHandler", DialogApi.class);
    // Requested by the base class's members key so that fields injected on JsApiService are filled
    // in.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/is.today.restaurants.jsapi.JsApiService", DialogApi.class, false, true);
  }

  /**
   * Used internally get dependencies of a given binding.
   * @param getBindings The linked {@linkplain java.util.Map map of bindings} in the current
   * object graph.
   * @param injectMembersBindings The set of {@linkplain dagger.internal.Binding#requiredBindings()
   * required bindings} to be populated.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    getBindings.add(externalIntentHandler);
    // The constructor argument goes in the get set; the supertype only feeds member injection.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of this binding.
   */
  @Override public DialogApi get() {
    DialogApi result = new DialogApi(externalIntentHandler.get());
    // Superclass members are injected after construction, so they are not yet set while the
    // constructor runs.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * recursively injecting all of its superclasses and interfaces.
   */
  @Override public void injectMembers(DialogApi object) {
    supertype.injectMembers(object);
  }

}
