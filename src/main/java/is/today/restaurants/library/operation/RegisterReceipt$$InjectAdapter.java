/*
 * Fills in the injected fields of a RegisterReceipt that already exists, as when OperationFactory
 * calls ObjectGraph.inject on one. It cannot create instances, since it has a null provide key and
 * no get. attach requests EntitlementService and the members binding of Operation. injectMembers
 * sets _entitlementService, then hands the object to that binding so fields declared on Operation
 * are injected too.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.entitlement.EntitlementService;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link RegisterReceipt} and its {@link Operation} supertype.
 */
public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements MembersInjector<RegisterReceipt> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RegisterReceipt$$InjectAdapter() {
    // false marks this binding as not a singleton.
    super(null, "members/is.today.restaurants.library.operation.RegisterReceipt", false, RegisterReceipt.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("is.today.restaurants.entitlement.EntitlementService", RegisterReceipt.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/is.today.restaurants.library.operation.Operation", RegisterReceipt.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RegisterReceipt object) {
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }

}
