/*
 * A mediator for the library page. It answers the LibraryAPIReady and LibraryAPIActions events and
 * registers eight injected services, each keyed by its own name, so page actions can reach them by
 * destination.
 */
package is.today.restaurants.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class LibraryApiMediator
	extends JsApiMediator
{
	@Inject AuthenticationApi _authenticationApi;
	@Inject LibraryApi _libraryApi;
	@Inject TransactionApi _transactionApi;
	@Inject DialogApi _dialogApi;
	@Inject DeviceApi _deviceApi;
	@Inject ConfigurationApi _configurationApi;
	@Inject SettingsApi _settingsApi;
	@Inject AnalyticsApi _analyticsApi;
	
	public LibraryApiMediator( WebView webView )
	{
		super( webView );
		
		// These fields are already set because the superclass constructor ran injection. The put
		// order fixes the order of the _initialize array, and a repeated name would replace the
		// earlier service.
		_services.put( _authenticationApi.getName(), _authenticationApi );
		_services.put( _libraryApi.getName(), _libraryApi );
		_services.put( _transactionApi.getName(), _transactionApi );
		_services.put( _dialogApi.getName(), _dialogApi );
		_services.put( _deviceApi.getName(), _deviceApi );
		_services.put( _configurationApi.getName(), _configurationApi );
		_services.put( _analyticsApi.getName(), _analyticsApi );
		_services.put( _settingsApi.getName(), _settingsApi );
	}

	@Override
	protected String getJsApiReadyEventType()
	{
		return "LibraryAPIReady";
	}
	
	@Override
	protected String getJsApiActionsEventType()
	{
		return "LibraryAPIActions";
	}
}
