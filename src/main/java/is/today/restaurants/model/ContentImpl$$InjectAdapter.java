/*
 * Lets Dagger fill the injected fields of an existing ContentImpl; it cannot create one. attach
 * asks the Linker for the PersistenceManager, SignalFactory and BackgroundExecutor bindings by
 * class name. getDependencies reports those three as members-injection dependencies. injectMembers
 * then copies each binding's value into the matching package-visible field. attach must run before
 * injectMembers, because the binding fields stay null until it does.
 */
package is.today.restaurants.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

/**
 * A binding for members of {@code *.model.ContentImpl}.
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public ContentImpl$$InjectAdapter() {
    // The null provide key and the "members/" key mean this binding supports injection into
    // instances only, which fits ContentImpl being abstract.
    super(null, "members/is.today.restaurants.model.ContentImpl", false, ContentImpl.class);
  }

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("is.today.restaurants.persistence.PersistenceManager", ContentImpl.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", ContentImpl.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", ContentImpl.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
  }

  @Override public void injectMembers(ContentImpl object) {
    object._persistenceManager = _persistenceManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }
}
