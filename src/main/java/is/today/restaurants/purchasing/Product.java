/*
 * Holds one product's details, built either from a Play getSkuDetails JSON string or from an
 * Amazon Item, with Type mapping each store's kind to "inapp" or "subs". toString returns the
 * original string for parsed products; otherwise it builds JSON from the fields once and caches
 * it.
 */
package is.today.restaurants.purchasing;

import com.amazon.inapp.purchasing.Item;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
	public enum Type {
		SINGLE("inapp"),
		SUBSCRIPTION("subs");

		private String _type;

		private Type(String type) {
			_type = type;
		}

		@Override
		public String toString() {
			return _type;
		}
		
		/**
		 * Compares character content against "inapp" and "subs"; null or any other text throws
		 * IllegalArgumentException.
		 */
		public static Type fromString(CharSequence text) {
		    if (text != null) {
		      for (Type t : Type.values()) {
		        if (t.toString().contentEquals(text)) {
		          return t;
		        }
		      }
		    }
			throw new IllegalArgumentException("Unknown product type");
		}
	}
	
	public final String id;
	public final Type type;
	public final String price;
	public final String priceAmountMicros;
	public final String priceCurrencyCode;
	public final String title;
	public final String description;
	
	private String _json;
	
	/**
	 * Missing fields become empty strings through optString, but a missing or unknown type makes
	 * Type.fromString throw IllegalArgumentException rather than JSONException.
	 */
	public Product(String json) throws JSONException {
		_json = json;
		
		JSONObject jsonDetails = new JSONObject(_json);
		this.id = jsonDetails.optString("productId");
		this.type = Type.fromString(jsonDetails.optString("type"));
		this.price = jsonDetails.optString("price");
		this.priceAmountMicros = jsonDetails.optString("price_amount_micros");
		this.priceCurrencyCode = jsonDetails.optString("price_currency_code");
		this.title = jsonDetails.optString("title");
		this.description = jsonDetails.optString("description");
	}
	
	/**
	 * ENTITLED maps to SINGLE and SUBSCRIPTION to SUBSCRIPTION, and any other item type throws.
	 * The Item supplies no micros or currency, so those stay null.
	 */
	public Product(final Item item) throws IllegalArgumentException {
		this.id = item.getSku();
		this.price = item.getPrice();
		this.priceAmountMicros = null;
		this.priceCurrencyCode = null;
		this.title = item.getTitle();
		this.description = item.getDescription();
		
		if(item.getItemType() == Item.ItemType.ENTITLED)
		{
			this.type = Type.SINGLE;
		}
		else if(item.getItemType() == Item.ItemType.SUBSCRIPTION)
		{
			this.type = Type.SUBSCRIPTION;
		}
		else
		{
			throw new IllegalArgumentException("We don't support such item type: " + item.getItemType());
		}
	}
	
	public String toString() {
		if(_json == null)
		{ 
			JSONObject jsonObject = new JSONObject();
			try {
				String[] keys = {
						"productId", 
						"type", 
						"price", 
						"title", 
						"description",
						"price_amount_micros", 
						"price_currency_code",
				};

				String[] values = {
						this.id,
						this.type.toString(),
						this.price,
						this.title,
						this.description,
						this.priceAmountMicros,
						this.priceCurrencyCode
				};

				for(int i = 0; i< keys.length; i++)
				{
					// putOpt skips null values, so the JSON of an Item-built product omits the two
					// price detail keys.
					jsonObject.putOpt(keys[i], values[i]);
				}
				_json = jsonObject.toString();
			} catch (JSONException e) {
	 			DpsLog.e(DpsLogCategory.PURCHASING, e, "unable to encode json");
			}
		}
		
		return _json;
	}
}
