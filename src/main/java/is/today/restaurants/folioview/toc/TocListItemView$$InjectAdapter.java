/*
 * Plugs into Dagger's runtime graph so that TocListItemView instances receive their BitmapFactory.
 * attach resolves the binding, getDependencies reports it for field injection, and injectMembers
 * assigns the resolved instance to the view's field.
 */
package is.today.restaurants.folioview.toc;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.image.BitmapFactory;

import java.util.Set;

/**
 * A {@code Binding<TocListItemView>} implementation which satisfies
 * Dagger's required API contract.
 */
public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView> implements MembersInjector<TocListItemView> {
  /**
   * Resolved in attach; injectMembers reads it.
   */
  private Binding<BitmapFactory> _bitmapFactory;

  public TocListItemView$$InjectAdapter() {
    // The "members/" key marks field injection only, and the false flag leaves the binding
    // unscoped.
    super(null, "members/is.today.restaurants.folioview.toc.TocListItemView", false, TocListItemView.class);
  }

  @Override public void attach(Linker linker) {
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("is.today.restaurants.image.BitmapFactory", TocListItemView.class);
  }

  /**
   * Placed in the member-injection set because the view gets the dependency through a field.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_bitmapFactory);
  }

  @Override public void injectMembers(TocListItemView object) {
    object._bitmapFactory = _bitmapFactory.get();
  }
}
