/*
 * Stand-in for the Google Play store's billing service, the implementation behind
 * IInAppBillingService that the store app serves and that cannot be had. It answers "not
 * purchased": billing is unavailable, no product is listed or owned, and every buy request is
 * refused, so a purchase ends unpaid. Only test code may switch it to paid with setPaid(true); no
 * key, account or setting of the app does.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store the app's binder connection gets from IInAppBillingService.Stub.asInterface. Unpaid
 * (the default), it answers BILLING_UNAVAILABLE (3) to everything but getPurchases, which answers
 * OK with nothing owned. Paid, it lists every product asked for, sells each product once, and a
 * sold product is owned until setPaid is called again.
 */
public final class StandInBillingService extends IInAppBillingService.Stub
{
	// region Fields

	/** The response codes the app reads (PurchasingService.Response). */
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;

	private static volatile boolean _paid = false;

	/** Products sold while paid, by id: { type, purchase data JSON, signature }. */
	private static final Map<String, String[]> _owned = new LinkedHashMap<String, String[]>();

	// endregion

	// region Test switch

	/**
	 * Switches the store between unpaid (false, the default) and paid, and forgets every product
	 * sold so far. Only test code calls this.
	 */
	public static void setPaid(boolean paid)
	{
		synchronized (_owned)
		{
			_owned.clear();
			_paid = paid;
		}
	}

	// endregion

	// region IInAppBillingService

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return _paid ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		if (!_paid)
		{
			return response(RESPONSE_BILLING_UNAVAILABLE);
		}

		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (skus != null)
		{
			for (String sku : skus)
			{
				details.add(json("productId", sku, "type", type, "price", "0.99", "title", sku, "description", ""));
			}
		}

		Bundle result = response(RESPONSE_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	/**
	 * Paid, the buy intent's own Intent holds the activity result the purchase screen would give:
	 * RESPONSE_CODE, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE. A test sends the intent and hands
	 * the Intent it starts back to the activity's onActivityResult.
	 */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (!_paid)
		{
			return response(RESPONSE_BILLING_UNAVAILABLE);
		}

		String[] purchase;
		synchronized (_owned)
		{
			if (_owned.containsKey(sku))
			{
				return response(RESPONSE_ITEM_ALREADY_OWNED);
			}
			String data = json("productId", sku, "purchaseToken", UUID.randomUUID().toString(),
					"orderId", "stand-in." + (_owned.size() + 1), "packageName", packageName,
					"purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
					"developerPayload", developerPayload);
			purchase = new String[] { type, data, "stand-in signature" };
			_owned.put(sku, purchase);
		}

		Intent purchaseResult = new Intent(StandInBillingService.class.getName() + ".PURCHASE")
				.putExtra("RESPONSE_CODE", RESPONSE_OK)
				.putExtra("INAPP_PURCHASE_DATA", purchase[1])
				.putExtra("INAPP_DATA_SIGNATURE", purchase[2]);
		PendingIntent buyIntent = PendingIntent.getActivity(ActivityThread.currentApplication(), 0, purchaseResult,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Bundle result = response(RESPONSE_OK);
		result.putParcelable("BUY_INTENT", buyIntent);
		return result;
	}

	/**
	 * Everything owned of the type asked for, in one answer (no continuation token).
	 */
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		synchronized (_owned)
		{
			for (Map.Entry<String, String[]> purchase : _owned.entrySet())
			{
				if (purchase.getValue()[0].equals(type))
				{
					ids.add(purchase.getKey());
					data.add(purchase.getValue()[1]);
					signatures.add(purchase.getValue()[2]);
				}
			}
		}

		Bundle result = response(RESPONSE_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	// endregion

	// region Helpers

	private static Bundle response(int responseCode)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}

	/**
	 * A JSON object from alternating names and values.
	 */
	private static String json(Object... namesAndValues)
	{
		JSONObject object = new JSONObject();
		try
		{
			for (int i = 0; i < namesAndValues.length; i += 2)
			{
				object.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
		return object.toString();
	}

	// endregion
}
