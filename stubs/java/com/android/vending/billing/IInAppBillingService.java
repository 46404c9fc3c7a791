/*
 * Stand-in for Google Play in-app billing's service interface
 * (com.android.vending.billing.IInAppBillingService), which the store app serves through a binder
 * and which cannot be had. It holds only what purchasing/GooglePurchasingService calls: the four
 * requests and Stub.asInterface. Unless a service of this process is handed over, asInterface
 * answers with StandInBillingService, a store where nothing is bought.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The billing requests the app makes. Each answer carries an int "RESPONSE_CODE" (the numbers of
 * PurchasingService.Response); the other keys are named where they are used.
 */
public interface IInAppBillingService extends IInterface
{
	/**
	 * Whether products of the given type ("inapp" or "subs") can be bought; a response code.
	 */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/**
	 * Details of the products named in the "ITEM_ID_LIST" of skusBundle, one JSON object each in
	 * "DETAILS_LIST".
	 */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/**
	 * A "BUY_INTENT" (a PendingIntent) whose activity result carries the purchase.
	 */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/**
	 * The products owned, in "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST" and
	 * "INAPP_DATA_SIGNATURE_LIST", with "INAPP_CONTINUATION_TOKEN" when more follow.
	 */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/**
	 * The service side of the interface, which is a binder itself.
	 */
	abstract class Stub extends Binder implements IInAppBillingService
	{
		/**
		 * The service behind the binder the app's connection received: a Stub handed over in this
		 * process is used as it is; any other binder, or none, gets the stand-in store.
		 */
		public static IInAppBillingService asInterface(IBinder binder)
		{
			if (binder instanceof IInAppBillingService)
			{
				return (IInAppBillingService) binder;
			}
			return new StandInBillingService();
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
