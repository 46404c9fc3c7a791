/*
 * Dagger binding that fills the injected fields of an existing ViewFolio. attach requests the
 * FolioOpenController binding and Operation's members binding. getDependencies reports both as
 * member dependencies. injectMembers sets the controller and then lets Operation inject its own
 * fields. attach must run first, or the binding fields are still null.
 */
package is.today.restaurants.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.library.FolioOpenController;

import java.util.Set;

public final class ViewFolio$$InjectAdapter
   extends Binding<ViewFolio>
   implements MembersInjector<ViewFolio>
{

   private Binding<FolioOpenController> _folioOpenController;
   private Binding<Operation> supertype;

   public ViewFolio$$InjectAdapter ()
   {
      super(null, "members/is.today.restaurants.library.operation.ViewFolio", false, ViewFolio.class);
   }

   @SuppressWarnings("unchecked")
   @Override
   public void attach (Linker linker)
   {
      _folioOpenController = (Binding<FolioOpenController>)linker.requestBinding("is.today.restaurants.library.FolioOpenController", ViewFolio.class);
      supertype = (Binding<Operation>)linker.requestBinding("members/is.today.restaurants.library.operation.Operation", ViewFolio.class, false, true);
   }

   @Override
   public void getDependencies (Set<Binding<?>> bindings, Set<Binding<?>> memberBindings)
   {
      memberBindings.add(_folioOpenController);
      memberBindings.add(supertype);
   }

   @Override
   public void injectMembers (ViewFolio object)
   {
      object._folioOpenController = _folioOpenController.get();
      // The superclass is injected after the controller field, on the same object.
      supertype.injectMembers(object);
   }
}
