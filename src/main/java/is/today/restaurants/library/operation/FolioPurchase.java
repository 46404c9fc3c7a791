/*
 * Runs a single-item store purchase for one folio and records the outcome as an entitlement.
 * doWork tracks the start and asks the purchasing service to buy the folio's product id. It
 * accepts only OK or ITEM_ALREADY_OWNED, and for the latter it looks up the matching store
 * receipt. The receipt is then registered with the entitlement service, and setEntitled writes the
 * entitlement type into the folio and persists it. Failures surface as PurchasingException, and
 * several of them first show a dialog through alert. The injected services must be set before
 * doWork runs.
 */
package is.today.restaurants.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.ViewerException;
import is.today.restaurants.analytics.PurchaseType;
import is.today.restaurants.analytics.TrackEventType;
import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.library.operation.exceptions.PurchasingException;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.vo.FolioDescriptor;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.purchasing.PurchasingActivity;
import is.today.restaurants.purchasing.PurchasingService;
import is.today.restaurants.purchasing.PurchasingServiceFactory;
import is.today.restaurants.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void> {
    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject TrackerService _trackerService;

    private Folio _folio;
    /**
     * Used both to start the purchase flow and as the host for alert dialogs.
     */
    private PurchasingActivity _activity;


    protected FolioPurchase(Folio folio, PurchasingActivity activity) {
        super(true);
        _folio = folio;
        _activity = activity;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        // The folio becomes the owner only after the base postConstruct has run.
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        String sku = _folio.getProductId();
        String requestId = ""; // We don't use a requestId yet.

        // The start event is sent before the service check, so a start is tracked even when no
        // purchasing service is available.
        _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, sku, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());

        if(_purchasingServiceFactory.getPurchasingService() == null) {
            throw new PurchasingException(null);
        }
        PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(_activity, sku, requestId);

        if(response == null) {
            throw new PurchasingException(null);
        }

        // Only OK and ITEM_ALREADY_OWNED continue. BILLING_UNAVAILABLE shows the no-billing alert
        // and then throws, while any other code throws without an alert.
        if (!((response.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
                || (response.response == PurchasingService.Response.OK))) {

            // Any other response is an error; the UI displays an error message for it.
            if (response.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
                alert(MainApplication.getResourceString(R.string.purchase_no_billing));
            }
            throw new PurchasingException("Response: " + response.response);
        } else {
            // The completion event is tracked for OK only; an already-owned item is not counted as
            // a new purchase.
            if (response.response == PurchasingService.Response.OK) {
                _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, sku, _folio.getId(), _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
            }
        }

        if(response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
            //we might not yet have a receipt, so attempt to retrieve the store receipts
            DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
            // If getReceipts is interrupted, receipts stays null, no receipt is found, and the
            // no-receipt branch below alerts and throws.
            List<Receipt> receipts = null;
            try {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.PURCHASING, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
            }
            if(receipts != null) {
                for (Receipt receipt : receipts) {
                    // The first receipt whose productId equals the sku is taken.
                    if(sku.equals(receipt.productId)) {
                        response.receipt = receipt;
                        DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", sku);
                        break;
                    }
                }
            }

            if(response.receipt == null) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", sku);
                alert(MainApplication.getResourceString(R.string.purchase_no_receipt));
                throw new PurchasingException("Response: " + response.response);
            }
        }

        try {
            // A successful registration marks the folio entitled with type receipt.
            _entitlementService.registerReceipt(_folio.getId(), response.receipt);
            setEntitled("receipt");
        } catch (Exception e) {
            if (e instanceof ViewerException) {
                ViewerException viewerException = (ViewerException) e;
                // INVALID_PURCHASE, PUBLICATION_CONFIGURATION and NOT_FOUND stop the operation
                // without entitlement. Every other error code, and any exception that is not a
                // ViewerException, falls through to the UNSYNCED entitlement below.
                switch (viewerException.getErrorCode()) {
                    case INVALID_PURCHASE:
                    case PUBLICATION_CONFIGURATION:
                        DpsLog.e(
                                DpsLogCategory.ENTITLEMENT,
                                e,
                                "Receipt validation reported %s. Folio not entitled.",
                                viewerException.getErrorCode()
                        );

                        // Shows the exception's own user-facing message, whereas NOT_FOUND shows
                        // the folio-not-found string.
                        alert(viewerException.getUserFacingErrorMessage());
                        throw new PurchasingException(null);
                    case NOT_FOUND:
                        DpsLog.e(
                                DpsLogCategory.ENTITLEMENT,
                                e,
                                "Receipt validation reported %s. Folio not entitled.",
                                viewerException.getErrorCode()
                        );

                        String errorMessage = MainApplication.getResourceString(R.string.folio_not_found);
                        alert(errorMessage);
                        throw new PurchasingException(null);
                    default:
                        break;
                }
            }

            // The folio is marked entitled with type UNSYNCED even though registration failed.
            setEntitled("UNSYNCED");
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
        }
    }

    /**
     * Builds a descriptor carrying only the id and the entitlement type, and applies it with the
     * operation's _key. A SQLException from persist is logged and swallowed, so the in-memory
     * folio stays entitled even if the database write fails.
     */
    private void setEntitled(String entitlementType) {
        final FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = _folio.getId();
        descriptor.entitlementType = entitlementType;
        _folio.updateWith(_key, descriptor);

        try {
            _folio.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }

    /**
     * Posts a dialog to the UI thread of the purchasing activity, but only when the message is
     * non-null and the current activity is a LibraryActivity that does not disable native alerts.
     * Otherwise nothing is shown, and each caller still throws afterwards.
     */
    private void alert(final String message) {
        Activity currentActivity = MainApplication.getCurrentActivity();

        if(message != null && currentActivity instanceof LibraryActivity && !((LibraryActivity)currentActivity).shouldDisableNativeAlert()) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(_activity)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
            });
        }
    }

}
