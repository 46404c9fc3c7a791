/*
 * Maps an Android NetworkInfo connection type to one of three categories, each printing as a
 * lowercase label.
 */
package is.today.restaurants.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType {
	UNKNOWN("unknown"),
	MOBILE("mobile"),
	WIFI("wifi");
	
	String _jsName;
	
	NetworkType(String jsName) {
		_jsName = jsName;
	}
	
	/**
	 * Returns the label, for example "wifi", rather than the constant name.
	 */
	@Override
	public String toString() {
		return _jsName;
	}
	
	public static NetworkType getNetworkType(NetworkInfo networkInfo) {
		NetworkType networkType = UNKNOWN;
		
		// A null NetworkInfo or any unlisted type yields UNKNOWN, and WiMAX is counted as WIFI.
		if (networkInfo != null) {
			switch (networkInfo.getType()) {
			 case ConnectivityManager.TYPE_MOBILE:
			 case ConnectivityManager.TYPE_MOBILE_MMS:
			 case ConnectivityManager.TYPE_MOBILE_SUPL:
			 case ConnectivityManager.TYPE_MOBILE_DUN:
			 case ConnectivityManager.TYPE_MOBILE_HIPRI:
				 networkType = MOBILE;
				 break;
			 case ConnectivityManager.TYPE_WIFI:
			 case ConnectivityManager.TYPE_WIMAX:
				 networkType = WIFI;
				 break;
			 default:
				 networkType = UNKNOWN;
			}
		}
		
		return networkType;
	}
}
