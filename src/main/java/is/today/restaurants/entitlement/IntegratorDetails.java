/*
 * One integrator's id and auth token; either is null when its tag is absent.
 */
package is.today.restaurants.entitlement;

public class IntegratorDetails
{
	public String id = null;
	public String authToken = null;
}
