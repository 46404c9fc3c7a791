/*
 * Dagger binding that both creates FolioOpenController instances and fills their injected
 * SettingsService field. get builds the controller with its no-argument constructor and then calls
 * injectMembers, so attach must already have linked the SettingsService binding.
 */
package is.today.restaurants.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code FolioOpenController}'s static and injected members.
 */
public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController> implements Provider<FolioOpenController>, MembersInjector<FolioOpenController> {
  private Binding<SettingsService> _settingsService;

  public FolioOpenController$$InjectAdapter() {
    // Passing true as the singleton flag matches the @Singleton annotation on FolioOpenController,
    // and the provide key lets other classes request the controller directly.
    super("is.today.restaurants.library.FolioOpenController", "members/is.today.restaurants.library.FolioOpenController", true, FolioOpenController.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", FolioOpenController.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The settings service is listed only as a members dependency, since the constructor takes no
    // arguments.
    injectMembersBindings.add(_settingsService);
  }

  @Override public FolioOpenController get() {
    FolioOpenController result = new FolioOpenController();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FolioOpenController object) {
    object._settingsService = _settingsService.get();
  }
}
