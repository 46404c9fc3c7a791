/*
 * Wraps the Google Play in-app billing service (API version 3) behind PurchasingService: it lists
 * products in batches, runs a purchase, and pages through owned purchases. Each billing call first
 * runs bindIfNotBound under _bindLock, which binds the remote service and waits until the
 * ServiceConnection stores the interface and calls notifyAll. A purchase blocks its thread on
 * _purchaseLock after launching the buy intent. handleActivityResult, reached through
 * PurchasingActivity.onActivityResult, stores the result code and data in shared fields and wakes
 * it. Every response code is read through getResponseCodeFromIntentOrBundle, and most failures are
 * logged and reported as a null result.
 */
package is.today.restaurants.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.google.common.base.Strings;

import is.today.restaurants.MainApplication;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class GooglePurchasingService extends PurchasingService {
	/**
	 * Shared by all instances and used only to draw purchase request codes.
	 */
	private static final Random _random = new Random();
	/**
	 * Supplies the package name sent with every billing call and is the context the service is
	 * bound through.
	 */
	Context _appContext = MainApplication.getAppContext();
	
	/**
	 * Guards _billingService and is also the monitor that bindIfNotBound waits on and
	 * onServiceConnected notifies.
	 */
	private final Object _bindLock = new Object();
	/**
	 * Monitor that purchase() waits on after launching the buy intent, notified by
	 * handleActivityResult.
	 */
	private final Object _purchaseLock = new Object();
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; null means the next call
	 * must bind again.
	 */
	private IInAppBillingService _billingService = null;
	
	/**
	 * True while a purchase runs; purchase() sets it with compareAndSet, so a second concurrent
	 * purchase fails instead of overwriting the shared result fields.
	 */
	private AtomicBoolean _purchasing = new AtomicBoolean(false);
	
	/**
	 * -1 means no purchase has been launched yet; real codes come from nextInt(0x10000), so they
	 * range from 0 to 65535 and never equal it.
	 */
	private int _pendingRequestCode = -1;
	/**
	 * Written by handleActivityResult and read by purchase() after it wakes.
	 */
	private int _activityResultCode = -1;
	private Intent _activityData = null;

	private final SettingsService _settingsService;

	public GooglePurchasingService(SettingsService settingsService) {
		_settingsService = settingsService;
	}
	
	/**
	 * Returns product details for the given IDs, or null if any batch gets a non-OK response,
	 * lacks DETAILS_LIST, or the service throws; products from earlier batches are then dropped.
	 * Entries whose JSON fails to parse are skipped, so the list can be shorter than the input.
	 */
	@Override
	public List<Product> getProducts(List<String> productIds) throws InterruptedException {
		try {
			List<Product> products = null;
			
			// Send batches of up to 20 product IDs. 
			int batches = productIds.size()/20 + (((productIds.size()%20) > 0) ? 1 : 0);
			products = new ArrayList<Product>();
			// The batch count rounds up. For 45 IDs, 45/20 = 2 plus 1 for the remainder of 5, so
			// the batches cover [0,20), [20,40) and [40,45); an empty list gives zero batches and
			// an empty result.
			for (int batch = 0; batch < batches; ++batch) {
				Bundle querySkus = new Bundle();
				int start = batch * 20;
				int end = Math.min(start + 20, productIds.size());
				// subList is only a view, so it is copied into the ArrayList that
				// putStringArrayList requires.
				querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(productIds.subList(start, end)));
				
				Bundle skuDetails;
				// Holding _bindLock across the bind and the call keeps onServiceDisconnected from
				// clearing _billingService between the null check and its use.
				synchronized (_bindLock) {
					bindIfNotBound();
					skuDetails = _billingService.getSkuDetails(3, this._appContext.getPackageName(), Product.Type.SINGLE.toString(), querySkus);
				}
				
				Response response = getResponseCodeFromIntentOrBundle(skuDetails);
				if (response != Response.OK) {
					DpsLog.e(DpsLogCategory.PURCHASING, "getSkuDetails() failed with response %s", response);
					return null;
				}
				
				if (!skuDetails.containsKey("DETAILS_LIST")) {
	 				DpsLog.e(DpsLogCategory.PURCHASING, "Invalid getSkuDetails() response");
					return null;
				}
				
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				// An empty list is only logged, and the loop below then adds nothing.
				if (responseList.isEmpty()) {
					DpsLog.d(DpsLogCategory.PURCHASING, "getSkuDetails() returned empty list.");
				}
				for (String jsonDetails : responseList) {
					try {
						Product product = new Product(jsonDetails);
		 				DpsLog.d(DpsLogCategory.PURCHASING, "Got sku details: %s", product);
	 					products.add(product);
					} catch (JSONException ex) {
	 					DpsLog.e(DpsLogCategory.PURCHASING, ex, "Error parsing product from getSkuDetails JSON: %s", jsonDetails);
					}
				}
			}
			
			return products;
		} catch (RemoteException ex) {
			DpsLog.e(DpsLogCategory.PURCHASING, ex, "Billing service error");
			return null;
		}
	}

	/**
	 * Launches the buy flow and blocks until the activity result arrives. It returns a response
	 * with only a non-OK code when getBuyIntent fails or the user backs out, and one with a
	 * receipt on success. It returns null when result data, purchase data or signature is missing,
	 * when the JSON fails to parse, or when the service throws. It must run off the thread that
	 * delivers activity results, because that thread has to call handleActivityResult to wake this
	 * one.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public PurchaseResponse purchase(PurchasingActivity activity, String productId, String payload) throws InterruptedException {
		// The finally block clears the flag on every exit path, including early returns.
		if (!_purchasing.compareAndSet(false, true)) {
			throw new IllegalStateException("Can't start purchase because another purchase is in progress");
		}
		
		PurchaseResponse purchaseResponse = new PurchaseResponse();
		
		try {
			Bundle buyIntentBundle;
			synchronized (_bindLock) {
				bindIfNotBound();
		        DpsLog.d(DpsLogCategory.PURCHASING, "Constructing buy intent for %s", productId);
				// A subscription must be bought as "subs"; the only one the app sells is the default subscription.
				Product.Type type = productId.equals(_settingsService.getString("Marketplace/Amazon/DefaultSubscription")) ? Product.Type.SUBSCRIPTION : Product.Type.SINGLE;
				buyIntentBundle = _billingService.getBuyIntent(3, this._appContext.getPackageName(), productId, type.toString(), payload);
			}
			
			purchaseResponse.response = getResponseCodeFromIntentOrBundle(buyIntentBundle);
			if (purchaseResponse.response != Response.OK) {
				DpsLog.e(DpsLogCategory.PURCHASING, "getBuyIntent() for %s failed with response %s", productId, purchaseResponse.response);
				return purchaseResponse;
			}
			
			PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
	
			// The support FragmentActivity takes only the lower 16 bits of a request code.
			_pendingRequestCode = _random.nextInt(0x10000);
			// Launching inside the synchronized block means handleActivityResult cannot reach
			// notifyAll until wait() has released the lock, so a result that arrives early is not
			// missed.
			synchronized (_purchaseLock) {
				DpsLog.d(DpsLogCategory.PURCHASING, "Starting buy intent for %s. Request code: %s", productId, _pendingRequestCode);
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), _pendingRequestCode, new Intent(), 0, 0, 0);
				_purchaseLock.wait();
			}
			
			// _activityData holds whatever handleActivityResult stored, which is null when the buy
			// activity returned no intent.
			if (_activityData == null) {
				DpsLog.e(DpsLogCategory.PURCHASING, "Null data in purchase activity result for %s", productId);
				return null;
			}
			
			// The code comes from the result intent's extras; a missing code is taken as OK.
			purchaseResponse.response = getResponseCodeFromIntentOrBundle(_activityData);
			
			String jsonPurchaseData = _activityData.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = _activityData.getStringExtra("INAPP_DATA_SIGNATURE");
	
			// Both the activity result and the billing response must be OK. Otherwise the response
			// is returned without a receipt, with a cancel logged at debug level and other
			// outcomes logged as errors.
			if (_activityResultCode != Activity.RESULT_OK || purchaseResponse.response != Response.OK) {
				if (_activityResultCode == Activity.RESULT_OK) {
	 				DpsLog.e(DpsLogCategory.PURCHASING, "Purchase result not OK. Response: %s", purchaseResponse.response);
				} else if (_activityResultCode == Activity.RESULT_CANCELED) {
	 				DpsLog.d(DpsLogCategory.PURCHASING, "Purchase cancelled. Response: %s", purchaseResponse.response);
				} else {
		 			DpsLog.e(DpsLogCategory.PURCHASING, "Unknown purchase activity result: %s, response: %s",
	 						_activityResultCode, purchaseResponse.response);
				}
		
				return purchaseResponse;
			}
	
			DpsLog.d(DpsLogCategory.PURCHASING, "Got successful purchase response for %s", productId);
			DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data: %s", jsonPurchaseData);
			DpsLog.d(DpsLogCategory.PURCHASING, "Signature: %s", signature);
			
			if (jsonPurchaseData == null || signature == null) {
				DpsLog.e(DpsLogCategory.PURCHASING, "Null purchase data or signature for %s", productId);
				return null;
			}
	
			try {
				// The receipt keeps the raw purchase JSON with its signature, and the response
				// stays OK.
				purchaseResponse.receipt = new Receipt(jsonPurchaseData, signature);
			} catch (JSONException ex) {
				DpsLog.e(DpsLogCategory.PURCHASING, ex, "Error parsing purchase data JSON: %s", jsonPurchaseData);
				return null;
			}
		} catch (RemoteException ex) {
			DpsLog.e(DpsLogCategory.PURCHASING, ex, "Billing service error");
			return null;
		} catch (IntentSender.SendIntentException ex) {
			DpsLog.e(DpsLogCategory.PURCHASING, ex, "Billing service intent error");
			return null;
		} finally {
			// Runs on every exit, including an InterruptedException from wait(), so later
			// purchases are not locked out.
			_purchasing.set(false);
		}
		
		return purchaseResponse;
	}
	
	/**
	 * Matches a result to the purchase waiting in purchase() by its request code and returns true
	 * only for that code. Results with other codes are ignored, and they are logged only once a
	 * purchase has set a pending code.
	 */
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		
		if (requestCode == _pendingRequestCode) {
			DpsLog.d(DpsLogCategory.PURCHASING, "Waking pending purchase with result %s", requestCode);
			// These fields are written before the synchronized notifyAll, so the woken thread sees
			// them once it reacquires _purchaseLock.
			_activityResultCode = resultCode;
			_activityData = data;
			
			synchronized (_purchaseLock) {
				_purchaseLock.notifyAll();
			}
			
			handled = true;
		} else if (_pendingRequestCode != -1){
			DpsLog.d(DpsLogCategory.PURCHASING, "Disregarding activity result %s: expected %s", requestCode, _pendingRequestCode);
		}
		
		return handled;
	}

	/**
	 * Collects receipts for all owned "inapp" purchases, following INAPP_CONTINUATION_TOKEN page
	 * by page until the token is null or empty. A failed page returns null and discards receipts
	 * from earlier pages, and a purchase whose JSON fails to parse is skipped.
	 */
	@Override
	public List<Receipt> getReceipts() throws InterruptedException {
		List<Receipt> receipts = new ArrayList<Receipt>();
		
		try {
			String continuationToken = null;
			do {
				Bundle purchases;
				synchronized (_bindLock) {
					bindIfNotBound();
					// The first call passes a null token, and each later call passes the token
					// from the previous page.
					purchases = _billingService.getPurchases(3, this._appContext.getPackageName(), Product.Type.SINGLE.toString(), continuationToken);
				}
				
				Response response = getResponseCodeFromIntentOrBundle(purchases);
				if (response != Response.OK) {
					DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() failed with response %s", response);
					return null;
				}
				
				if (!purchases.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
					!purchases.containsKey("INAPP_PURCHASE_DATA_LIST") ||
					!purchases.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
	 				DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() response doesn't contain required fields.");
					return null;
				}
				
				ArrayList<String> purchaseIds = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
				
				DpsLog.d(DpsLogCategory.PURCHASING, "Got purchases with ids: %s", purchaseIds);
				DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data list: %s", purchaseDataList);
				DpsLog.d(DpsLogCategory.PURCHASING, "Signature list: %s", signatureList);
				DpsLog.d(DpsLogCategory.PURCHASING, "Continuation token: %s", continuationToken);
				
				// Data and signature lists are paired by index, so signatureList needs at least as
				// many entries as purchaseDataList.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					
					try {
						Receipt receipt = new Receipt(purchaseData, signature);
						receipts.add(receipt);
					} catch (JSONException ex) {
		 				DpsLog.e(DpsLogCategory.PURCHASING, ex, "Error parsing purchase data JSON: %s", purchaseData);
					}
				}
			} while (!Strings.isNullOrEmpty(continuationToken));
		} catch (RemoteException ex) {
			DpsLog.e(DpsLogCategory.PURCHASING, ex, "Billing service error");
			return null;
		}
		
		return receipts;
	}
	
	/**
	 * Binds the billing service when none is held and waits up to 5 seconds for
	 * onServiceConnected. Callers already hold _bindLock; re-entering is allowed, and wait()
	 * releases the monitor fully so onServiceConnected can enter. A timeout becomes a
	 * RemoteException, which each public method turns into null.
	 */
	private void bindIfNotBound()
			throws RemoteException, InterruptedException {
		synchronized (_bindLock) {
			if (_billingService == null) {
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				// BIND_AUTO_CREATE starts the service if needed, and the connection callback
				// arrives later on the main thread.
				_appContext.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
				
				// Wait at most 5 seconds for the service to be initialized so we don't block the calling thread forever.
				_bindLock.wait(5000);
				if (_billingService == null) {
					DpsLog.e(DpsLogCategory.PURCHASING, "_billingService init timed out");
					throw new RemoteException("_billingService not initialized");
				}
			}
		}
	}
	
	/**
	 * Stores the interface and wakes bindIfNotBound on connect, and clears it on disconnect so the
	 * next call rebinds.
	 */
	private final ServiceConnection _serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service connected.");
			synchronized (_bindLock) {
				_billingService = getInAppBillingService(service);
				
				try {
					// Check that IAB is supported.
					Response isBillingSupportedResponse = Response.fromInt(_billingService.isBillingSupported(3, _appContext.getPackageName(), Product.Type.SINGLE.toString()));
					if (isBillingSupportedResponse != Response.OK) {
		 				DpsLog.e(DpsLogCategory.PURCHASING, "v3 in-app billing not supported. Response: %s", isBillingSupportedResponse);
					} else {
		 				DpsLog.d(DpsLogCategory.PURCHASING, "v3 in-app billing supported.");
					}
					
					isBillingSupportedResponse = Response.fromInt(_billingService.isBillingSupported(3, _appContext.getPackageName(), Product.Type.SUBSCRIPTION.toString()));
					if (isBillingSupportedResponse != Response.OK) {
		 				DpsLog.e(DpsLogCategory.PURCHASING, "v3 subscriptions not supported. Response: %s", isBillingSupportedResponse);
					} else {
		 				DpsLog.d(DpsLogCategory.PURCHASING, "v3 subscriptions supported.");
					}
				} catch (RemoteException ex) {
					DpsLog.e(DpsLogCategory.PURCHASING, ex, "Error while checking for billing support.");
				}
				
				_bindLock.notifyAll();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
 			DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service disconnected.");
			synchronized(_bindLock) {
				// The next billing call sees null and binds again.
				_billingService = null;
			}
		}
	};
	
	/**
	 * Reads RESPONSE_CODE from an Intent's extras or a Bundle and maps it to Response. A missing
	 * code counts as OK, and both Integer and Long are accepted, with a Long narrowed to int. Any
	 * other type throws RuntimeException, and a code not in Response, such as 2, makes
	 * Response.fromInt throw IllegalArgumentException.
	 */
	private @SuppressWarnings("deprecation")
	Response getResponseCodeFromIntentOrBundle(Object data) {
		String dataType;
		Object responseCodeObj;	
		if (data instanceof Intent) {
			dataType = "Intent";
			responseCodeObj = ((Intent)data).getExtras().get("RESPONSE_CODE");
		} else if (data instanceof Bundle) {
			dataType = "Bundle";
			responseCodeObj = ((Bundle)data).get("RESPONSE_CODE");
		} else {
			throw new IllegalArgumentException("data must be an Intent or a Bundle.");
		}
		
		int responseCode;
		if (responseCodeObj == null) {
 			DpsLog.w(DpsLogCategory.PURCHASING, "%s with no response code, assuming OK (known issue)", dataType);
			return Response.OK;
		} else if (responseCodeObj instanceof Integer) {
			responseCode = (Integer)responseCodeObj;
		} else if (responseCodeObj instanceof Long) {
			responseCode = (int)((Long)responseCodeObj).longValue();
		} else {
 			DpsLog.e(DpsLogCategory.PURCHASING, "Unexpected type for %s response code: %s", dataType, responseCodeObj.getClass().getName());
			throw new RuntimeException("Unexpected type for " + dataType + " response code: " + responseCodeObj.getClass().getName());
		}
		
		return Response.fromInt(responseCode);
	}
	
	/**
	 * Turns the raw binder into the billing interface; it is package-private and not final, so a
	 * subclass in this package can supply another implementation.
	 */
	IInAppBillingService getInAppBillingService(IBinder service) {
		return IInAppBillingService.Stub.asInterface(service);
	}
}
