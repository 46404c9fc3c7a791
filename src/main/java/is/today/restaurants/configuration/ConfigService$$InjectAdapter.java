package is.today.restaurants.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.HttpUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a service which reads service configuration information from the DPS <code>ConfigService</code>.
 * 
 * Note: This is an implementation class, and should *NOT* ever get used directly in Code.
 */
public final class ConfigService$$InjectAdapter extends Binding<ConfigService>
    implements Provider<ConfigService> {
  private Binding<ConfigXmlParser> configParser;
  private Binding<HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    super("is.today.restaurants.configuration.ConfigService", "members/is.today.restaurants.configuration.ConfigService", true, ConfigService.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // These keys are the fully qualified names of the constructor parameter types. Renaming or
    // moving either class breaks linking unless the key changes too.
    configParser = (Binding<ConfigXmlParser>) linker.requestBinding("is.today.restaurants.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("is.today.restaurants.utils.HttpUtils", ConfigService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(configParser);
    getBindings.add(httpUtils);
  }

  @Override
  public ConfigService get() {
    // Argument order must match the ConfigService constructor.
    return new ConfigService(configParser.get(), httpUtils.get());
  }

}
