/*
 * Lets a Dagger object graph create and fill in OperationFactory instances. attach must run first,
 * because it looks up the ObjectGraph binding that getDependencies then reports as a
 * members-injection dependency. get calls the no-argument constructor and passes the new object to
 * injectMembers, which copies the graph into its _applicationGraph field.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides and injects {@link OperationFactory}.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching @Singleton on OperationFactory.
    super("is.today.restaurants.library.operation.OperationFactory", "members/is.today.restaurants.library.operation.OperationFactory", true, OperationFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_applicationGraph);
  }

  @Override
  public OperationFactory get() {
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }
}
