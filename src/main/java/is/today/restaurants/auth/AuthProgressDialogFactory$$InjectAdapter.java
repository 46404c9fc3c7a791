/*
 * Lets Dagger supply AuthProgressDialogFactory. The constructor registers its binding keys and
 * marks it as a singleton, and get builds the factory directly because it has no injected fields
 * to fill.
 */
package is.today.restaurants.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * {@code Binder} for {@link AuthProgressDialogFactory}.
 * 
 * @see AuthProgressDialogFactory
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory>
{

	public AuthProgressDialogFactory$$InjectAdapter()
	{
		super("is.today.restaurants.auth.AuthProgressDialogFactory", "members/is.today.restaurants.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
	}

	@Override
	public AuthProgressDialogFactory get()
	{
		return new AuthProgressDialogFactory();
	}
}
