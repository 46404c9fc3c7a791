/*
 * Brings the local library model in line with the distribution server, the purchasing store and
 * the entitlement service as one cancelable operation. doWork fetches the folio list, then
 * creates, updates or removes folios and queues paid folios by product ID in _pendingFolioUpdates.
 * Next it applies store receipts and subscriptions, then entitlements, then store prices. Finally
 * it applies any descriptors still pending and persists the model once if anything changed.
 * _pendingRemovals and _pendingFolioUpdates are working state set up and cleared inside doWork, so
 * the private helpers that read them are only meaningful during a doWork run. A distribution error
 * is held back and rethrown only after the local updates are done.
 */
package is.today.restaurants.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.R;
import is.today.restaurants.ViewerException;
import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.distribution.DistributionService;
import is.today.restaurants.distribution.DistributionService.GetFoliosResponse;
import is.today.restaurants.entitlement.Entitlement;
import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.entitlement.exceptions.EntitlementException;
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class LibraryUpdate extends Operation<Void>
{
	@Inject PersistenceManager _persistenceManager;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject EntitlementService _entitlementService;
	@Inject RenditionUtils _renditionUtils;
	@Inject DistributionService _distributionService;
	@Inject FolioFactory _folioFactory;
	@Inject SettingsService _settingsService;
	
	private LibraryModel _libraryModel;
	/**
	 * Starts each run as a copy of the model's folios, and every folio the server still lists is
	 * taken out of it. Whatever remains after the list is processed is no longer offered by the
	 * server.
	 */
	Map<String, Folio> _pendingRemovals = null;
	/**
	 * Maps a product ID to the descriptors waiting for store or entitlement data. As a
	 * HashMultimap it lets several folios share one product ID but stores each identical product
	 * and descriptor pair once.
	 */
	Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;
	
	public LibraryUpdate(final LibraryModel libraryModel)
	{
		super(true);
		
		_libraryModel = libraryModel;
		// Allows cancellation; doWork calls checkForInterruption between its steps and inside the
		// folio loop so a cancel takes effect between them.
		_isCancelable = true;
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		
		setOwner(_libraryModel);
	}
	
	@Override
	public void doWork() throws Throwable {
		// The copy is cloned so that removing entries while matching the server list leaves the
		// model's own map untouched.
		_pendingRemovals = _libraryModel.getFolios().clone();
		_pendingFolioUpdates = HashMultimap.create();
		// Hit the server (hydrate the list with free folios)
		GetFoliosResponse responseStruct = null;
		DistributionException ex = null;
		// If we're using ACS but not authenticated, skip the distribution request.
		if (_settingsService.isAdobeContentViewer() && !_distributionService.isAuthenticated()) {
			responseStruct = null;
			ex = null;
		} else {
			// The stored last-modified date lets the server answer 304 when nothing changed, which
			// the branch below handles separately from a full list.
			responseStruct = _distributionService.getFolios(_libraryModel.getServerLastModifiedDate(), _settingsService.getSupportedRenditionsAsServerString());
			try {
				checkResponse(responseStruct);
			} catch (DistributionException e) {
				// The error is stored rather than rethrown so the store, entitlement and persist
				// steps still run on the cached folios; it is thrown at the end of doWork.
				ex = e;
				handleException(e, responseStruct);
			}
		}
		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
		checkForInterruption();
		boolean needToPersist;
		// 1. Find all the new folios that don't exist
		if (responseStruct != null && responseStruct.descriptors != null && HttpUtils.isHttpSuccessful(responseStruct.responseCode)) {
			needToPersist = processLatestFolioList(responseStruct);
		} else {
			// Remove any unavailable folios if we have not been modified
			needToPersist = responseStruct != null && responseStruct.responseCode == 304 && removeUnavailableFolios();
			// Queue every paid folio for the store and entitlement updates
			for (Folio folio : _libraryModel.getFolios().values()) {
				if (!Strings.isNullOrEmpty(folio.getProductId())) {
					// The descriptor carries only the folio ID, so later steps fill in just
					// entitlement and price data for these existing paid folios.
					FolioDescriptor folioDescriptor = new FolioDescriptor();
					folioDescriptor.id = folio.getId();
					_pendingFolioUpdates.put(folio.getProductId(), folioDescriptor);
				}
				checkForInterruption();
			}
		}
		DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
		checkForInterruption();
		// If we're not an ACS viewer
		if (!_settingsService.isAdobeContentViewer()) {
			// 2. Apply store receipts to the pending folios and sync the subscriptions
			needToPersist = updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() || needToPersist;
			DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
			checkForInterruption();
			// 3. Look for updates with the productID pending from above for entitlements
			if (_pendingFolioUpdates.size() > 0) {
				updatePendingFolioDescriptorsWithEntitlements();
				// Entitlement API done
				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
				checkForInterruption();
				// 4. Hit the store to find folios pending an update from above.
				List<Product> products = getProducts();
				DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
				checkForInterruption();
				// 5. update any folios returned from the store
				if (products != null) {
					for (Product product : products) {
						String productID = product.id;
						// Zero or more folios will be updated with this commerce information.
						Collection<FolioDescriptor> folioDescriptors = _pendingFolioUpdates.get(productID);
						for (FolioDescriptor folioDescriptor : folioDescriptors) {
							updatePrice(folioDescriptor, product.price, product.priceAmountMicros, product.priceCurrencyCode);
							updateStoreDescription(folioDescriptor, product.description);
							applyDescriptorForFolio(folioDescriptor);
						}	
						// Removal happens after the loop because the collection returned by get is
						// a live view, and removing from it during iteration would break the loop.
						_pendingFolioUpdates.removeAll(productID);
					}
					// Whatever is left in the pendingFolioUpdates had no matching product in the store
					Iterator<FolioDescriptor> it = _pendingFolioUpdates.values().iterator();
					while (it.hasNext()) {
						FolioDescriptor folioDescriptor = it.next();
						updatePrice(folioDescriptor, null, null, null);
						applyDescriptorForFolio(folioDescriptor);
						it.remove();
					}
				}
				needToPersist = true;
			}
		}

		// Reached with a non-empty map in the content-viewer branch or when the store returned
		// null. Descriptors whose folio cannot be found stay in the map until it is cleared below.
		if (_pendingFolioUpdates.size() > 0) {
			// 6. Apply whatever updates are still pending
			Iterator<FolioDescriptor> it = _pendingFolioUpdates.values().iterator();
			while (it.hasNext()) {
				if (applyDescriptorForFolio(it.next())) {
					it.remove();
				}
			}
			needToPersist = true;
		}
		if (needToPersist) {
			_libraryModel.persist();
		}
		_pendingRemovals = null;
		_pendingFolioUpdates = null;
		// Rethrowing after the persist keeps the local changes from this run even when the
		// distribution request failed.
		if (ex != null) {
			throw ex;
		}
	}

	/**
	 * Runs only on a 304, when no list was processed, so _pendingRemovals still holds every local
	 * folio.
	 */
	private boolean removeUnavailableFolios() throws SQLException {
		boolean needToPersist = false;
		// Remove any Unavailable Folios as needed and unpersist them
		List<Folio> unavailableFolios = new ArrayList<Folio>();
		for (Folio folio : _pendingRemovals.values()) {
			// Both conditions must hold: a folio that is viewable, or that has a server version
			// other than -1, is kept.
			if (!folio.isViewable() && folio.getCurrentServerVersion() == -1) {
				unavailableFolios.add(folio);
			}
		}
		if (unavailableFolios.size() > 0) {
			_libraryModel.removeFolios(_key, unavailableFolios);
			for (Folio folio : unavailableFolios) {
				folio.unpersist();
			}
			needToPersist = true;
		}
		return needToPersist;
	}
	
	/**
	 * Suppose the local folios are A (viewable) and B (not viewable), and the server lists A and
	 * C. Then A is updated, C is created, and B is removed and unpersisted. If A were absent from
	 * the list, it would be marked for deletion instead. Descriptors dropped by the rendition
	 * filter count as absent.
	 */
	protected boolean processLatestFolioList(GetFoliosResponse responseStruct) throws SQLException {
		boolean needToPersist = false;
		List<Folio> folios = new ArrayList<Folio>();
		List<Folio> unavailableFolios = new ArrayList<Folio>();
		for (FolioDescriptor latestFolioDescriptor : _renditionUtils.filterFolioByRenditions(responseStruct.descriptors)) {
			Folio folio = _pendingRemovals.get(latestFolioDescriptor.id);
			if (folio != null) {
				needToPersist = processUpdatedFolioDetails(latestFolioDescriptor, folio) || needToPersist;
			} else {
				folios.add(_folioFactory.createFolio(latestFolioDescriptor));
				// Only new paid folios are queued; free ones are fully described by the server
				// descriptor.
				if (!Strings.isNullOrEmpty(latestFolioDescriptor.productId)) {
					_pendingFolioUpdates.put(latestFolioDescriptor.productId, latestFolioDescriptor);
				}
			}
		}
		// Mark Folios for deletion
		for (Folio folio : _pendingRemovals.values()) {
			// Viewable folios are only marked, while non-viewable ones are taken out of the model
			// and storage at once.
			if (folio.isViewable()) {
				folio.markForDeletion(_key);
			} else {
				unavailableFolios.add(folio);
			}
		}
		if (folios.size() > 0) {
			// New folios join the model here, before the receipt and store steps, so
			// applyDescriptorForFolio can find them by ID later.
			_libraryModel.addFolios(_key, folios);
			needToPersist = true;
		}
		if (unavailableFolios.size() > 0) {
			_libraryModel.removeFolios(_key, unavailableFolios);
			for (Folio folio : unavailableFolios) {
				folio.unpersist();
			}
			needToPersist = true;
		}
		// The date is stored even when nothing else changed, so the next request can get a 304.
		_libraryModel.setServerLastModifiedDate(_key, responseStruct.lastModified);
		return needToPersist;
	}

	/**
	 * Handles a folio that exists both locally and on the server. It either applies the descriptor
	 * immediately or defers it until price and entitlement data are filled in.
	 */
	private boolean processUpdatedFolioDetails(
			FolioDescriptor latestFolioDescriptor, Folio folio) {
		boolean needToPersist = false;
		// When a locally paid folio turns free on the server, the descriptor's price fields are
		// emptied before it is applied.
		if(!folio.isFree() && latestFolioDescriptor.isFree) {
			latestFolioDescriptor.price = "";
			latestFolioDescriptor.priceAmountMicros = "";
			latestFolioDescriptor.priceCurrencyCode = "";
		}
		_pendingRemovals.remove(latestFolioDescriptor.id);
		// The descriptor is deferred only when both the local folio and the server descriptor have
		// a product ID. Its updateWith then happens in step 5 or 6.
		if (!Strings.isNullOrEmpty(folio.getProductId()) && !Strings.isNullOrEmpty(latestFolioDescriptor.productId)) {
			// Paid folio: queue it for the store and entitlement updates.
			_pendingFolioUpdates.put(latestFolioDescriptor.productId, latestFolioDescriptor);
		} else {
			needToPersist = folio.updateWith(_key, latestFolioDescriptor) || needToPersist;
		}
		return needToPersist;
	}

	/**
	 * Asks the store about every queued product ID. It returns null when there is no purchasing
	 * service or the call is interrupted, and the caller leaves the queue untouched in that case.
	 */
	private List<Product> getProducts() {
		List<Product> products = null;
		try {
			ArrayList<String> productList = new ArrayList<String>(_pendingFolioUpdates.keySet());
			if (_purchasingServiceFactory.getPurchasingService() != null)
			{
				products = _purchasingServiceFactory.getPurchasingService().getProducts(productList);
			}
		}
		catch (InterruptedException e)
		{
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
		}
		return products;
	}
	
	private void updatePendingFolioDescriptorsWithEntitlements() {
	  // Folios without an entitlement are left in this map
    Multimap<String, FolioDescriptor> nonEntitledFolioDescriptors = HashMultimap.create(_pendingFolioUpdates);
    List<Entitlement> entitlements = null;
    try {
      entitlements = _entitlementService.getEntitlements();
    } catch (EntitlementException e) {
      DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
    }
    if (entitlements != null) {
      for (Entitlement entitlement : entitlements) {
        Collection<FolioDescriptor> pendingFolios = _pendingFolioUpdates.get(entitlement.productId);
        for(FolioDescriptor folioDescriptor : pendingFolios) {
          // Empty strings are written in place of nulls, so the descriptor always ends up with a
          // non-null value.
          folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
          folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
          folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
          // Remove this one from fulfillment list
          nonEntitledFolioDescriptors.remove(entitlement.productId, folioDescriptor);
        }
        // The entitled product had no queued descriptor, which means it is not in the paid list
        // from this run.
        if (pendingFolios.isEmpty()) {
          DpsLog.w(DpsLogCategory.ENTITLEMENT, "productID: [%s] is entitled, but unavailable in our non-free list.", entitlement.productId);
        }
      }
      // These run only when entitlements arrived; a failed lookup leaves every descriptor as it
      // was. The UNSYNCED check reads the stored folio, not the descriptor.
      for (FolioDescriptor folioDescriptor : nonEntitledFolioDescriptors.values()) {
        Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
        if(!"UNSYNCED".equals(folio.getEntitlementType())) {
          folioDescriptor.entitlementType = "";
        }
      }
    }
  }

	private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException {
		boolean needToPersist = false;
		// Each subscription receipt removes its key from this copy, and the keys left over at the
		// end are removed from the model.
		Map<Subscription.SubscriptionHashKey, Subscription> missingSubscriptions = _libraryModel.getSubscriptions().clone();
		List<Receipt> receipts = null;
		try {
			if (_purchasingServiceFactory.getPurchasingService() != null)
			{
				receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
			}
		}
		catch (InterruptedException e)
		{
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
		}
		if (receipts != null) {
			for (Receipt receipt : receipts) {
				if (receipt.type == Product.Type.SINGLE) {
					// Now we have entitled folios,
					// let's make sure that this receipt gets validated and update the entitlement type on the folio
					FolioDescriptor folioDescriptor = Iterables.getFirst(_pendingFolioUpdates.get(receipt.productId), null);
					if (folioDescriptor != null) {
					  Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
					  String entitlementType = folio.getEntitlementType(); 
					  // Registration is attempted only when no entitlement is stored or the last
					  // attempt was left UNSYNCED, so a failed sync is retried on a later run.
					  if (Strings.isNullOrEmpty(entitlementType) || entitlementType.equals("UNSYNCED")) {
					    try {
					      _entitlementService.registerReceipt(folioDescriptor.id, receipt);
	              folioDescriptor.entitlementType = "receipt";
					    } catch (Exception e) {
					      // If this is due to invalid purchase or config error or no purchase was found for this single issue, that's on us, ignore.
					      if (e instanceof ViewerException && (
					          ((ViewerException)e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE || 
					          ((ViewerException)e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION ||
					          ((ViewerException)e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
					        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", folioDescriptor.productId);
					      } else {
					        folioDescriptor.entitlementType = "UNSYNCED";
   					      DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked as unsynced.", folioDescriptor.productId);
					      }
					    }
					  }
					} else {
						DpsLog.w(DpsLogCategory.LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable in our non-free list.", receipt.productId);
					}
				} else if (receipt.type == Product.Type.SUBSCRIPTION) {
					Subscription subscription = _folioFactory.createSubscription(receipt);
					// A new subscription is added only after its receipt registers, while a known
					// one is refreshed from the receipt.
					if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey()))
					{
						try {
							_entitlementService.registerSubscriptionReceipt(receipt);
							_libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
							needToPersist = true;
						} catch (Exception e) {
							DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
						}
					} else {
						needToPersist = _libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt) || needToPersist;
					}
					// The key is removed in both branches, so a subscription that has a receipt is
					// never treated as missing.
					missingSubscriptions.remove(subscription.getHashKey());
				}
			} 
		}
		// Subscriptions without a receipt are removed
		if (missingSubscriptions.size() > 0) {
			ArrayList<Subscription> subscriptions = new ArrayList<Subscription>(missingSubscriptions.values());
			_libraryModel.removeSubscriptions(_key, subscriptions);
			for (Subscription subscription : subscriptions) {
				subscription.unpersist();
			}
		}
		return needToPersist;
	}

	/**
	 * Looks the folio up by ID and applies the descriptor. It returns true only when the folio
	 * exists, and step 6 removes a descriptor from the queue only in that case.
	 */
	private boolean applyDescriptorForFolio(FolioDescriptor folioDescriptor) 
	{
		boolean removePending = false;
		Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
		if (folio != null) {
			folio.updateWith(_key, folioDescriptor);
			removePending = true;
		} else {
			DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, "A pending update for folio with ID %s cannot complete because the folio cannot be found.", folioDescriptor.id);
		}
		return removePending;
	}

	private void checkResponse(GetFoliosResponse responseStruct) throws DistributionException {
		// The checks run in order: expired ticket, then a missing response or a 2xx without
		// descriptors, then any other non-2xx code. A 304 with no descriptors passes, and a 500
		// throws BAD_RESPONSE carrying 500.
		if (responseStruct != null && responseStruct.ticketIsExpired)
		{
			throw new DistributionException(ViewerExceptionCode.INVALID_TICKET,"UpdateLibrary failed due to expired ticket", null, null, 0);
		}
		if (responseStruct == null || (HttpUtils.isHttpSuccessful(responseStruct.responseCode) && responseStruct.descriptors == null)) {
			throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR,"UpdateLibrary Failed due to null response", null, null, 0);
		}
		if (!(HttpUtils.isHttpSuccessful(responseStruct.responseCode) || responseStruct.responseCode == 304)) {
			throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,"UpdateLibrary Failed due to Bad Distribution Response", null, null, responseStruct.responseCode);
		}
	}


	private void handleException(final DistributionException e, GetFoliosResponse responseStruct) {
		DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Unable to check response code after attempting to get folios from distribution server. Response: %s", responseStruct);
		// A dialog is shown only when the library has no folios to fall back on or the ticket is
		// invalid; otherwise the error is only logged.
		if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
		{
			final Activity currentActivity = MainApplication.getCurrentActivity();
			if (currentActivity != null && currentActivity instanceof LibraryActivity && !(((LibraryActivity) currentActivity).shouldDisableNativeAlert())) {
				// The dialog is posted through runOnUiThread because Android views must be built
				// on the UI thread.
				currentActivity.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						String errorMessage = e.getUserFacingErrorMessage();
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity);
						alertDialogBuilder.setMessage(errorMessage);
						alertDialogBuilder.setNegativeButton(R.string.ok, null);
						alertDialogBuilder.create().show();
					}
				});
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
			}
		}
	}
	
	// ------------------- Common Folio Updates ------------------------
	
	private void updatePrice(FolioDescriptor folioDescriptor, String price, String priceAmountMicros, String priceCurrencyCode)
	{
		// A null or empty value becomes an empty string, so a missing store price clears the old
		// price. Passing three nulls blanks all price fields.
		if (!Strings.isNullOrEmpty(price)) {
			folioDescriptor.price = price;
		} else {
			folioDescriptor.price = "";
		}
		if (!Strings.isNullOrEmpty(priceAmountMicros)) {
			folioDescriptor.priceAmountMicros = priceAmountMicros;
		} else {
			folioDescriptor.priceAmountMicros = "";
		}
		if (!Strings.isNullOrEmpty(priceCurrencyCode)) {
			folioDescriptor.priceCurrencyCode = priceCurrencyCode;
		} else {
			folioDescriptor.priceCurrencyCode = "";
		}
	}
	
	/**
	 * Uses the same rule as updatePrice: a missing description is stored as an empty string.
	 */
	private void updateStoreDescription(FolioDescriptor folioDescriptor, String storeDescription)
	{
		if (!Strings.isNullOrEmpty(storeDescription)) {
			folioDescriptor.storeDescription = storeDescription;
		} else {
			folioDescriptor.storeDescription = "";
		}
	}
}
