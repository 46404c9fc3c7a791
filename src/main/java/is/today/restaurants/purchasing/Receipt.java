/*
 * Holds one purchase from Google, Amazon or Samsung and turns it back into that marketplace's
 * receipt string. Each constructor reads its own source (signed JSON, an Amazon receipt object or
 * a Samsung Bundle), fills the shared fields it can, and sets every field of the other
 * marketplaces to null or false. All fields are final, so a Receipt never changes once built;
 * toString branches on marketplace and emits only what that branch picks.
 */
package is.today.restaurants.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to hold information on a user's purchase from any marketplace.
 * It can also be serialized to a String. This String contains the
 * receipt data appropriate to each marketplace.
 */
public class Receipt {
	/**
	 * Decides which constructor's fields are filled and which branch toString takes.
	 */
	public final Marketplace marketplace;
	// General properties
	public final String userId;
	public final String productId;
	public final String purchaseToken;
	public final Product.Type type;
	// Subscription specific properties
	public final Date subscriptionStartDate;
	public final Date subscriptionEndDate;
	// Google data
	public final String googleOriginalJson;
	public final String googleSignature;
	public final String googleOrderId;
	public final String googlePackageName;
	public final Date googlePurchaseTime;
	public final State googlePurchaseState;
	public final String googlePayload;
	// Samsung data
	public final String samsungDeviceId;
	public final String samsungPublisherId;
	public final String samsungProductId;
	public final boolean samsungIsTest;

	/**
	 * This enum lists the state of a purchase.
	 */
	public enum State {
		/**
		 * The numbers are the purchaseState codes that fromInt matches against the Google JSON.
		 */
		PURCHASED(0), CANCELLED(1), REFUNDED(2);

		private State(int state) {
			_state = state;
		}

		public int toInt() {
			return _state;
		}

		/**
		 * Scans the values in order and returns the first whose code matches; any other code, such
		 * as 3, throws IllegalArgumentException.
		 */
		public static State fromInt(int state) {
			for (State s : State.values()) {
				if (s.toInt() == state)
					return s;
			}
			throw new IllegalArgumentException("Unknown purchase state");
		}

		private final int _state;
	}

	/**
	 * Instantiates a receipt from Google's original purchase JSON and its signature.
	 */
	public Receipt(String originalJson, String signature) throws JSONException {
		marketplace = Marketplace.GOOGLE;
		googleOriginalJson = originalJson;
		googleSignature = signature;
		JSONObject json = new JSONObject(googleOriginalJson);
		// optString gives an empty string, never null, for an absent key, so these Google fields
		// are never null.
		productId = json.optString("productId");
		purchaseToken = json.optString("purchaseToken");
		googleOrderId = json.optString("orderId");
		googlePackageName = json.optString("packageName");
		// A missing purchaseTime reads as 0, which gives the epoch date rather than null.
		googlePurchaseTime = new Date(json.optLong("purchaseTime"));
		// A missing purchaseState reads as 0 and so becomes PURCHASED; an unknown code throws out
		// of the constructor.
		googlePurchaseState = State.fromInt(json.optInt("purchaseState"));
		googlePayload = json.optString("developerPayload");
		// Unknown properties:
		userId = null;
		// The JSON is not consulted for the type; every Google receipt is SINGLE.
		type = Product.Type.SINGLE;
		subscriptionStartDate = null;
		subscriptionEndDate = null;
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}

	/**
	 * Instantiates a receipt by copying an Amazon Android Receipt to
	 * this instance.
	 * @param receipt Amazon Android Receipt
	 * @throws IllegalArgumentException thrown if receipt is null
	 */
	public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException {
		// Checked before any field is set, since every later line dereferences receipt.
		if (receipt == null) {
			throw new IllegalArgumentException("receipt should not be null");
		}

		marketplace = Marketplace.AMAZON;

		this.userId = userId;
		purchaseToken = receipt.getPurchaseToken();
		productId = receipt.getSku();

		// Only a SUBSCRIPTION item reads the subscription period; any other item type becomes
		// SINGLE with null dates.
		if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
			type = Product.Type.SUBSCRIPTION;
			subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
			subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
		} else {
			type = Product.Type.SINGLE;
			subscriptionStartDate = null;
			subscriptionEndDate = null;
		}

		// Unknown properties:
		googleOrderId = null;
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}

	/**
	 * Instantiates a receipt from the values in a Samsung result bundle.
	 * @param result Bundle result from Samsung.
	 */
	public Receipt(Bundle result) {
		if (result == null) {
			throw new IllegalArgumentException("receipt should not be null");
		}

		marketplace = Marketplace.SAMSUNG;
		// Bundle.getString returns null for a missing key, so any of these string fields can be
		// null.
		productId = result.getString("adobeProductId");
		purchaseToken = result.getString("purchaseId");
		userId = result.getString("userId");
		samsungDeviceId = result.getString("deviceId");
		samsungIsTest = result.getBoolean("isTest");
		samsungPublisherId = result.getString("publisherId");
		samsungProductId = result.getString("samsungProductId");
		// A missing orderType reads as 0 and so yields SINGLE, as does any value other than 4.
		int orderType = result.getInt("orderType");
		if (orderType == 4) {  // 4 = subscription
			type = Product.Type.SUBSCRIPTION;
		} else {
			type = Product.Type.SINGLE;
		}

		// Unknown properties:
		subscriptionStartDate = null;
		subscriptionEndDate = null;
		googleOrderId = null;
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			// Each branch returns its own payload; Google's is the original signed JSON,
			// unchanged, with its signature.
			if (marketplace == Marketplace.GOOGLE) {
				json.put("signedData", googleOriginalJson);
				json.put("signature", googleSignature);
				return json.toString();
			} else if (marketplace == Marketplace.AMAZON) {
				json.put("purchaseToken", purchaseToken);
				json.put("userId", userId);
				return json.toString();
			} else if (marketplace == Marketplace.SAMSUNG) {
				json.put("adobeProductId", productId);
				json.put("purchaseId", purchaseToken);
				json.put("userId", userId);
				// Reverses the constructor's mapping, but every non-subscription is written as 1,
				// so a received orderType of 2 comes back as 1.
				json.put("orderType", type == Product.Type.SUBSCRIPTION ? 4 : 1);
				json.put("deviceId", samsungDeviceId);
				json.put("publisherId", samsungPublisherId);
				json.put("samsungProductId", samsungProductId);
				json.put("isTest", samsungIsTest);
				// Only the Samsung payload is Base64-encoded, from the UTF-8 bytes of the JSON
				// text; Base64.DEFAULT wraps lines, so the result can contain newlines.
				return Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.DEFAULT);
			}
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
		} catch (UnsupportedEncodingException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
		}
		// Reached after a logged failure or when marketplace matches no branch; callers get an
		// empty string, not null.
		return "";
	}

}
