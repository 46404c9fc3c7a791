/*
 * Keeps this device's session with a remote entitlement server: a ticket from device registration,
 * a login token and user name, and an authenticated flag. Each value is cached in a field and
 * mirrored in the "EntitlementPrefs" shared preferences. getTicket is the hub: it loads or
 * registers a ticket, then acts on persisted queue flags (re-register, logout, authenticate) set
 * by failed or deferred work, so retries happen on later calls. Every server request posts the
 * ticket to a URL built from the EntitlementOrigin and account settings. Parsed ticket responses
 * go through updateFromTicketResponse, which updates the ticket and the authenticated flag;
 * changes to authentication and token are published through two signals.
 */
package is.today.restaurants.entitlement;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Strings;

import is.today.restaurants.ViewerExceptionCode;
import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.entitlement.exceptions.EntitlementException;
import is.today.restaurants.entitlement.exceptions.EntitlementsRetrievalException;
import is.today.restaurants.library.model.Marketplace;
import is.today.restaurants.purchasing.Receipt;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.HttpUtils;
import is.today.restaurants.utils.SharedPreferencesFactory;
import is.today.restaurants.utils.UriUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * One shared instance holds all session state, so every caller sees the same cached ticket and
 * flags.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {

	//region Fields

	@Inject
	HttpUtils _httpUtils;

	/**
	 * The adapter assigns these injected fields only after the constructor returns, so they are
	 * null inside the constructor and in anything it starts.
	 */
	@Inject
	SettingsService _settingsService;

	@Inject
	EntitlementXmlParser _xmlParser;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	DirectEntitlementService _directEntitlementService;


	//endregion

	//region Members

	private String _ticket = null;
	/**
	 * A null wrapper means "not yet read from preferences"; the matching is...Queued getter loads
	 * it on first use, defaulting to false.
	 */
	private Boolean _logoutQueued = null;
	private Boolean _authenticateQueued = null;
	private Boolean _reregisterQueued = null;
	/**
	 * Stays null until seedAuthenticationValue runs, either on the background task started by the
	 * constructor or on the first isAuthenticated call.
	 */
	private Boolean _isAuthenticated = null;

	/**
	 * setAuthenticationValue dispatches the first signal and setToken dispatches the second, each
	 * only when its value changes.
	 */
	private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
	private SignalFactory.SignalImpl<String> _tokenChangedSignal = null;

	SignalFactory _signalFactory;
	BackgroundExecutor _backgroundExecutor;
	SharedPreferencesFactory _sharedPreferencesFactory;

	/**
	 * Loaded lazily from preferences by getToken and getUserName, and only while authenticated.
	 */
	private String _token;
	private String _userName;

	//endregion

	@Inject
	public EntitlementService(SignalFactory signalFactory, BackgroundExecutor backgroundExecutor, SharedPreferencesFactory sharedPreferencesFactory) {
		_token = null;
		_userName = null;
		_sharedPreferencesFactory = sharedPreferencesFactory;
		_signalFactory = signalFactory;
		_backgroundExecutor = backgroundExecutor;

		_authenticationChangedSignal = _signalFactory.createSignal();
		_tokenChangedSignal = _signalFactory.createSignal();

		// Seed the authentication value on a background thread.
		_backgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// The seed reads only _sharedPreferencesFactory, which is assigned before this
				// task is scheduled, so it does not depend on the injected fields.
				seedAuthenticationValue();
			}
		});
	}

	//region Accessors

	public synchronized String getTicket() {
		// Preferences are read only while the field is null; after that the field is the source of
		// truth.
		if (_ticket == null) {
			_ticket = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getString("entitlementTicket", null);
		}

		// If the ticket is null, we need to register
		if (_ticket == null) {
			try
			{
				// registerDevice returns null on any failure, and setTicket rejects null with
				// IllegalArgumentException; the catch lets this call return null, and the next
				// call tries registration again.
				setTicket(registerDevice(null));
			}
			catch(IllegalArgumentException ex)
			{
				_ticket = null;
			}
		} else if (isReregisterQueued()) {
			// Re-registration sends the current ticket. On failure it returns null, the old ticket
			// is kept and the queue flag stays set, because registerDevice clears it only on
			// success. On success setTicket is normally a no-op, since updateFromTicketResponse
			// already stored the same ticket.
			String reregisteredTicket = registerDevice(_ticket);
			if (reregisteredTicket != null) {
				setTicket(reregisteredTicket);
			}
		}

		// A logout request needs a ticket parameter, so without one the queued logout is dropped
		// instead of attempted.
		if (isLogoutQueued()) {
			if (_ticket != null) {
			logout();
			}
			else
			{
				setLogoutQueued(false);
			}
		}

		// Authentication waits while a re-registration is still pending, for example after a
		// failed attempt above, and keeps its flag for a later call. When not authenticated there
		// is no token to send, so the flag is simply cleared.
		if (isAuthenticateQueued() && !isReregisterQueued()) {
			if (isAuthenticated()) {
				// The queued flag is cleared during the attempt so the nested getTicket() call
				// does not start it again.
				setAuthenticateQueued(false);
				try {
					// authenticate calls getTicket again on this thread; the synchronized lock is
					// reentrant, so this does not deadlock. A false result, such as an empty token
					// or a server reply saying not logged in, re-queues the attempt.
					if (!authenticate(getToken())) {
						setAuthenticateQueued(true);
					}
				} catch (Exception e) {
					// Failures are swallowed so the ticket is still returned. The queued flag
					// is set again, so the next call retries.
					setAuthenticateQueued(true);
					e.printStackTrace();
				}
			} else {
				setAuthenticateQueued(false);
			}
		}

		// May be null when registration failed on this call.
		return _ticket;
	}

	/**
	 * Persists and signals only on change. Because the guard is also true whenever _token is null,
	 * setting null while the field is null still writes and dispatches.
	 */
	private void setToken(String token) {
		if (_token == null || !_token.equals(token)) {
			_token = token;
			SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
			editor.putString("entitlementToken", _token);
			editor.apply();
			_tokenChangedSignal.dispatch(token);
		}
	}

	/**
	 * Same change check as setToken, but no signal is dispatched.
	 */
	private void setUserName(String userName) {
		if (_userName == null || !_userName.equals(userName)) {
			_userName = userName;
			SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
			editor.putString("entitlementLoginName", _userName);
			editor.apply();
		}
	}

	/**
	 * Returns null while not authenticated, even if a token is still stored in preferences.
	 */
	public String getToken() {
		String token = null;
		if (isAuthenticated()) {
			if (_token == null) {
				_token = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getString("entitlementToken", null);
			}

			token = _token;
		}

		return token;
	}

	public String getUserName() {
		String userName = null;
		if (isAuthenticated()) {
			if (_userName == null) {
				_userName = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getString("entitlementLoginName", null);
			}

			userName = _userName;
		}

		return userName;
	}

	//endregion

	//region Receipt Registration

	/**
	 * Registers an individual issue receipt.
	 * Not used for subscription based receipts. Use {@link #registerSubscriptionReceipt(is.today.restaurants.purchasing.Receipt)} for those.
	 */
	public void registerReceipt(String productId, Receipt receipt) throws EntitlementException, IOException {
		// The ticket goes in the request parameters and the receipt text in the posted data. With
		// AccountId "a1" and productId "p9", the path ends in "/accounts/a1/issues/p9/receipt".
		// Parser errors are only logged, IOException propagates, and a null connection means no
		// request is made.
		HttpURLConnection urlConnection = null;
		List<NameValuePair> params = new ArrayList<>();
		List<NameValuePair> data = new ArrayList<>();

		// getTicket may itself register, log out or authenticate before this request is built, and
		// it can yield a null ticket.
		params.add(new BasicNameValuePair("ticket", getTicket()));
		data.add(new BasicNameValuePair("receipt", receipt.toString()));

		try {
			String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
			String uri = endpoint + _settingsService.getString("AccountId") + "/issues/" + productId + "/receipt";
			urlConnection = _httpUtils.createConnection(uri, params, data, "POST");

			if (urlConnection != null) {
				urlConnection.connect();
				if (HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
					TicketResponse ticketResponse = _xmlParser.parseTicketResponse(urlConnection.getInputStream());
					// A successful reply can replace the ticket and change the authenticated flag.
					updateFromTicketResponse(ticketResponse);
				} else {
					_xmlParser.throwReceiptRegistrationError(urlConnection.getErrorStream());
				}
			}
		} catch (EntitlementParserException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Registers a subscription receipt.
	 */
	public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException, IOException {
		// Same flow as registerReceipt without the issue segment; with AccountId "a1" the path
		// ends in "/accounts/a1/receipt".
		HttpURLConnection urlConnection = null;
		List<NameValuePair> params = new ArrayList<>();
		List<NameValuePair> data = new ArrayList<>();

		params.add(new BasicNameValuePair("ticket", getTicket()));
		data.add(new BasicNameValuePair("receipt", receipt.toString()));

		try {
			String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
			String uri = endpoint + _settingsService.getString("AccountId") + "/receipt";
			urlConnection = _httpUtils.createConnection(uri, params, data, "POST");

			if (urlConnection != null) {
				urlConnection.connect();
				if (HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
					TicketResponse ticketResponse = _xmlParser.parseTicketResponse(urlConnection.getInputStream());
					updateFromTicketResponse(ticketResponse);
				} else {
					_xmlParser.throwReceiptRegistrationError(urlConnection.getErrorStream());
				}
			}
		} catch (EntitlementParserException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	//endregion

	//region Entitlement retrieval

	/**
	 * Get any and all entitlements this device has.
	 */
	public List<Entitlement> getEntitlements() throws EntitlementException {
		// An empty list means no productId entries are posted at all.
		return _getEntitlements(new ArrayList<String>());
	}

	/**
	 * Get a specific set of entitlements.
	 */
	public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException {
		// An explicit empty list returns an empty result without contacting the server, unlike the
		// no-argument overload.
		if (productIds.isEmpty()) {
			return new ArrayList<>();
		} else {
			return _getEntitlements(productIds);
		}
	}

	//endregion

	//region Authentication

	@Override
	public boolean isAuthenticated() {
		// Seeds synchronously if the constructor's background task has not run yet; both read the
		// same stored value.
		if (_isAuthenticated == null) {
			this.seedAuthenticationValue();
		}
		return _isAuthenticated.booleanValue();
	}

	@Override
	public Signal<Boolean> getAuthenticationChangedSignal() {
		return _authenticationChangedSignal;
	}

	public Signal<String> getTokenChangedSignal(){
		return _tokenChangedSignal;
	}


	/**
	 * Local state is cleared first, so the app sees a logged-out state even if the server call
	 * fails. Any failure sets the logout queue again, so getTicket retries later.
	 */
	@Override
	public void logout() {
		HttpURLConnection urlConnection = null;
		// Also runs when already logged out locally but a logout is still queued, which is the
		// retry path from getTicket.
		if (isAuthenticated() || isLogoutQueued()) {
			setAuthenticationValue(false);
			setToken(null);
			setUserName(null);
			// The flag must be cleared before getTicket below, otherwise that nested call would
			// see the queued logout and call logout again.
			setLogoutQueued(false);

			List<NameValuePair> params = new ArrayList<>();

			params.add(new BasicNameValuePair("ticket", getTicket()));

			try {
				String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/user/logout");
				urlConnection = _httpUtils.createConnection(endpoint, params, null, "POST");

				if (urlConnection != null) {
					urlConnection.connect();

					if (HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
						TicketResponse ticketResponse = _xmlParser.parseTicketResponse(urlConnection.getInputStream());
						updateFromTicketResponse(ticketResponse);
					} else {
						_xmlParser.throwTicketParseError(urlConnection.getErrorStream());
					}
				}
			} catch (Exception e) {
				// Every exception type re-queues the logout; only the three listed types are
				// logged.
				setLogoutQueued(true);
				if (e instanceof IOException) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while authenticating.");
				} else if (e instanceof EntitlementParserException) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while parsing authentication response.");
				} else if (e instanceof EntitlementException) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Unsuccessful response from the entitlement server.");
				}
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
	}

	/**
	 * A non-empty authToken is used directly and user and password are ignored. Otherwise, with
	 * user "u" and password "p", the credentials are first exchanged for a token. The result is
	 * the authenticated flag after the server call, and exceptions from the ticket request
	 * propagate.
	 */
	@Override
	public boolean authenticate(String user, String password, String authToken) throws Exception {
		// Without a token, both username and password are required; they are then exchanged for a token
		if (Strings.isNullOrEmpty(authToken) && (Strings.isNullOrEmpty(user) || Strings.isNullOrEmpty(password))) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
			throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
		}

		if (Strings.isNullOrEmpty(authToken)) {
			DirectEntitlementResponse entitlementResponse = _directEntitlementService.getToken(user, password);

			// Either a non-success HTTP code or a missing token counts as invalid credentials.
			if (!HttpUtils.isHttpSuccessful(entitlementResponse.httpResponseCode) || Strings.isNullOrEmpty(entitlementResponse.token)) {
				throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
			}

			setUserName(user);
			setToken(entitlementResponse.token);

			authToken = entitlementResponse.token;
		}
		// The token is stored before the server call; if it was just set above, this call changes
		// nothing.
		setToken(authToken);
		authenticate(authToken);

		// The inner call's return value is not used; the flag it updates through
		// updateFromTicketResponse is read instead.
		return isAuthenticated();
	}

	//endregion

	//region Utility

	/**
	 * Marks the device as needing re-registration.
	 */
	public void queueReregisterDevice() {
		// Persisted, and acted on by the next getTicket call.
		setReregisterQueued(true);
	}


	/**
	 * Marks the device as needing re-authentication.
	 */
	public void queueAuthenticate() {
		// Persisted; getTicket performs it only while authenticated and once no re-registration is
		// pending.
		setAuthenticateQueued(true);
	}

	//endregion

	//region Helpers

	protected synchronized void setTicket(String ticket) {
		// Passing the current value is a no-op. Any different value must be non-empty: with
		// _ticket "t1", setTicket("t1") writes nothing, while setTicket(null) throws.
		if (_ticket == null || !_ticket.equals(ticket)) {
			if (Strings.isNullOrEmpty(ticket)) {
				throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + ticket);
			}
			_ticket = ticket;

			SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
			editor.putString("entitlementTicket", _ticket);
			editor.apply();
		}
	}

	/**
	 * A null or empty ticket asks for a fresh registration; otherwise the ticket is sent so the
	 * server re-registers it. Returns the new ticket, or null on an IO or parse error, a
	 * non-success reply, a null connection, or a reply without a ticket.
	 */
	protected String registerDevice(String ticket) {
		String response = null;
		List<NameValuePair> params = new ArrayList<>();
		String store = "android";
		// Marketplaces other than these two report "android".
		if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
			store = "amazon";
		} else if (_settingsService.getMarketplace() == Marketplace.SAMSUNG) {
			store = "samsung";
		}
		params.add(new BasicNameValuePair("store", store));
		params.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));
		HttpURLConnection urlConnection = null;
		String supportedRenditions = _settingsService.getSupportedRenditionsAsServerString();
		if (supportedRenditions != null) {
			params.add(new BasicNameValuePair("targetDimension", supportedRenditions));
		} else {
			// "all" is sent when settings give no supported renditions.
			params.add(new BasicNameValuePair("targetDimension", "all"));
		}
		if (!Strings.isNullOrEmpty(ticket)) {
			params.add(new BasicNameValuePair("ticket", ticket));
		}

		try {
			String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/ticket");
			urlConnection = _httpUtils.createConnection(endpoint, params);

			if (urlConnection != null) {
				urlConnection.connect();

				if (HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
					TicketResponse ticketResponse = _xmlParser.parseTicketResponse(urlConnection.getInputStream());
					response = updateFromTicketResponse(ticketResponse);
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while registering the device.");
		} catch (EntitlementParserException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		// The re-register queue is cleared only when a ticket came back, so failures leave it set
		// for a retry.
		if (response != null) {
			setReregisterQueued(false);
		}

		return response;
	}

	/**
	 * A reply that is not logged in also drops any queued logout. The ticket is stored only when
	 * present, and the return value is null otherwise.
	 */
	protected String updateFromTicketResponse(TicketResponse response) {
		if (!response.isLoggedIn) {
			setLogoutQueued(false);
		}

		setAuthenticationValue(response.isLoggedIn);
		if (response.ticket != null) {
			setTicket(response.ticket);
		}

		return response.ticket;
	}

	/**
	 * Only the first integrator's token is used, and an empty one leaves the current token
	 * unchanged.
	 */
	protected void updateFromIntegratorDetailsResponse(List<IntegratorDetails> integrators) {
		if ((integrators != null) && (integrators.size() > 0)) {
			String authToken = integrators.get(0).authToken;

			if (!Strings.isNullOrEmpty(authToken)) {
				setToken(authToken);
			}
		}
	}

	private void seedAuthenticationValue() {
		// An absent key seeds false.
		_isAuthenticated = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getBoolean("entitlementLoggedIn", false);
	}

	private void setAuthenticationValue(boolean value) {
		// isAuthenticated seeds the flag first if needed, so the change check compares against the
		// stored value, and listeners hear only real changes.
		if (value != isAuthenticated()) {
			_isAuthenticated = value;
			SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
			editor.putBoolean("entitlementLoggedIn", _isAuthenticated);
			editor.apply();
			_authenticationChangedSignal.dispatch(_isAuthenticated);
		}
	}

	/**
	 * This getter and setter pair, like the two pairs below it, loads the flag from preferences on
	 * first read and writes back only when the value changes.
	 */
	private boolean isLogoutQueued() {
		if (_logoutQueued == null) {
			_logoutQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getBoolean("entitlementLogoutQueued", false);
		}

		return _logoutQueued.booleanValue();
	}

	private void setLogoutQueued(boolean logoutQueued) {
		if (logoutQueued != isLogoutQueued()) {
			_logoutQueued = logoutQueued;

			SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
			editor.putBoolean("entitlementLogoutQueued", _logoutQueued);
			editor.apply();
		}
	}

	private boolean isAuthenticateQueued() {
		if (_authenticateQueued == null) {
			_authenticateQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getBoolean("entitlementAuthenticateQueued", false);
		}

		return _authenticateQueued.booleanValue();
	}

	private void setAuthenticateQueued(boolean authenticateQueued) {
		if (authenticateQueued != isAuthenticateQueued()) {
			_authenticateQueued = authenticateQueued;

			SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
			editor.putBoolean("entitlementAuthenticateQueued", _authenticateQueued);
			editor.apply();
		}
	}

	private boolean isReregisterQueued() {
		if (_reregisterQueued == null) {
			_reregisterQueued = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).getBoolean("entitlementReregisterQueued", false);
		}

		return _reregisterQueued.booleanValue();
	}

	private void setReregisterQueued(boolean reregisterQueued) {
		if (reregisterQueued != isReregisterQueued()) {
			_reregisterQueued = reregisterQueued;

			SharedPreferences.Editor editor = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE).edit();
			editor.putBoolean("entitlementReregisterQueued", _reregisterQueued);
			editor.apply();
		}
	}

	/**
	 * Posts the ticket plus one productId entry per ID to the account URL, then applies the ticket
	 * state and integrator token from the reply. Parse and IO failures are wrapped in
	 * EntitlementsRetrievalException; a null connection returns null.
	 */
	private List<Entitlement> _getEntitlements(List<String> productIds) throws EntitlementException {
		HttpURLConnection urlConnection = null;
		List<NameValuePair> params = new ArrayList<>();
		List<NameValuePair> data = new ArrayList<>();

		params.add(new BasicNameValuePair("ticket", getTicket()));

		for (String productId : productIds) {
			data.add(new BasicNameValuePair("productId", productId));
		}

		List<Entitlement> entitlements = null;
		try {
			LinkedList<Header> headers = new LinkedList<Header>();
			// This version header is sent only on this request.
			headers.add(new BasicHeader("x-api-version","201402"));
			String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
			String uri = endpoint + _settingsService.getString("AccountId");
			urlConnection = _httpUtils.createConnection(uri, params, data, headers, "POST");

			if (urlConnection != null) {
				urlConnection.connect();
				if (HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
					EntitlementsResponse response = _xmlParser.parseEntitlementsResponse(urlConnection.getInputStream());
					updateFromTicketResponse(response.ticketResponse);
					// An entitlements reply can also replace the stored token with the first
					// integrator's token.
					updateFromIntegratorDetailsResponse(response.integrators);
					entitlements = response.entitlements;
					DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", entitlements);
				} else {
					_xmlParser.throwEntitlementsRetrievalError(urlConnection.getErrorStream());
				}
			}
		} catch (EntitlementParserException e) {
			throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "unable to parse entitlements response.", e);
		} catch (IOException e) {
			throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "IOException while trying to connect to communicate with entitlement server.", e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return entitlements;
	}

	/**
	 * An empty token returns false without a request. Failures while creating or connecting the
	 * connection are wrapped in EntitlementException, but errors from the response code or the
	 * parser propagate unchanged. The authenticate queue is cleared only when the reply leaves the
	 * device authenticated.
	 */
	private boolean authenticate(String token) throws Exception {
		if (Strings.isNullOrEmpty(token)) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
			return false;
		} else {
			List<NameValuePair> params = new ArrayList<>();
			List<NameValuePair> data = new ArrayList<>();

			// The nested getTicket does not repeat this authentication, because the getTicket path
			// clears the queued flag before calling here.
			params.add(new BasicNameValuePair("ticket", getTicket()));
			data.add(new BasicNameValuePair("authToken", token));
			data.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
			data.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));

			HttpURLConnection urlConnection = null;
			try {
				try {
					String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/integrators/");
					// With IntegratorId "i1" and AccountId "a1" the path ends in
					// "/integrators/i1/accounts/a1/tickets".
					String uri = endpoint + _settingsService.getString("IntegratorId") + "/accounts/" + _settingsService.getString("AccountId") + "/tickets";
					urlConnection = _httpUtils.createConnection(uri, params, data, "POST");
				} catch(Exception ex){
					throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, ex.getMessage(), ex, true);
				}

				if (urlConnection != null) {
					try {
						urlConnection.connect();
					}
					catch (Exception ex){
						throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, ex.getMessage(), ex, true);
					}

					if (HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
						TicketResponse ticketResponse = _xmlParser.parseTicketResponse(urlConnection.getInputStream());
						updateFromTicketResponse(ticketResponse);
					} else {
						_xmlParser.throwTicketParseError(urlConnection.getErrorStream());
					}
				}
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			if (isAuthenticated()) {
				setAuthenticateQueued(false);
			}

			return isAuthenticated();
		}
	}

	//endregion
}
