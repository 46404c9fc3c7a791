/*
 * Contract that turns a username and password into a SignIn operation.
 */
package is.today.restaurants.auth;

import is.today.restaurants.library.operation.SignIn;

public interface ISignInHandler {
	SignIn signIn(String username, String password);
}
