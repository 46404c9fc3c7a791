/*
 * Dagger members-injection binding for FolioPurchase. It fills the four service fields, then the
 * fields of its Operation superclass. attach resolves each key through the Linker, and
 * getDependencies lists the same five bindings so the graph can link them. injectMembers then
 * reads each binding's current instance into the target object. attach must be called before
 * injectMembers, because the binding fields are only set by attach.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.purchasing.PurchasingServiceFactory;

import java.util.Set;

public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase> implements MembersInjector<FolioPurchase> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<TrackerService> _trackerService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<PersistenceManager> _persistenceManager;

  private Binding<Operation> supertype;

  public FolioPurchase$$InjectAdapter() {
    // The null provide key means this binding only injects an existing FolioPurchase; instances
    // come from its constructor, not from the graph.
    super(null, "members/is.today.restaurants.library.operation.FolioPurchase", false, FolioPurchase.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("is.today.restaurants.entitlement.EntitlementService", FolioPurchase.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("is.today.restaurants.analytics.TrackerService", FolioPurchase.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("is.today.restaurants.purchasing.PurchasingServiceFactory", FolioPurchase.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("is.today.restaurants.persistence.PersistenceManager", FolioPurchase.class);
    // Uses the members key for Operation, so the superclass binding injects fields and never
    // constructs an instance.
    supertype = (Binding<Operation>) linker.requestBinding("members/is.today.restaurants.library.operation.Operation", FolioPurchase.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioPurchase object) {
    object._entitlementService = _entitlementService.get();
    object._trackerService = _trackerService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._persistenceManager = _persistenceManager.get();
    // Superclass fields are filled last, after the four fields declared here.
    supertype.injectMembers(object);
  }
}
