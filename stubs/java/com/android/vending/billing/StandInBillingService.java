/*
 * Stand-in for the Google Play store's billing service, the implementation behind
 * IInAppBillingService that the store app serves and that cannot be had. It answers "not
 * purchased": billing is supported and the products of stubs/store-catalogue.txt are listed with
 * their prices, but nothing is owned and every buy request is refused with BILLING_UNAVAILABLE, so
 * a purchase ends unpaid and the app tells the user in-app purchases are not available. A test
 * that needs a paid store hands its own in-process service to the app; Stub.asInterface passes
 * such a service on as it is.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The store the app's binder connection gets from IInAppBillingService.Stub.asInterface. Billing is
 * supported; getSkuDetails lists the catalogue's products among those asked for; getPurchases
 * answers OK with nothing owned; getBuyIntent answers BILLING_UNAVAILABLE (3): this store takes no
 * payment.
 */
public final class StandInBillingService extends IInAppBillingService.Stub
{
	// region Fields

	/** The response codes the app reads (PurchasingService.Response). */
	private static final int RESPONSE_OK = 0;
	private static final int RESPONSE_BILLING_UNAVAILABLE = 3;

	/** The products on sale, one "productId price" a line, relative to the checkout the app runs from. */
	private static final String CATALOGUE = "stubs/store-catalogue.txt";

	// endregion

	// region IInAppBillingService

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return RESPONSE_OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		Map<String, String> prices = catalogue();
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (prices.containsKey(sku))
			{
				try
				{
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.get(sku)).toString());
				}
				catch (JSONException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}
		Bundle result = response(RESPONSE_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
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

	/**
	 * The catalogue's prices by product id, read on each request (Amazon's PurchasingManager reads
	 * it here too); without the file nothing is on sale. Lines starting with # are comments.
	 */
	public static Map<String, String> catalogue()
	{
		Map<String, String> prices = new LinkedHashMap<String, String>();
		try
		{
			for (String line : Files.readAllLines(Paths.get(CATALOGUE), StandardCharsets.UTF_8))
			{
				String[] fields = line.trim().split("\\s+", 2);
				if (fields.length == 2 && !fields[0].startsWith("#"))
				{
					prices.put(fields[0], fields[1]);
				}
			}
		}
		catch (IOException e)
		{
			// No catalogue: nothing is on sale.
		}
		return prices;
	}
}
