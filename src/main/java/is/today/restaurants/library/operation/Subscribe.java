/*
 * Handles the outcome of a subscription purchase. doWork branches on the purchase response. An OK
 * response with a receipt becomes a Subscription through the folio factory, which is then either
 * added to the library model or merged into the one already known. Other responses are only
 * logged, or fail the operation with a PurchasingException. Failures from the entitlement service
 * during registration are turned into PurchasingExceptions, some carrying an alert message id. The
 * injected fields must be set before doWork runs.
 */
package is.today.restaurants.library.operation;

import is.today.restaurants.R;
import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.exceptions.PurchasingException;
import is.today.restaurants.model.FolioFactory;
import is.today.restaurants.model.Subscription;
import is.today.restaurants.purchasing.PurchasingService;
import is.today.restaurants.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * Registers a subscription purchase with the library model, validating new receipts with the
 * entitlement service.
 */
public class Subscribe extends Operation<Void>
{
   @Inject
   EntitlementService _entitlementService;
   
   @Inject
   FolioFactory _folioFactory;

   private LibraryModel _libraryModel;
   /**
    * Null is allowed here but makes doWork throw; only an OK response that has a receipt changes
    * the library model.
    */
   private PurchasingService.PurchaseResponse _response;  
   private String _productId;

   protected Subscribe (final LibraryModel model, final String productId, final PurchasingService.PurchaseResponse response)
   {
      super(true);
      _libraryModel = model;
      _response = response;
      _productId = productId;
   }

   @Override
   public void postConstruct ()
   {
      super.postConstruct();
      // Runs after the superclass setup, so the owner is the library model this operation updates.
      this.setOwner(_libraryModel);
   }

   @Override
   protected void doWork () throws Throwable
   {
      if (_response == null)
      {
         throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");
      }
      else if (_response.response == PurchasingService.Response.OK)
      {   
         DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");
         
         if (_response.receipt == null)
         {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
            throw new PurchasingException("No receipt found");
         }
         
         // Built before the lookup because its hash key decides whether the subscription is new or
         // already known.
         Subscription subscription = _folioFactory.createSubscription(_response.receipt);

         /*
          * A subscription not yet known to the library model has its receipt registered with the
          * entitlement service before it is added. A known one is updated with the new receipt.
          */
         if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
         {
            // Registration comes first: if it throws, the subscription is neither added to the
            // model nor persisted.
            registerSubscriptionReceipt(_response.receipt);
            _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));         
            subscription.persist();
         }
         else if (_libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, _response.receipt))
         {
            // Persisted only when updateWith reports a change for the already known subscription.
            subscription.persist();
         }         
      }
      else if(_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
      {
         // This and the next two responses are only logged; doWork returns normally and the
         // library model stays unchanged.
         DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");
      }
      else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE)
      {
         DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);
      }
      else if (_response.response == PurchasingService.Response.ERROR)
      {
         DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
      }
      else
      {
         // Any response value not handled above fails the operation; a store without billing is
         // told to the user, as a folio purchase tells it.
         DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
         // Alert id 0 is the same default that the one-argument PurchasingException constructor
         // uses.
         throw new PurchasingException("Reponse: " + _response, _response.response == PurchasingService.Response.BILLING_UNAVAILABLE ? R.string.purchase_no_billing : 0);
      }
   }

   /**
    * Any exception from the entitlement service is caught and rethrown as a PurchasingException;
    * the original is logged but not attached as a cause.
    */
   private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException
   {
      try
      {  
         _entitlementService.registerSubscriptionReceipt(receipt);
      }
      catch (Exception e)
      {
         // INVALID_PURCHASE and PUBLICATION_CONFIGURATION give exceptions with an alert message
         // id; NOT_FOUND and every other failure carry only a message, so their alert id is 0.
         if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE)
         {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
            throw new PurchasingException(null, 2131296341);
         }
         else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION)
         {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
            throw new PurchasingException(null, 2131296344);
         }
         else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)
         {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
            throw new PurchasingException("Account ID not found");
         }
         else
         {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
            throw new PurchasingException("Subscription receipt validation failed.");
         }
      }
   }
}
