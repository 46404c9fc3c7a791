/*
 * Reports client error events to a remote logging endpoint as HTTP query parameters. The public
 * logClientEvent overloads flatten enums and key/value details into space-separated "key=value"
 * strings and pass them to sendClientEventInBackground. That method moves the work onto the
 * injected BackgroundExecutor, where sendClientEvent resolves the endpoint from settings and adds
 * device and account defaults. It then opens a connection to the endpoint's "/logClientEvent" path
 * and logs whether the response was successful. Injected fields must be set before any of these
 * calls.
 */
package is.today.restaurants.logging;

import android.os.Build;

import com.google.common.base.Strings;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.HttpUtils;
import is.today.restaurants.utils.UriUtils;
import is.today.restaurants.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reports client error events to the configured logging service endpoint.
 */
@Singleton
public class LoggingService {

	@Inject
	HttpUtils _httpUtils;

	@Inject
	SettingsService _settingsService;

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	BackgroundExecutor _backgroundExecutor;

	@Inject
	public LoggingService() {
	}

	/**
	 * Shorthand for the five-argument overload with no data string.
	 */
	public void logClientEvent(final String issueId, final ClientEvent clientEvent, final String externalErrorCode, final ClientEventErrorType errorType) {
		logClientEvent(issueId, clientEvent, externalErrorCode, errorType, null);
	}

	/**
	 * The description carries only the external error code and error type. The caller's data
	 * string is passed through unchanged as the separate data parameter.
	 */
	public void logClientEvent(final String issueId, final ClientEvent clientEvent, final String externalErrorCode, final ClientEventErrorType errorType, final String data) {
		String code = clientEvent == null ? null : clientEvent.toString();

		Map<String, String> params = new HashMap<String, String>();
		params.put("externalErrorCode", externalErrorCode);
		params.put("errorType", errorType == null ? null : errorType.toString());

		// Null values are dropped, so with errorType null and externalErrorCode "E1" the
		// description is just "externalErrorCode=E1".
		String description = getKeyValuePairsString(params);

		sendClientEventInBackground(issueId, code, description, data);
	}

	public void logClientEvent(final String issueId, final ClientEvent clientEvent, final String externalErrorCode, final ClientEventErrorType errorType,
			final String integrationId, final String articleId, final String htmlResponseSizeExpected, final String htmlResponseSizeActual,
			final ClientEventUnderlyingReason reason, final ClientEventPayload payload) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("articleId", articleId);
		params.put("integratorId", integrationId);
		params.put("responseSizeActual", htmlResponseSizeActual);
		params.put("responseSizeExpected", htmlResponseSizeExpected);
		params.put("underlayingReason", reason == null ? null : reason.toString());

		// The order of pairs follows HashMap iteration, not the order of the put calls above.
		String details = getKeyValuePairsString(params);
		if (payload != null) {
			// Payload fields are appended after a space. If every article-level value was null,
			// details is empty and the result begins with a single space.
			details += " " + getKeyValuePairsString(payload.getPropertiesMap());
		}

