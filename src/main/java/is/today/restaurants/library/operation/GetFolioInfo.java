package is.today.restaurants.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.distribution.DistributionService;
import is.today.restaurants.entitlement.Entitlement;
import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.library.operation.exceptions.DistributionException;
import is.today.restaurants.model.Folio;
import is.today.restaurants.model.FolioFactory;
import is.today.restaurants.model.Subscription;
import is.today.restaurants.model.vo.FolioDescriptor;
import is.today.restaurants.persistence.PersistenceManager;
import is.today.restaurants.purchasing.Product;
import is.today.restaurants.purchasing.PurchasingServiceFactory;
import is.today.restaurants.purchasing.Receipt;
import is.today.restaurants.utils.HttpUtils;
import is.today.restaurants.utils.RenditionUtils;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A unit of work that takes a productId and makes sure the folio's supporting data is up to date.
 * 1) Distribution Folio info.
 * 2) Folio receipts.
 * 3) Subscription receipts.
 * 4) Entitlements.
 * 5) Product Info prices.
 */
public class GetFolioInfo extends Operation<Void> {
    private LibraryModel _libraryModel;
    @Inject PersistenceManager _persistenceManager;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject EntitlementService _entitlementService;
    @Inject RenditionUtils _renditionUtils;
    @Inject DistributionService _distributionService;
    @Inject FolioFactory _folioFactory;
    @Inject SettingsService _settingsService;
    private final String _productId;

