/*
 * Outcome of one sign-in; -1 means no HTTP code was recorded.
 */
package is.today.restaurants.entitlement;

public class DirectEntitlementResponse {
	public int httpResponseCode = -1;
	public String token = null;
	public String errorCode = null;
}
