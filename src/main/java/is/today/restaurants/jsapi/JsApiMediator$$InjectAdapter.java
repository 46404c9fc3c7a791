package is.today.restaurants.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.Set;

/**
 * A Binding representing a MembersInjector for class is.today.restaurants.jsapi.JsApiMediator.
 * This binding can be used for injecting both constructors and members of this class.
 * Injecting constructors will return instances of this class, but won't perform member injection of
 * any declared members. Injecting members will perform member injection of all members that this
 * class declares but will not instantiate a new instance of this class.
 * @see MembersInjector#injectMembers(Object)
 */
public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator> implements MembersInjector<JsApiMediator> {
  private Binding<ThreadUtils> _threadUtils;

  /**
   * Creates a new binding to the class members.
   */
  public JsApiMediator$$InjectAdapter() {
    // The provide key is null because the class has no injectable constructor; only its members
    // are injected. NOT_SINGLETON gives each mediator its own injection.
    super(null, "members/is.today.restaurants.jsapi.JsApiMediator", NOT_SINGLETON, JsApiMediator.class);
  }

  /**
   * Invoked to create references to any injected properties. This method
   * must be invoked before any other methods on this class.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // This must run before injectMembers, which dereferences this binding.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("is.today.restaurants.utils.concurrent.ThreadUtils", JsApiMediator.class);
  }

  /**
   * Returns references to the transitive dependencies of the members of
   * this injector.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // ThreadUtils is the only member this class needs injected.
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Satisfy any dependencies of the members of {@code object}.
   */
  @Override public void injectMembers(JsApiMediator object) {
    // This fills the field that sendToBridge uses to reach the UI thread.
    object._threadUtils = _threadUtils.get();
  }

}
