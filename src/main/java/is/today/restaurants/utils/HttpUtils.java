package is.today.restaurants.utils;

import com.google.common.base.Strings;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.net.HttpUrlConnectionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@Singleton
public class HttpUtils {
	@Inject HttpUrlConnectionFactory _httpFactory;
	
	@Inject
	public HttpUtils() { }
	
	/**
	 * Success is 200 to 299. Error covers 4xx and 5xx only, so 3xx is neither.
	 */
	public static boolean isHttpSuccessful(int status) { return status >= 200 && status < 300; }
	public static boolean isHttpError(int status) { return status >= 400 && status < 600; }
	public static boolean canSupportRange(int status) { return status == 206; } // http status: partial content

	public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams, long offset) {
		// useRange is true here, so a Range header is sent even at offset 0 ("bytes=0-").
		return this.createConnection(url, queryParams, null, null, null, "GET", offset, true);
	}
	
	public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams) {
		// The query parameters are passed as form parameters of a GET. The next overload therefore
		// moves them back into the query string.
		return this.createConnection(url, null, queryParams, "GET");
	}
	public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams, List<NameValuePair> formParams, List<Header> headers, String method) {
		return this.createConnection(url, queryParams, formParams, headers, method, 0);
	}
	public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams, List<NameValuePair> formParams, String method) {
		return this.createConnection(url, queryParams, formParams, method, 0);
	}

	public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams, List<NameValuePair> formParams, String method, long offset) {
		return this.createConnection(url, queryParams, formParams, null, method, offset);
	}

	/**
	 * Creates a HttpURLConnection. All form parameters and request parameters should be UTF-8 safe. For POST requests the form
	 * parameters are passed in as the body; otherwise they are appended to the query parameters.
	 * @param url The url to make the connection to
	 * @param queryParams UTF-8 safe query parameters to be concatenated to the url in the form of: ?key1=value1&key2=value2, ...
	 * @param formParams UTF-8 safe form parameters. To ignore this input, just pass in null.
	 * @param extraHeaders (optional) an array of header pairs to add to the connection
	 * @param method the method of connection e.g. POST, GET
	 * @return A HttpURLConnection
	 */
	public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams, List<NameValuePair> formParams, List<Header> extraHeaders, String method, long offset) {
		HttpURLConnection conn;
		// POST, or no form params: form params are encoded as the body. Otherwise they are
		// prepended to the query parameters, and the body is empty.
		if(method.equals("POST") || formParams == null || formParams.isEmpty()) {
			conn = this.createConnection(url, queryParams,  this.encodeUrlParameters(formParams), extraHeaders, method, offset);
		} else {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.addAll(formParams);
			if(queryParams != null) {
				params.addAll(queryParams);
			}
			conn = this.createConnection(url, params, "", extraHeaders, method, offset);
		}		
		return conn;
	}
	
	/**
	 * Creates a HttpURLConnection. All form parameters and request parameters should be UTF-8 safe.
	 * @param url The url to make the connection to
	 * @param queryParams UTF-8 safe query parameters to be concatenated to the url in the form of: ?key1=value1&key2=value2, ...
	 * @param body The body of the post request in the case that this is a POST request
	 * @param method the method of connection e.g. POST, GET
	 * @param extraHeaders (optional) an array of header pairs to add to the connection
	 * @return
	 */
	public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams, String body, List<Header> extraHeaders, String method, long offset) {
		return createConnection(url, queryParams, body, extraHeaders, "application/x-www-form-urlencoded", method, offset);
	}


	/**
	 * Creates a HttpURLConnection.
	 * @param url The url to make the connection to
	 * @param queryParams UTF-8 safe query parameters to be concatenated to the url in the form of: ?key1=value1&key2=value2, ...
	 * @param body The body of the post/put request
	 * @param extraHeaders (optional) an array of header pairs to add to the connection
	 * @param contentType (optional) default is application/x-www-form-urlencoded
	 * @param method the method of connection e.g. POST, GET
	 * @return
	 */
	public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams, String body, List<Header> extraHeaders, String contentType, String method, long offset) {
		return createConnection(url, queryParams, body, extraHeaders, contentType, method, offset, false);
	}
	
	
	private HttpURLConnection createConnection(String url, List<NameValuePair> queryParams, String body, List<Header> extraHeaders, String contentType, String method, long offset, boolean useRange) {
		DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", url);
		
		String encodedParams = this.encodeUrlParameters(queryParams);
		// For example, [a=1, b=x y] gives "?a=1&b=x+y". No parameters adds nothing, not a bare
		// "?".
		encodedParams = (encodedParams == null || encodedParams.isEmpty()) ? "" : "?" + encodedParams;
		url += encodedParams;
		HttpURLConnection conn = _httpFactory.createConnection(url);

		if(conn != null) {
			OutputStream os = null;
			try {
				// Connect timeout is 10 s, read timeout 60 s.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(60000);
				conn.setRequestMethod(method);
				if (offset > 0 || useRange) {
					// An open-ended range resumes from offset. For example, offset 1024 gives
					// "bytes=1024-".
					conn.addRequestProperty("Range", "bytes=" + offset + "-");
				}
				
				if (extraHeaders != null) {
					for (Header h: extraHeaders) {
						conn.addRequestProperty(h.getName(), h.getValue());
					}
				}
				
				// An empty or null body sends no output stream. A null or empty contentType falls
				// back to form encoding.
				if (!Strings.isNullOrEmpty(body)) {
					if (Strings.isNullOrEmpty(contentType)) {
						contentType = "application/x-www-form-urlencoded";
					}
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", contentType);
					conn.setRequestProperty("Content-Length", "" + Integer.toString(body.getBytes().length));
					os = conn.getOutputStream();
	                os.write(body.getBytes());
	                os.flush();
	                os.close();
				}
			} catch (IOException ex) {
				DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
				if(os != null) {
					try {
						os.close();
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
					}
				}
			} 
		}
		// May return null when the factory returns null. After an IOException, the partly set-up
		// connection is still returned.
		return conn;
	}
	
	/**
	 * 
	 * @param params A list of NameValuePairs to encode into a url string. All parameters encoded in UTF-8.
	 * @return
	 */
	public String encodeUrlParameters(List<NameValuePair> params) {
		// Null params give an empty string rather than null.
		return params != null ? URLEncodedUtils.format(params, "utf-8") : "";
	}

}
