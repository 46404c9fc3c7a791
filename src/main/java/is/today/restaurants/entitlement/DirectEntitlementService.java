/*
 * Signs a user in against the configured direct-entitlement endpoint and returns the server's
 * reply as a DirectEntitlementResponse. getToken reads the protocol version and endpoint from
 * SettingsService and adds app and device identifiers from DeviceUtils. It opens the request
 * through HttpUtils and hands a successful body to DirectEntitlementParser. Empty credentials, a
 * missing endpoint, no connection or a non-success status are logged rather than thrown, and yield
 * a response with default fields or only the status code set.
 */
package is.today.restaurants.entitlement;

import com.google.common.base.Strings;

import is.today.restaurants.configuration.SettingsService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.signal.SignalFactory;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.HttpUtils;
import is.today.restaurants.utils.UriUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Signs in with user credentials against the direct entitlement endpoint
 * and returns the resulting token.
 *
 */
@Singleton
public class DirectEntitlementService 
{
	private HttpUtils _httpUtils;
	private SettingsService _settingsService;
	private DeviceUtils _deviceUtils;
	private DirectEntitlementParser _xmlParser;

	/**
	 * The SignalFactory argument is accepted but not stored.
	 */
	@Inject
	public DirectEntitlementService(SignalFactory factory,
			HttpUtils httpUtils, SettingsService settingsService,
			DeviceUtils deviceUtils, DirectEntitlementParser xmlParser) {

		_httpUtils = httpUtils;
		_settingsService = settingsService;
		_deviceUtils = deviceUtils;
		_xmlParser = xmlParser;	
	}
	
	/**
	 * Parser failures and I/O errors from connect or reading the status propagate to the caller,
	 * after the finally block has disconnected the connection.
	 */
	public DirectEntitlementResponse getToken(String username, String password) throws Exception
	{	    
		DirectEntitlementResponse entitlementObj = new DirectEntitlementResponse();
		HttpURLConnection connection = null;

		// Both values must be non-empty; otherwise no request is made and a default response is
		// returned.
		if(!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password))
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Version 1 gives a GET with emailAddress and password as query parameters. Version 2
			// gives a POST with the escaped XML credentials as the body. Any other value gives a
			// GET carrying no credentials, only the app and device parameters.
			int version = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
			String payload = null;
			String method= "GET";
			if(version == 1) {
				//v1 sends username as query parameter
				params.add(new BasicNameValuePair("emailAddress", username));
				params.add(new BasicNameValuePair("password", password)); //send password as query parameter
			} else if(version == 2) {
				method = "POST";
				//v2 sends username as POST data in credentials element 
				payload = _xmlParser.createCredentialsPayload(username, password);
			}
											
			// These three parameters are added for every version.
			params.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
			params.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
			params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
			
			try 
			{		
				String endpoint = _settingsService.getString("Endpoints/DirectEntitlement");
				if ( !Strings.isNullOrEmpty(endpoint) )
			    {												 							
			    	//header
			    	List<Header> headerCollection = new ArrayList<Header>();
			    	Header header = new BasicHeader("Accept", "application/xml");		    	
			    	headerCollection.add(header);
		
					//submit request
			    	String hostUrl = UriUtils.combinePathParts(endpoint, "/SignInWithCredentials");		    	
			    	// payload is still null for the GET cases, and the application/xml content
			    	// type matches the version 2 body.
			    	connection = _httpUtils.createConnection(hostUrl, params, payload, headerCollection, "application/xml", method, 0L);
					if(connection != null)
					{
						connection.connect();
					    int responseCode = connection.getResponseCode();
					    // On success the parsed reply replaces the default object, and the parser
					    // closes the input stream.
					    if ( HttpUtils.isHttpSuccessful(responseCode))
						{
					    	InputStream inputStream = connection.getInputStream();				    	
					    	entitlementObj = _xmlParser.parseSignInResponse(inputStream);
						}
					    else
					    {
					    	// For example, a 401 leaves token and errorCode null and
					    	// httpResponseCode set to 401.
					    	entitlementObj.httpResponseCode = responseCode;
					    	
					    	DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", responseCode );
					    }
					}
					else
					{
						DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", endpoint);
					}			    	
				}
				else
				{
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
				}
			} finally {
				// Disconnecting in finally releases the connection even when parsing throws.
				if( connection != null )
				{
					connection.disconnect();
				}			
			}	
		}
		else
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
		}
		
		//should never return null
		if( entitlementObj == null )
		{
			// This keeps the rule that callers always receive a response object, whichever branch
			// ran.
			entitlementObj = new DirectEntitlementResponse();
		}	
		return entitlementObj;  
	}
}
