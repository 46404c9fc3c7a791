/*
 * Dagger binding that creates DirectEntitlementParser with its no-argument constructor and then
 * fills any fields declared on BaseXmlParser by passing the object to the supertype's members
 * binding. attach must have run before get or injectMembers is called, because supertype stays
 * null until the linker resolves it.
 */
package is.today.restaurants.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.utils.BaseXmlParser;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DirectEntitlementParser}.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    super("is.today.restaurants.entitlement.DirectEntitlementParser", "members/is.today.restaurants.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/is.today.restaurants.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // This is listed only as a members-injection dependency, because the constructor takes no
    // arguments and only the superclass fields are injected.
    injectMembersBindings.add(supertype);
  }

  @Override
  public DirectEntitlementParser get() {
    DirectEntitlementParser result = new DirectEntitlementParser();
    // Members are injected after construction, so the object is never returned with its inherited
    // fields still unset.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }

}
