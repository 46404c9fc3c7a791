/*
 * Dagger binding that creates EntitlementXmlParser with its no-argument constructor and then
 * injects the fields inherited from BaseXmlParser through the supertype's members binding. attach
 * has to run before get or injectMembers, because supertype is null until then.
 */
package is.today.restaurants.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.BaseXmlParser;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link EntitlementXmlParser}.
 */
public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser> implements MembersInjector<EntitlementXmlParser>, Provider<EntitlementXmlParser> {
  private Binding<BaseXmlParser> supertype;

  public EntitlementXmlParser$$InjectAdapter() {
    super("is.today.restaurants.entitlement.EntitlementXmlParser", "members/is.today.restaurants.entitlement.EntitlementXmlParser", true, EntitlementXmlParser.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/is.today.restaurants.utils.BaseXmlParser", EntitlementXmlParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The only dependency is members injection of the superclass; the constructor needs nothing.
    injectMembersBindings.add(supertype);
  }

  @Override
  public EntitlementXmlParser get() {
    EntitlementXmlParser result = new EntitlementXmlParser();
    // Members are injected before the instance is handed out.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementXmlParser object) {
    supertype.injectMembers(object);
  }

}
