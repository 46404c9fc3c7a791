/*
 * A Dagger binding for Operation that can both build instances and inject members. get calls the
 * public no-argument constructor, then injectMembers sets the manager, signal factory and executor
 * from bindings resolved in attach. LoadPreview's adapter reuses this members binding for its
 * inherited fields.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

public final class Operation$$InjectAdapter extends Binding<Operation> implements Provider<Operation>, MembersInjector<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public Operation$$InjectAdapter() {
    // Registered under both a provide key and a members/ key, so it serves get and injectMembers.
    // It is not a singleton, so each get returns a new Operation.
    super("is.today.restaurants.library.operation.Operation<T>", "members/is.today.restaurants.library.operation.Operation", false, Operation.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>)linker.requestBinding("is.today.restaurants.library.operation.OperationManager", Operation.class);
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("is.today.restaurants.signal.SignalFactory", Operation.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", Operation.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // Only injectBindings is filled, because the no-argument constructor takes no dependencies.
    injectBindings.add(_operationManager);
    injectBindings.add(_signalFactory);
    injectBindings.add(_executor);
  }

  @Override public Operation get() {
    Operation result = new Operation();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }

}
