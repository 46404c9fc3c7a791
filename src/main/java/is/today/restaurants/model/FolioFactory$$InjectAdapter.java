/*
 * Dagger binding that both creates and injects FolioFactory. get builds an instance with the
 * no-arg constructor, then injectMembers sets applicationGraph from the ObjectGraph binding. That
 * binding is requested in attach, which must therefore run before get or injectMembers. The true
 * flag marks the binding as a singleton, in line with the class's @Singleton.
 */
package is.today.restaurants.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code *.model.FolioFactory}.
 */
public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements Provider<FolioFactory>, MembersInjector<FolioFactory> {
  private Binding<ObjectGraph> applicationGraph;

  public FolioFactory$$InjectAdapter() {
    super("is.today.restaurants.model.FolioFactory", "members/is.today.restaurants.model.FolioFactory", true, FolioFactory.class);
  }

  @Override public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
  }

  @Override public FolioFactory get() {
    FolioFactory result = new FolioFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioFactory object) {
    object.applicationGraph = applicationGraph.get();
  }
}
