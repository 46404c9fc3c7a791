/*
 * Lets Dagger build the singleton AuthenticationHandlerFactory. attach looks up the LibraryModel
 * binding and getDependencies lists it for members injection. get then constructs the factory and
 * sets its _libraryModel field, which the factory passes to each AuthenticationHandler it creates.
 */
package is.today.restaurants.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.library.model.LibraryModel;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@code Binder} for {@link AuthenticationHandlerFactory}.
 * 
 * @see AuthenticationHandlerFactory
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory>
{
	private Binding<LibraryModel> _libraryModel;
	public AuthenticationHandlerFactory$$InjectAdapter()
	{
		// true marks the binding as a singleton, matching the @Singleton on the class.
		super("is.today.restaurants.auth.AuthenticationHandlerFactory", "members/is.today.restaurants.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", AuthenticationHandlerFactory.class);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_libraryModel);
	}
	
	@Override
	public AuthenticationHandlerFactory get()
	{
		AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(AuthenticationHandlerFactory object)
	{
		// This must follow attach, which fills the binding; the factory needs the model before
		// createAuthenticationHandler is used.
		object._libraryModel = _libraryModel.get();
	}
}
