/*
 * Fetches viewer-role service endpoints over HTTP and records whether any fetch has succeeded.
 * getViewerRoleEndpoints builds a URL from the hostname and an optional account, passes role and
 * optional integrator parameters to HttpUtils.createConnection, and may send If-Modified-Since.
 * When HttpUtils.isHttpSuccessful accepts the code, the body goes to ConfigXmlParser; otherwise an
 * empty response comes back. The singleton keeps one flag, set only after a parse completes.
 */
package is.today.restaurants.configuration;

import com.google.common.base.Strings;

import is.today.restaurants.configuration.exceptions.ConfigParserException;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.utils.HttpUtils;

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

@Singleton
class ConfigService {
	private boolean _hasRetrievedEndpoints = false;
	
	private ConfigXmlParser _configParser;
	private HttpUtils _httpUtils;

	@Inject
	public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils) {
		_configParser = configParser;
		_httpUtils = httpUtils;
	}

	public ViewerRoleResponse getViewerRoleEndpoints(String hostname, String accountId, String integratorId, String dateString) {
		HttpURLConnection urlConnection = null;
		ViewerRoleResponse response = new ViewerRoleResponse();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("role", "viewer"));
		if (!Strings.isNullOrEmpty(integratorId))
			params.add(new BasicNameValuePair("integratorId", integratorId));

		try {
			String urlString = hostname + "/1";

			if (!Strings.isNullOrEmpty(accountId))
				urlString += "/accounts/" + accountId;

			urlConnection = _httpUtils.createConnection(urlString,params);
			
			if (urlConnection != null) {
				urlConnection.setReadTimeout(5000);

				if (!Strings.isNullOrEmpty(dateString))
					urlConnection.setRequestProperty("If-Modified-Since", dateString);

				urlConnection.connect();
				int responseCode = urlConnection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode)) {
					// This header is stored before parsing, so if the parser throws, the response
					// can carry a date while endpoints stays empty.
					response.lastModifiedDate = urlConnection.getHeaderField("Last-Modified");
					response.endpoints = _configParser.parseViewerRoles(urlConnection.getInputStream());
					// The flag is set only after parseViewerRoles returns. A later failed call
					// never resets it to false.
					_hasRetrievedEndpoints = true;
				} else if (HttpURLConnection.HTTP_NOT_MODIFIED == responseCode) {
					DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
		} catch (ConfigParserException cfEx) {
			DpsLog.e(DpsLogCategory.CONFIG, cfEx, "Error while fetching config endpoints.");
		} finally {
			// The connection is released on every path, including after caught exceptions.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return response;
	}

	public boolean hasRetrievedEndpoints() {
		return _hasRetrievedEndpoints;
	}

	/**
	 * Wrapper for a response from the Configuration Service.
	 * @see ConfigService#getViewerRoleEndpoints(String, String, String, String)
	 */
	class ViewerRoleResponse {
		/**
		 * These defaults are what callers see whenever no successful parse replaced them.
		 */
		String lastModifiedDate = null;
		Map<String, String> endpoints = new HashMap<String, String>(0);
	}

}
