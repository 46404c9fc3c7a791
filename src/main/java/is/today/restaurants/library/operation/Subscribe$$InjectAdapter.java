/*
 * Dagger binding that fills the injected fields of an existing Subscribe. attach looks up bindings
 * for the entitlement service, the folio factory and Operation's members. getDependencies reports
 * all three as member dependencies. injectMembers copies the two field values and then runs
 * Operation's own member injection on the same object. attach has to run before injectMembers,
 * because the binding fields stay null until then.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.model.FolioFactory;

import java.util.Set;

public final class Subscribe$$InjectAdapter
   extends Binding<Subscribe>
   implements MembersInjector<Subscribe>
{

   private Binding<EntitlementService> _entitlementService;
   private Binding<FolioFactory> _folioFactory;

   private Binding<Operation> supertype;

   public Subscribe$$InjectAdapter ()
   {
      // No provide key is given, so this binding only injects members of an instance built
      // elsewhere; false marks it as not a singleton.
      super(null, "members/is.today.restaurants.library.operation.Subscribe", false, Subscribe.class);
   }

   @SuppressWarnings("unchecked")
   @Override
   public void attach (Linker linker)
   {
      _entitlementService = (Binding<EntitlementService>)linker.requestBinding("is.today.restaurants.entitlement.EntitlementService", Subscribe.class);
      _folioFactory = (Binding<FolioFactory>)linker.requestBinding("is.today.restaurants.model.FolioFactory", Subscribe.class);
      supertype = (Binding<Operation>)linker.requestBinding("members/is.today.restaurants.library.operation.Operation", Subscribe.class, false, true);
   }

   @Override
   public void getDependencies (Set<Binding<?>> bindings, Set<Binding<?>> memberBindings)
   {
      memberBindings.add(_entitlementService);
      memberBindings.add(_folioFactory);
      memberBindings.add(supertype);
   }

   @Override
   public void injectMembers (Subscribe object)
   {
      object._entitlementService = _entitlementService.get();
      object._folioFactory = _folioFactory.get();
      // Superclass members are injected last, after Subscribe's own two fields are set.
      supertype.injectMembers(object);
   }
}
