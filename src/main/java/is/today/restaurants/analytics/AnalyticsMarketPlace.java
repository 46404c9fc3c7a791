/*
 * Maps an app's install source to an analytics marketplace label, either from an installer package
 * name or from the library's Marketplace value, with OTHER_STORE and NONE as fallbacks.
 */
package is.today.restaurants.analytics;

import com.google.common.base.Strings;

import is.today.restaurants.library.model.Marketplace;

public enum AnalyticsMarketPlace
{
	AMAZON_STORE("amazonStore"),
	ANDROID_STORE("androidStore"),
	SAMSUNG_STORE("samsungStore"),
	OTHER_STORE("otherStore"),
	NONE("");
		
	String _marketPlace;
	private AnalyticsMarketPlace(String marketPlace)
	{
		_marketPlace = marketPlace;
	}
	
	@Override
	public String toString()
	{
		return _marketPlace;
	}

	/**
	 * Uses prefix matching, so a name such as "com.android.vending.x" still maps to ANDROID_STORE.
	 * Null or empty input gives NONE, and any other unmatched name gives OTHER_STORE.
	 */
	public static AnalyticsMarketPlace getDistributionChannel(String installerPackageName)
	{
		if(Strings.isNullOrEmpty(installerPackageName))
		{
			return NONE;
		}
		else if(installerPackageName.startsWith("com.android.vending"))
		{
			return ANDROID_STORE;
		}
		else if(installerPackageName.startsWith("com.amazon.venezia"))
		{
			return AMAZON_STORE;
		}
		else if(installerPackageName.startsWith("com.sec.android.app.samsungapps"))
		{
			return SAMSUNG_STORE;
		}

		return OTHER_STORE;
	}

	/**
	 * Unlike getDistributionChannel, this never returns OTHER_STORE: null and any Marketplace
	 * other than GOOGLE, AMAZON or SAMSUNG map to NONE.
	 */
	public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace appMarketPlace)
	{
		return appMarketPlace == Marketplace.GOOGLE ? ANDROID_STORE : appMarketPlace == Marketplace.AMAZON ? AMAZON_STORE
				  : appMarketPlace == Marketplace.SAMSUNG ? SAMSUNG_STORE : NONE;
	}
}
