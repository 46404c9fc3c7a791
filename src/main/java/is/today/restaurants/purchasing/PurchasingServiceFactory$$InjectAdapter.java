/*
 * Supplies the singleton PurchasingServiceFactory. get creates it with the no-argument
 * constructor, and injectMembers sets its SettingsService field from the binding found in attach.
 * The true flag corresponds to the class's @Singleton. attach must run before get or
 * injectMembers, because the settings binding is null until then.
 */
package is.today.restaurants.purchasing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of {@link is.today.restaurants.purchasing.PurchasingServiceFactory} for injection.
 */
public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory>
    implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory> {

  private Binding<SettingsService> _settingsService;

  public PurchasingServiceFactory$$InjectAdapter() {
    super("is.today.restaurants.purchasing.PurchasingServiceFactory", "members/is.today.restaurants.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", PurchasingServiceFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The settings field is the only dependency, and it is a members dependency because the
    // constructor takes no arguments.
    injectMembersBindings.add(_settingsService);
  }

  @Override
public PurchasingServiceFactory get() {
    PurchasingServiceFactory result = new PurchasingServiceFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PurchasingServiceFactory object) {
    object._settingsService = _settingsService.get();
  }

}
