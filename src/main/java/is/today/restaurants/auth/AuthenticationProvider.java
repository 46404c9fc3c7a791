/*
 * Declares a sign-in service: authenticate with credentials, log out, query whether authenticated,
 * and expose a Boolean signal for authentication changes.
 */
package is.today.restaurants.auth;

import is.today.restaurants.signal.Signal;

/**
 * Provides authentication and signal dispatch for Factory objects
 * 
 */
public interface AuthenticationProvider {

	public abstract Signal<Boolean> getAuthenticationChangedSignal();

	public abstract boolean isAuthenticated();

	public abstract boolean authenticate(String authId, String password,
			String secondPassword) throws Exception;

	public abstract void logout();

}
