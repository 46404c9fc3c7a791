/*
 * Cancelable operation that signs in by passing its stored username, password and token to the
 * injected AuthenticationProvider when doWork runs; postConstruct makes the injected LibraryModel
 * the operation's owner.
 */
package is.today.restaurants.library.operation;

import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.library.model.LibraryModel;

import javax.inject.Inject;

public class SignIn extends Operation<Void>
{
//==============================================================================
//  Fields
//==============================================================================
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject LibraryModel           _libraryModel;
    private String _username;
    private String _password;
    private String _token;

//==============================================================================
//  Constructors
//==============================================================================

    protected SignIn(String username, String password, String token)
    {
        super(true);
        _username = username;
        _password = password;
        _token = token;
        // Marks the sign-in as cancelable.
        _isCancelable = true;
    }

//==============================================================================
//  Overridden Methods
//==============================================================================
    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // The owner is set after the base postConstruct and relies on _libraryModel having already
        // been injected.
        setOwner(_libraryModel);
    }

    /**
     * Authenticate with the stored credentials.
     */
    @Override
    protected void doWork() throws Throwable
    {
        // Any exception thrown by authenticate propagates out of doWork, which is declared to
        // throw Throwable.
        _authenticationProvider.authenticate(_username, _password, _token);
    }

}
