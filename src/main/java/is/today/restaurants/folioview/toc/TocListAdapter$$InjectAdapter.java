/*
 * Plugs into Dagger's runtime graph so that TocListAdapter instances receive their ThreadUtils.
 * attach resolves the binding once, getDependencies reports it for field injection, and
 * injectMembers copies the resolved instance into the adapter's package-visible field.
 */
package is.today.restaurants.folioview.toc;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.Set;

/**
 * A {@code Binding<TocListAdapter>} implementation which satisfies
 * Dagger's required API contract.
 */
public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter> implements MembersInjector<TocListAdapter> {
  /**
   * Set by attach; injectMembers needs it to be non-null.
   */
  private Binding<ThreadUtils> _threadUtils;

  public TocListAdapter$$InjectAdapter() {
    // The key uses the "members/" prefix, which marks this binding as field injection only; the
    // false flag leaves singleton scoping off.
    super(null, "members/is.today.restaurants.folioview.toc.TocListAdapter", false, TocListAdapter.class);
  }

  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("is.today.restaurants.utils.concurrent.ThreadUtils", TocListAdapter.class);
  }

  /**
   * Reported in the second set because it is satisfied through field injection and not through a
   * constructor.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override public void injectMembers(TocListAdapter object) {
    object._threadUtils = _threadUtils.get();
  }
}
