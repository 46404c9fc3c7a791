/*
 * Stand-in for the Google Play store's billing service, the implementation behind
 * IInAppBillingService that the store app serves and that cannot be had. It answers "not
 * purchased": billing is unavailable, no product is listed or owned, and every buy request is
 * refused, so a purchase ends unpaid. A test that needs a paid store hands its own in-process
 * service to the app; Stub.asInterface passes such a service on as it is.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * The store the app's binder connection gets from IInAppBillingService.Stub.asInterface. It answers
 * BILLING_UNAVAILABLE (3) to everything but getPurchases, which answers OK with nothing owned.
 */
public final class StandInBillingService extends IInAppBillingService.Stub
{
	// region Fields

	/** The response codes the app reads (PurchasingService.Response). */
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

	// endregion

	// region IInAppBillingService

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return RESPONSE_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		return response(RESPONSE_BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		return response(RESPONSE_BILLING_UNAVAILABLE);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle result = response(RESPONSE_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return result;
	}

	// endregion

	private static Bundle response(int responseCode)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}
}
