/*
 * Lets a Dagger object graph build OperationManager through its constructor. attach requests the
 * BackgroundExecutor binding, and getDependencies lists it in getBindings because the executor is
 * a constructor argument, not an injected field. get passes executor.get() to the constructor. No
 * members injector is provided because OperationManager declares no injected fields, and the true
 * argument marks the binding as a singleton.
 */
package is.today.restaurants.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link OperationManager} through its constructor.
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter() {
    super("is.today.restaurants.library.operation.OperationManager", "members/is.today.restaurants.library.operation.OperationManager", true, OperationManager.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", OperationManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executor);
  }

  @Override
  public OperationManager get() {
    OperationManager result = new OperationManager(executor.get());
    return result;
  }

}
