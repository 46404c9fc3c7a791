package is.today.restaurants.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.SharedPreferencesFactory;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger adapter. It creates the monitor and fills its injected field, because the class has no
 * constructor parameters to inject.
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor> implements Provider<AnalyticsAppStartCloseMonitor>, MembersInjector<AnalyticsAppStartCloseMonitor> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

  public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the @Singleton on the class.
    super("is.today.restaurants.analytics.AnalyticsAppStartCloseMonitor", "members/is.today.restaurants.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("is.today.restaurants.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
  }

  /**
   * Answer the bindings that must be injected before the constructed
   * bindings provided by this adapter class.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only a members binding is listed, because construction itself needs nothing injected.
    injectMembersBindings.add(_sharedPreferencesFactory);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public AnalyticsAppStartCloseMonitor get() {
    AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
    // The field is set only after the constructor returns, so the constructor must not use
    // _sharedPreferencesFactory.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppStartCloseMonitor object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
  }

}
