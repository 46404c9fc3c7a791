/*
 * Dagger members-injection binding for FolioParse. attach looks up the OperationFactory binding
 * and the Operation members binding through the Linker, and getDependencies reports both as
 * members dependencies. injectMembers sets _operationFactory, then hands the same object to the
 * Operation binding. attach has to run first, because both binding fields stay null until it does.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FolioParse$$InjectAdapter extends Binding<FolioParse> implements MembersInjector<FolioParse> {
  private Binding<OperationFactory> _operationFactory;

  private Binding<Operation> supertype;

  public FolioParse$$InjectAdapter() {
    super(null, "members/is.today.restaurants.library.operation.FolioParse", false, FolioParse.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("is.today.restaurants.library.operation.OperationFactory", FolioParse.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/is.today.restaurants.library.operation.Operation", FolioParse.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioParse object) {
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }
}
