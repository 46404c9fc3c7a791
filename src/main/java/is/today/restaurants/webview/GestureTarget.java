/*
 * Lists three gesture target constants; the enum has no fields or behaviour.
 */
package is.today.restaurants.webview;

public enum GestureTarget {
	WEBVIEW,
	CENTRAL,
	UNKNOWN;
}
