package is.today.restaurants.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for {@link AuthProgressDialog}.
 *
 */
@Singleton
public class AuthProgressDialogFactory
{
	/**
	 * Injectable so AuthenticationFragment can receive it; each call still yields a new dialog.
	 */
	@Inject
	public AuthProgressDialogFactory()
	{
	}
	
	/**
	 * Construct a new AuthProgressDialog.
	 *
	 * @return A new AuthProgressDialog instance.
	 */
	public AuthProgressDialog createAuthProgressDialog()
	{
		return new AuthProgressDialog();
	}
}
