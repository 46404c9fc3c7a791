/*
 * Holds one entitlement-details reply; null lists mean the tag was absent.
 */
package is.today.restaurants.entitlement;

import java.util.List;

public class EntitlementsResponse {
	public TicketResponse ticketResponse = null;
	public List<Entitlement> entitlements = null;
	public List<IntegratorDetails> integrators = null;
}
