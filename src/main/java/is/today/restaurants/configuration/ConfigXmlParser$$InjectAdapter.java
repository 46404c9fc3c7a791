/*
 * Dagger binding that supplies ConfigXmlParser. attach requests the members binding of
 * BaseXmlParser. getDependencies reports that binding as a members-injection dependency, and get
 * builds the parser with its no-argument constructor, then injects the inherited members through
 * that binding. attach must run before get or injectMembers, because both dereference the
 * supertype field.
 */
package is.today.restaurants.configuration;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.BaseXmlParser;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an XML parser for DPS Configuration Service messages.
 * 
 * Note: This is an implementation class, and should *NOT* ever get used directly in Code.
 */
public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser>
    implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching the @Singleton on
    // ConfigXmlParser.
    super("is.today.restaurants.configuration.ConfigXmlParser", "members/is.today.restaurants.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/is.today.restaurants.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigXmlParser get() {
    ConfigXmlParser result = new ConfigXmlParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigXmlParser object) {
    supertype.injectMembers(object);
  }

}