    /**
     * Provide the library model this operation will work against and the string externalId of the folio.
     *
     * @param libraryModel The library model to read and write results from.
     * @param productId External ID for the Folio.
     */
    public GetFolioInfo(LibraryModel libraryModel, String productId) {
        super(true);
        _libraryModel = libraryModel;
        _isCancelable = true;
        _productId = productId;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    /**
     * Null until doWork runs. When every rendition is filtered out it still points at the folio
     * just removed and unpersisted. When a different distribution id cannot replace an installed
     * or downloading folio, it keeps the old local folio.
     */
    protected Folio _existingFolio = null;

    /**
     * Result from the operation.
     *
     * @return The updated Folio.
     */
    public Folio getFolio() {
        return _existingFolio;
    }


    @Override
    public void doWork() throws Throwable {

        // Only the first row matching productId is used. A SQL failure is logged and the run goes
        // on as if nothing were stored locally.
        if (_existingFolio == null) {
            //If we didnt get a folio then lets read from the database.
            try {
                List<Folio> result = Folio.getDao().queryForEq("productId", _productId);
                if (result != null && result.size() > 0) {
                    _existingFolio = result.get(0);
                } else {
                    _existingFolio = null;
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failure reading from Folio table");
            }
        }
        // The response is checked before anything uses it. On failure a dialog may be shown, and
        // the exception is rethrown so the model is left untouched.
        DistributionService.GetFoliosResponse distributionResponse = _distributionService.getFolio(_productId);
        try {
            checkResponse(distributionResponse);
        } catch (DistributionException e) {
            handleException(e, distributionResponse);
            throw e;
        }


        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1] GetfolioInfo: checkForInterruption()");
        // One of the checkpoints placed after each remote step, before any further state is
        // written.
        checkForInterruption();
        FolioDescriptor distributionFolio = null;
        boolean persist = false;
        // A non-success code that checkResponse lets through (304 Not Modified) skips this block.
        // distributionFolio then stays null and doWork ends in the IllegalArgumentException below.
        if (distributionResponse != null && distributionResponse.descriptors != null) {
            if (HttpUtils.isHttpSuccessful(distributionResponse.responseCode)) {
                if (distributionResponse.descriptors.size() > 0) {
                    // Only the first descriptor left after the rendition filter is used.
                    distributionFolio = _renditionUtils.filterFolioByRenditions(distributionResponse.descriptors).get(0);
                }
                //If there is no renditions after filtering lets remove the folio and move on. User wont see the folio.
                if (distributionFolio == null && _existingFolio != null) {
                    // The stored folio is dropped from the model and from storage, and the run
                    // stops. If nothing was stored, the run falls through to the exception below
                    // instead.
                    _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                    _existingFolio.unpersist();
                    return;
                }
            }
        }


        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] GetfolioInfo: checkForInterruption()");
        checkForInterruption();
        // Receipts, entitlements and store info are synced only when distribution returned a
        // product id. A descriptor without one still reaches the merge below, but persist stays
        // false.
        if (distributionFolio != null && !Strings.isNullOrEmpty(distributionFolio.productId)) {
            persist = true;
            //If the existing folio thinks its non-free but disco says its free then lets set the free price.
            if (_existingFolio != null && !_existingFolio.isFree() && distributionFolio.isFree) {
                // The store price fetched further down may overwrite this empty price again.
                distributionFolio.price = "";
            }
            // Try sync single purchase receipts
            Map<Subscription.SubscriptionHashKey, Subscription> subscriptionsToRemove = _libraryModel.getSubscriptions().clone(); //A list of subscriptions we have that did not update on this pass through the subscription loop. We will remove these.

            // Receipts stay null when there is no purchasing service or the fetch is interrupted.
            // Subscription pruning is then skipped, so subscriptions are removed only when a
            // receipt list was actually obtained.
            List<Receipt> receipts = null;
            try {
                if(_purchasingServiceFactory.getPurchasingService()!=null) {
                    receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
                }
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
            }

            if (receipts != null) {
                boolean subscriptionsRefreshed = false;
                for (Receipt receipt : receipts) {
                    if (receipt.type == Product.Type.SINGLE) {
                        // Only a single-purchase receipt for this folio's own product is
                        // registered.
                        if (receipt.productId.equals(distributionFolio.productId)) {
                            //If the folio is already entitled, lets stop here.
                            String existingFolioEntitlement = _existingFolio != null ? _existingFolio.getEntitlementType() : null;
                            // Registration runs only when the stored folio has no entitlement or
                            // was left UNSYNCED by an earlier failure.
                            if (Strings.isNullOrEmpty(existingFolioEntitlement) ||
                                    existingFolioEntitlement.equals("UNSYNCED")) {
                                try {
                                    _entitlementService.registerReceipt(distributionFolio.id, receipt);
                                    distributionFolio.entitlementType = "receipt";
                                } catch (Exception e) {
                                    // A rejection of the purchase (invalid purchase,
                                    // configuration, not found) leaves the entitlement unset. Any
                                    // other failure marks it UNSYNCED, so the check above retries
                                    // it on a later run.
                                    if (e instanceof ViewerException
                                            && (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
                                            || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION
                                            || ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)
                                            ) {
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                                                "Receipt validation for %s failed. Folio not marked entitled.",
                                                distributionFolio.productId);
                                    } else {
                                        distributionFolio.entitlementType = "UNSYNCED";
                                        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                                                "Receipt validation for %s failed. Folio marked as unsynced.",
                                                distributionFolio.productId);
                                    }
                                }
                            }

                        }
                    } else if (receipt.type == Product.Type.SUBSCRIPTION) {
                        // Subscriptions are matched by hash key, so several receipts with the same
                        // key merge into one subscription.
                        Subscription receiptSubscription = _folioFactory.createSubscription(receipt);
                        Subscription existingSubscription = _libraryModel.getSubscriptions().get(receiptSubscription.getHashKey());
                        if (existingSubscription == null) {
                            //If there is no existing subscription at all then lets add a brand new one to our library model
                            try {
                                // The subscription enters the model only after its receipt
                                // registers. A failure just leaves it out.
                                _entitlementService.registerSubscriptionReceipt(receipt);
                                _libraryModel.addSubscriptions(_key, Arrays.asList(receiptSubscription));
                                subscriptionsRefreshed = true;
                            } catch (Exception e) {
                                //If there is a problem with validation lets just exclude the subscription and the folios will be locked.
                                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
                            }

                        } else {
                            //Merge the receipt into the existing subscription.
                            subscriptionsRefreshed = existingSubscription.updateWith(_key, receipt) || subscriptionsRefreshed;
                        }
                        //After everything we can remove this subscription from the subscriptionsToRemove map.
                        subscriptionsToRemove.remove(receiptSubscription.getHashKey());
                    }
                }

                //If there are any subscriptions in the removed list we should remove all of these from our model.
                if (subscriptionsToRemove.size() > 0) {
                    // Subscriptions held locally that no receipt matched on this pass are removed
                    // from the model, then unpersisted.
                    ArrayList<Subscription> toRemove = new ArrayList<>(subscriptionsToRemove.values());
                    _libraryModel.removeSubscriptions(_key, toRemove);
                    for (Subscription subscriptionToRemove : toRemove) {
                        subscriptionToRemove.unpersist();
                    }
                }
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] GetFolioInfo: checkForInterruption()");
                checkForInterruption();

            }

            // Fetch and merge entitlements
            Entitlement entitlement = null;

            // The entitlement service overrides what the receipt step set. An empty list clears
            // entitlementType, while a null list keeps the receipt result. Only the first
            // entitlement is used.
            List<Entitlement> entitlements = _entitlementService.getEntitlements(Arrays.asList(distributionFolio.productId));
            if (entitlements != null) {
                if (entitlements.size() > 0) {
                    entitlement = entitlements.get(0);
                }

                if (entitlement != null) {
                    // Null entitlement fields are stored as empty strings.
                    distributionFolio.entitlementType = Strings.nullToEmpty(entitlement.type);
                    distributionFolio.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    distributionFolio.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
                } else {
                    distributionFolio.entitlementType = "";
                }
            }


            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] GetFolioInfo: checkForInterruption()");
            checkForInterruption();
            //Get the product information so we can detect if price or description has changed
            List<Product> products = getProductInfo(this._productId);
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] GetFolioInfo: checkForInterruption()");
            checkForInterruption();
            if(products != null) {
                // More than one product leaves price and description unchanged. No product clears
                // the price but keeps the description.
                if(products.size() > 1) {
                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "More then one productInfo returned for a single productId");
                }
                else if(products.size() == 1) {
                    Product product = products.get(0); //Just look at the first result.  Normally this should only contain the one product anyways.
                    updatePrice(distributionFolio, product.price);
                    updateStoreDescription(distributionFolio, product.description);
                }
                else {
                    updatePrice(distributionFolio, null);
                }
            }
        }

        // Reached with a null folio when the response was not a success, had no descriptors, or
        // filtered to nothing with no stored folio.
        if (distributionFolio == null) {
            //If we got this far we should have a distribution folio to work with.
            //If we dont then something is very wrong.
            throw new IllegalArgumentException("No folio found with the provided productId");
        }

        // Matching ids merge in place. A different id replaces the local folio only when that
        // folio is neither installed nor downloading. Otherwise the distribution data is not
        // applied.
        if (_existingFolio != null) {
            //If the returned entities id is the same as our current folio then lets merge.
            if (_existingFolio.getId().equals(distributionFolio.id)) {
                //If we already have a folio merge the distributionfolio on to it.
                _existingFolio.updateWith(_key, distributionFolio);
            } else {
                //If the local folios id isnt installed then we can safely delete it and use the distibution folio.
                if (!_existingFolio.isInstalled() && !_existingFolio.isDownloading()) {
                    //Remove existing folio
                    _libraryModel.removeFolios(_key, Lists.newArrayList(_existingFolio));
                    _existingFolio.unpersist();
                    //new up a folio on the new id
                    Folio folio = _folioFactory.createFolio(distributionFolio);
                    _libraryModel.addFolios(_key, Lists.newArrayList(folio));
                    _existingFolio = folio;
                }
            }
        } else {
            //_existingFolio is null which means we know nothing about this folio yet, so lets add it to the model.
            Folio folio = _folioFactory.createFolio(distributionFolio);
            _libraryModel.addFolios(_key, Lists.newArrayList(folio));
            _existingFolio = folio;
        }
        // Written once, and only when the sync block ran.
        if (persist)
            _libraryModel.persist();


    }

    /**
     * Returns null when there is no purchasing service or the request is interrupted. The price
     * and description are then left as distribution sent them.
     */
    private List<Product> getProductInfo(String productId) {
        List<Product> products = null;
        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                products = _purchasingServiceFactory.getPurchasingService().getProducts(Lists.newArrayList(productId));
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        return products;
    }

    /**
     * The expired-ticket check comes first, so it wins over the null check. A success code with
     * null descriptors counts as a null response. 304 is the only non-success code allowed
     * through.
     */
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {

        if (response != null) {
            if (response.ticketIsExpired) {
                throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
            }
        }

        if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)) {
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        }

        if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }

    /**
     * A dialog appears only when the library has no folios or the ticket expired. It also needs a
     * current LibraryActivity that allows native alerts; otherwise the error is only logged.
     */
    private void handleException(final DistributionException e, DistributionService.GetFoliosResponse response) {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);
        if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            final Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity == null || !(currentActivity instanceof LibraryActivity) || ((LibraryActivity) currentActivity).shouldDisableNativeAlert() == true) {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            } else {
                // The dialog is built and shown on the activity's UI thread, as Android requires
                // for views.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final String userFacingErrorMessage = e.getUserFacingErrorMessage();
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity);
                        dialogBuilder.setMessage(userFacingErrorMessage);
                        dialogBuilder.setNegativeButton(R.string.close_button, null);
                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                });
            }
        }
    }

    /**
     * A null or empty store price clears the folio's price, so a product the store does not offer
     * shows none.
     */
    private void updatePrice(FolioDescriptor distributionFolio, String price) {
        if (!Strings.isNullOrEmpty(price)) {
            distributionFolio.price = price;
        } else {
            //Folio is not available for purchase in the store or price info did not come back at all.
            distributionFolio.price = Strings.nullToEmpty("");
        }
    }

    /**
     * A null or empty store description clears the stored one.
     */
    private void updateStoreDescription(FolioDescriptor distributionFolio, String storeDescription) {
        if (!Strings.isNullOrEmpty(storeDescription)) {
            distributionFolio.storeDescription = storeDescription;
        } else {
            //Folio is not available for purchase in the store or store description info did not come back at all.
            distributionFolio.storeDescription = Strings.nullToEmpty("");
        }
    }
}
