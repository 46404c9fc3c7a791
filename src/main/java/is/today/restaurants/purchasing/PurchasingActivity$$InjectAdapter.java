/*
 * Injects PurchasingActivity's members. attach looks up the PurchasingServiceFactory binding and
 * DpsFragmentActivity's members binding; injectMembers sets the factory field, then lets that
 * superclass binding fill inherited fields. A null provide key registers members injection only,
 * so the activity is never constructed through this binding.
 */
package is.today.restaurants.purchasing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.DpsFragmentActivity;

import java.util.Set;

/**
 * A binding of {@link is.today.restaurants.purchasing.PurchasingActivity} for injection.
 */
public final class PurchasingActivity$$InjectAdapter extends Binding<PurchasingActivity>
    implements MembersInjector<PurchasingActivity> {

  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<DpsFragmentActivity> supertype;

  public PurchasingActivity$$InjectAdapter() {
    super(null, "members/is.today.restaurants.purchasing.PurchasingActivity", false, PurchasingActivity.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding(
        "is.today.restaurants.purchasing.PurchasingServiceFactory", PurchasingActivity.class);
    supertype = (Binding<DpsFragmentActivity>) linker.requestBinding(
        "members/is.today.restaurants.utils.DpsFragmentActivity", PurchasingActivity.class,
        false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are members-injection dependencies, since nothing is needed for construction.
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PurchasingActivity object) {
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    supertype.injectMembers(object);
  }

}
