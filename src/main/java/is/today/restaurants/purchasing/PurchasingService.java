/*
 * Common contract for store-specific purchasing: product lookup, purchase and owned receipts.
 * Response holds the billing result codes, and PurchaseResponse pairs a code with an optional
 * receipt.
 */
package is.today.restaurants.purchasing;

import android.content.Intent;

import java.util.List;

public abstract class PurchasingService {
	public static class PurchaseResponse {
		public Receipt receipt = null;
		public PurchasingService.Response response = null;
	}
	
	public enum Response {
		OK(0),
		USER_CANCELLED(1),
		BILLING_UNAVAILABLE(3),
		ITEM_UNAVAILABLE(4),
		DEVELOPER_ERROR(5),
		ERROR(6),
		ITEM_ALREADY_OWNED(7),
		ITEM_NOT_OWNED(8);

		private final int _response;
		
		Response(int response) {
			this._response = response;
		}
		
		public int toInt() {
			return _response;
		}
		
		/**
		 * Searches the eight codes in order; any value not listed, such as 2, throws
		 * IllegalArgumentException.
		 */
		public static Response fromInt(int i)
		{
			for(Response response : Response.values())
			{
				if(response.toInt() == i)
					return response;
			}
			throw new IllegalArgumentException("Unknown response");
		}
	}
	
	public abstract List<Product> getProducts(List<String> productIds) throws InterruptedException;
	public abstract PurchaseResponse purchase(PurchasingActivity activity, String productId, String payload) throws InterruptedException;
	public abstract List<Receipt> getReceipts() throws InterruptedException; 
	
	/**
	 * By default every result counts as handled; GooglePurchasingService overrides this to match
	 * its own request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return true; }
}
