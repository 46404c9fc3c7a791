package is.today.restaurants.auth;

import is.today.restaurants.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for {@link AuthenticationHandler}.
 *
 */
@Singleton
public class AuthenticationHandlerFactory
{
	@Inject LibraryModel _libraryModel;
	
	@Inject
	public AuthenticationHandlerFactory()
	{
	}
	
	/**
	 * Construct a new AuthenticationHandler that's been properly provisioned by Dagger.
	 *
	 * @return A new AuthenticationHandler instance.
	 */
	public AuthenticationHandler createAuthenticationHandler(final AuthenticationFragment authFrag, final ISignInHandler signInHandler)
	{
		// The fragment and sign-in handler come from the caller; the library model is injected, so
		// callers need not supply it.
		return new AuthenticationHandler(authFrag, _libraryModel, signInHandler);
	}
}
