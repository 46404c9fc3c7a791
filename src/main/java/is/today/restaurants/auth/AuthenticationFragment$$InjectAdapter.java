/*
 * Lets Dagger build or fill an AuthenticationFragment. attach must run first: it asks the Linker
 * for bindings of the six injected types. getDependencies then reports them as members-injection
 * dependencies, and injectMembers copies each binding's instance into the fragment's
 * package-private fields. get constructs a fresh fragment and injects it, while
 * AuthenticationFragment itself calls inject on the application graph from onAttach.
 */
package is.today.restaurants.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.utils.ExternalIntentHandler;
import is.today.restaurants.utils.NetworkUtils;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@code Binder} for {@link AuthenticationFragment}.
 * 
 * @see AuthenticationFragment
 */
public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment> implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment>
{
	private Binding<LibraryModel> _libraryModel;
	private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
	private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<ExternalIntentHandler> _externalIntentHandler;
	public AuthenticationFragment$$InjectAdapter()
	{
		// The third argument is false, so this is not a singleton and every get returns a new
		// fragment.
		super("is.today.restaurants.auth.AuthenticationFragment", "members/is.today.restaurants.auth.AuthenticationFragment", false, AuthenticationFragment.class);
	}

	@Override
	public void attach(Linker linker)
	{
		// Each request names the dependency by its fully qualified class name and records
		// AuthenticationFragment as the type that needs it.
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("is.today.restaurants.library.model.LibraryModel", AuthenticationFragment.class);
		_authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("is.today.restaurants.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
		_authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("is.today.restaurants.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("is.today.restaurants.utils.NetworkUtils", AuthenticationFragment.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding("is.today.restaurants.configuration.SettingsService", AuthenticationFragment.class);
		_externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("is.today.restaurants.utils.ExternalIntentHandler", AuthenticationFragment.class);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All six go into the members-injection set and none into the get set, because the
		// fragment receives them through fields rather than constructor parameters.
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_authenticationHandlerFactory);
		injectMembersBindings.add(_authProgressDialogFactory);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_externalIntentHandler);
	}
	
	@Override
	public AuthenticationFragment get()
	{
		AuthenticationFragment result = new AuthenticationFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(AuthenticationFragment object)
	{
		// This fails with a NullPointerException if attach has not run, since the binding fields
		// would still be null.
		object._libraryModel = _libraryModel.get();
		object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
		object._authProgressDialogFactory = _authProgressDialogFactory.get();
		object._networkUtils = _networkUtils.get();
		object._settingsService = _settingsService.get();
		object._externalIntentHandler = _externalIntentHandler.get();
	}
}
