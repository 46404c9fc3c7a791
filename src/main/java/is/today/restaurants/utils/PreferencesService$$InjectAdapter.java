package is.today.restaurants.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Binding} to inject instances of {@link is.today.restaurants.utils.PreferencesService}.
 * Do not reference this type directly. To obtain an instance of
 * {@code PreferencesService}, inject {@link javax.inject.Provider<is.today.restaurants.utils.PreferencesService>}
 * or {@link dagger.Lazy<is.today.restaurants.utils.PreferencesService>}.
 *
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  /**
   * Filled by attach. It is the only constructor dependency.
   */
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  /**
   * Creates a new binding to {@link is.today.restaurants.utils.PreferencesService}, injecting
   * dependencies into that {@link javax.inject.Provider}'s member fields.
   */
  public PreferencesService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on PreferencesService.
    super("is.today.restaurants.utils.PreferencesService", "members/is.today.restaurants.utils.PreferencesService", true, PreferencesService.class);
  }

  /**
   * Links this binding with its dependencies in {@code linker}.
   */
  @Override
  public void attach(Linker linker) {
    // The key must equal the fully qualified name of SharedPreferencesFactory as the graph
    // provides it.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("is.today.restaurants.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  /**
   * Adds this binding's dependencies to {@code getBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Declaring the dependency lets the linker check the graph before get is called.
    getBindings.add(sharedPreferencesFactory);
  }

  /**
   * Returns a fully-populated instance of {@code is.today.restaurants.utils.PreferencesService}.
   */
  @Override
  public PreferencesService get() {
    // Builds a new service on each call; reuse depends on the singleton flag.
    return new PreferencesService(sharedPreferencesFactory.get());
  }

}