		// The combined details become the data parameter, so they are sent apart from the
		// errorType/externalErrorCode description.
		logClientEvent(issueId, clientEvent, externalErrorCode, errorType, details);
	}

	protected void sendClientEventInBackground(final String issueId, final String code, final String description, final String data) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				sendClientEvent(issueId, code, description, data);
			}
		};
		// Runs the HTTP request off the caller's thread; the final parameters are captured by the
		// anonymous Runnable.
		_backgroundExecutor.execute(runnable);
	}

	protected void sendClientEvent(final String issueId, final String code, final String description, final String data) {
		String serviceUrl = getServiceUrl();

		// With no endpoint configured under either settings key, the event is silently dropped.
		if (!Strings.isNullOrEmpty(serviceUrl)) {
			HttpURLConnection connection = null;
			try {
				// Starts from the five default parameters; each optional value below is added only
				// when it is non-null and non-empty.
				List<NameValuePair> queryParams = getDefaultQueryParams();
				if (!Strings.isNullOrEmpty(issueId)) {
					queryParams.add(new BasicNameValuePair("issueId", issueId));
				}

				if (!Strings.isNullOrEmpty(code)) {
					queryParams.add(new BasicNameValuePair("code", code));
				}

				if (!Strings.isNullOrEmpty(description)) {
					queryParams.add(new BasicNameValuePair("description", description));
				}

				if (!Strings.isNullOrEmpty(data)) {
					queryParams.add(new BasicNameValuePair("data", data));
				}

				String url = UriUtils.combinePathParts(serviceUrl, "/logClientEvent");
				connection = _httpUtils.createConnection(url, queryParams);

				if (connection != null) {
					// Only a 5000 ms read timeout is set here; no connect timeout is set in this
					// method.
					connection.setReadTimeout(5000);
					connection.connect();
					// getResponseCode can throw IOException, which is logged by the catch below
					// instead of reaching the executor.
					if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
						DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", connection.getURL().toString());
					} else {
						DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s", connection.getResponseCode(), connection.getURL().toString());
					}
				}
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.LOGGING, e, "Error while logClientEvent");
			} finally {
				// The connection is released whether the request succeeded, failed or threw.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	/**
	 * Kept as a separate protected method so subclasses can report a different version.
	 */
	protected String getClientVersion() {
		return _deviceUtils.getClientVersion();
	}

	/**
	 * Returns a new mutable list each call so sendClientEvent can append to it. clientOs is the
	 * Android release string from Build.VERSION.RELEASE.
	 */
	protected List<NameValuePair> getDefaultQueryParams() {
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		queryParams.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
		queryParams.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
		queryParams.add(new BasicNameValuePair("clientVersion", getClientVersion()));
		queryParams.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
		queryParams.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));

		return queryParams;
	}

	protected String getServiceUrl() {
		String serviceUrl = _settingsService.getString("Endpoints/LoggingService");
		if (Strings.isNullOrEmpty(serviceUrl)) {
			serviceUrl = _settingsService.getString("Endpoints/FulfillmentOrigin");
		} else if (!serviceUrl.endsWith("loggingservice")) {
			serviceUrl = UriUtils.combinePathParts(serviceUrl, "loggingservice");
		}

		return serviceUrl;
	}

	/**
	 * Joins non-null entries as "key=value" with one space between them, then trims the trailing
	 * space. {a="1", b=null} gives "a=1", and an empty or all-null map gives "".
	 */
	protected String getKeyValuePairsString(Map<String, String> parameters) {
		String keyValuePairsString = "";
		for (final Map.Entry<String, String> entry : parameters.entrySet()) {
			if (entry.getValue() != null) {
				keyValuePairsString += String.format("%s=%s", entry.getKey(), entry.getValue()) + " ";
			}
		}

		if (!Strings.isNullOrEmpty(keyValuePairsString)) {
			return keyValuePairsString.substring(0, keyValuePairsString.length() - 1);
		} else {
			return keyValuePairsString;
		}
	}

	/**
	 * Each constant's toString returns its stored string, which is the value sent as the code
	 * query parameter.
	 */
	public enum ClientEvent {
		ViewerIssueListError("ViewerIssueListError"),
		ViewerCatalogError("ViewerCatalogError"),
		ViewerManifestError("ViewerManifestError"),
		ViewerArticleError("ViewerArticleError"),
		ViewerEntitlementRejection("ViewerEntitlementRejection"),
		ViewerLibraryUpdateFailed("ViewerLibraryUpdateFailed"),
		ViewerFolioPurchaseError("ViewerFolioPurchaseError"),
		ViewerReceiptError("ViewerReceiptError"),
		IssueDownloadStarted("IssueDownloadStarted");

		private String _event;

		ClientEvent(String event) {
			_event = event;
		}

		@Override
		public String toString() {
			return _event;
		}
	}

	/**
	 * The toString value becomes the errorType entry in the event description.
	 */
	public enum ClientEventErrorType {
		xmlParse("xmlParse"),
		jsonParse("jsonParse"),
		incompleteDownload("incompleteDownload"),
		entitlement("entitlement"),
		failureResponse("failureResponse"),
		missingData("missingData"),
		extraction("extraction");

		private String _type;

		ClientEventErrorType(String type) {
			_type = type;
		}

		@Override
		public String toString() {
			return _type;
		}
	}

	/**
	 * The toString value is reported under the underlayingReason key in the details string.
	 */
	public enum ClientEventUnderlyingReason {
		CannotParseResponse("CannotParseResponse"),
		RequestFailed("RequestFailed"),
		MD5Mismatch("MD5Mismatch"),
		ArticleSizeMismatch("ArticleSizeMismatch"),
		CannotOpenArchive("CannotOpenArchive"),
		ArchiveUnpackingFailed("ArchiveUnpackingFailed"),
		ArticleDownloadFailed("ArticleDownloadFailed"),
		CannotAddReceipt("CannotAddReceipt"),
		PurchaseFailed("PurchaseFailed"),
		CannotOpenPurchaseDialog("CannotOpenPurchaseDialog"),
		MissingPurchaseInfo("MissingPurchaseInfo"),
		WrongUserSignedIn("WrongUserSignedIn"),
		UserNotSignedIn("UserNotSignedIn"),
		PublisherQuotaExceeded("PublisherQuotaExceeded"),
		CannotContactStore("CannotContactStore"),
		CannotLoadArticle("CannotLoadArticle");

		private String _reason;

		ClientEventUnderlyingReason(String reason) {
			_reason = reason;
		}

		@Override
		public String toString() {
			return _reason;
		}
	}

	/**
	 * Optional extra details; getPropertiesMap puts every field in the map, including nulls, which
	 * getKeyValuePairsString then skips.
	 */
	public static class ClientEventPayload {
		public String httpStatusCode;
		public String httpStatusString;
		public String message;
		public String requestUrl;
		public String entitlementTicket;

		public Map<String, String> getPropertiesMap() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("httpStatusCode", httpStatusCode);
			map.put("httpStatusString", httpStatusString);
			map.put("message", message);
			map.put("requestUrl", requestUrl);
			map.put("entitlementTicket", entitlementTicket);

			return map;
		}
	}
}
