/*
 * Supplies ViewControllerFactory instances to Dagger's Linker. attach looks up a binding for each
 * of the three dependencies by key; getDependencies reports them as members-injection
 * dependencies; get builds a factory with the no-argument constructor and fills its fields through
 * injectMembers. attach must run before get or injectMembers, because the binding fields stay null
 * until then.
 */
package is.today.restaurants.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.signal.SignalFactory;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injectable adapter for ViewControllerFactory
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements Provider<ViewControllerFactory>, MembersInjector<ViewControllerFactory> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;

  public ViewControllerFactory$$InjectAdapter() {
    // Passes the provide key, the members key, true to mark the binding as singleton (matching
    // @Singleton on the class), and the class that requires it.
    super("is.today.restaurants.folioview.controller.ViewControllerFactory", "members/is.today.restaurants.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("is.today.restaurants.signal.SignalFactory", ViewControllerFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("is.today.restaurants.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", ViewControllerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    // All three go into injectMembers and not get, because they fill fields after construction
    // rather than constructor parameters.
    injectMembers.add(_signalFactory);
    injectMembers.add(_folioViewUtils);
    injectMembers.add(_settingsService);
  }

  @Override
  public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ViewControllerFactory object) {
    // Each field takes its value from the binding resolved in attach.
    object._signalFactory = _signalFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
  }
}
