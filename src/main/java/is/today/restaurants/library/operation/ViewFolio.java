/*
 * Operation whose whole work is one call handing its folio to the injected FolioOpenController;
 * postConstruct makes that folio the operation's owner.
 */
package is.today.restaurants.library.operation;

import is.today.restaurants.library.FolioOpenController;
import is.today.restaurants.model.Folio;

import javax.inject.Inject;

/**
 * Opens a folio for display to the user through the folio open controller.
 */
public class ViewFolio extends Operation<Void>
{
   @Inject
   FolioOpenController _folioOpenController;
   
   Folio _folio; 
   
   protected ViewFolio (final Folio folio)
   {
      super(false);

      _folio = folio;      
   }

   @Override
   public void postConstruct ()
   {
      super.postConstruct();
      this.setOwner(_folio);
   }

   @Override
   protected void doWork () throws Throwable
   {
      _folioOpenController.openFolio(_folio);
   }
}
