/*
 * Holds a ticket string, null by default, and a logged-in flag that starts false.
 */
package is.today.restaurants.entitlement;

public class TicketResponse {
    public String ticket = null;
    public boolean isLoggedIn = false;
}
