/*
 * Supplies SettingsService instances to a Dagger object graph. The linker first calls attach so
 * that each of the four constructor dependencies gets a binding, looked up by its fully qualified
 * class name. getDependencies then reports those bindings for graph validation, and get builds a
 * new SettingsService from their current values.
 */
package is.today.restaurants.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.NetworkUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing the class {@link is.today.restaurants.configuration.SettingsService}.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  private Binding<ConfigService> configService;
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;

  public SettingsService$$InjectAdapter() {
    // The two keys are the provision key and the members-injection key, and true marks the binding
    // as a singleton, matching the @Singleton annotation on SettingsService.
    super("is.today.restaurants.configuration.SettingsService", "members/is.today.restaurants.configuration.SettingsService", true, SettingsService.class);
  }

  /**
   * Links this binding to its dependent bindings.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // SettingsService.class is passed as the requester of each binding.
    configService = (Binding<ConfigService>) linker.requestBinding("is.today.restaurants.configuration.ConfigService", SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("is.today.restaurants.configuration.LocalSettingsReader", SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("is.today.restaurants.utils.concurrent.BackgroundExecutor", SettingsService.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("is.today.restaurants.utils.NetworkUtils", SettingsService.class);
  }

  /**
   * Adds this binding's dependencies to the specified set.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only getBindings is filled, because SettingsService receives everything through its
    // constructor.
    getBindings.add(configService);
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override public SettingsService get() {
    // Valid only after attach, since the binding fields stay null until then; the argument order
    // matches the SettingsService constructor.
    return new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
  }
}
