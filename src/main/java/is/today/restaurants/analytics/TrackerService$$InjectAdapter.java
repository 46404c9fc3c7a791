/*
 * Dagger binding that builds TrackerService. attach resolves one binding per dependency key,
 * getDependencies reports those bindings to the linker, and get calls the two-argument constructor
 * and then fills six injected fields through injectMembers. The binding fields stay null until
 * attach has run, so the linker must attach before get or injectMembers is called. Constructor
 * bindings and field bindings are kept apart, even where they request the same key.
 */
package is.today.restaurants.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.PreferencesService;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the constructor declared on {@link TrackerService} to its dependencies.
 */
public final class TrackerService$$InjectAdapter extends Binding<TrackerService> implements MembersInjector<TrackerService>, Provider<TrackerService> {
  /**
   * Bindings for the constructor arguments, read only in get.
   */
  private Binding<PreferencesService> parameter_preferenceService;
  private Binding<SignalFactory> parameter_signalFactory;
  /**
   * Bindings for the fields written by injectMembers; the signal factory and preferences keys are
   * requested a second time here.
   */
  private Binding<SettingsService> field__settingsService;
  private Binding<SignalFactory> field__signalFactory;
  private Binding<OmnitureTracker> field__defaultTracker;
  private Binding<DeviceUtils> field__deviceUtils;
  private Binding<NetworkUtils> field__networkUtils;
  private Binding<PreferencesService> field__preferenceService;

  public TrackerService$$InjectAdapter() {
    // Passes the provide key, the members-injection key, true as the singleton flag, and the class
    // that requires the binding.
    super("is.today.restaurants.analytics.TrackerService", "members/is.today.restaurants.analytics.TrackerService", true, TrackerService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each request is keyed by the fully qualified type name and names TrackerService as the
    // requester; the unchecked cast matches the type behind that key.
    parameter_preferenceService = (Binding<PreferencesService>) linker.requestBinding("is.today.restaurants.utils.PreferencesService", TrackerService.class);
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", TrackerService.class);
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", TrackerService.class);
    field__signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", TrackerService.class);
    field__defaultTracker = (Binding<OmnitureTracker>) linker.requestBinding("is.today.restaurants.analytics.OmnitureTracker", TrackerService.class);
    field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("is.today.restaurants.utils.DeviceUtils", TrackerService.class);
    field__networkUtils = (Binding<NetworkUtils>) linker.requestBinding("is.today.restaurants.utils.NetworkUtils", TrackerService.class);
    field__preferenceService = (Binding<PreferencesService>) linker.requestBinding("is.today.restaurants.utils.PreferencesService", TrackerService.class);
  }

  /**
   * Returns the binding's dependencies.
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor bindings go in the first set and field bindings in the second, matching how get
    // and injectMembers use them.
    getBindings.add(parameter_preferenceService);
    getBindings.add(parameter_signalFactory);
    injectMembersBindings.add(field__settingsService);
    injectMembersBindings.add(field__signalFactory);
    injectMembersBindings.add(field__defaultTracker);
    injectMembersBindings.add(field__deviceUtils);
    injectMembersBindings.add(field__networkUtils);
    injectMembersBindings.add(field__preferenceService);
  }

  @Override
  public TrackerService get() {
    // Construction comes first, so only the two constructor arguments are available inside the
    // constructor; the other injected fields are still null while it runs.
    TrackerService result = new TrackerService(parameter_preferenceService.get(), parameter_signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TrackerService object) {
    // These assignments replace the preference service and signal factory that the constructor
    // stored, using the values from the field bindings.
    object._settingsService = field__settingsService.get();
    object._signalFactory = field__signalFactory.get();
    object._defaultTracker = field__defaultTracker.get();
    object._deviceUtils = field__deviceUtils.get();
    object._networkUtils = field__networkUtils.get();
    object._preferenceService = field__preferenceService.get();
  }

}
