/*
 * Dagger members injector that fills the injected ThreadUtils field of CrossfadeView. The linker
 * calls attach to resolve the ThreadUtils binding, getDependencies reports it as a
 * members-injection dependency, and injectMembers then assigns the resolved instance, so attach
 * must run before injectMembers.
 */
package is.today.restaurants.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.Set;

/**
 * Dagger members injector for the {@link CrossfadeView} class.
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView> {

  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter() {
    // A null provide key means this binding only injects members, and false marks it as not a
    // singleton.
    super(null, "members/is.today.restaurants.content.CrossfadeView", false, CrossfadeView.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("is.today.restaurants.utils.concurrent.ThreadUtils", CrossfadeView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(CrossfadeView object) {
    object._threadUtils = _threadUtils.get();
  }

}
