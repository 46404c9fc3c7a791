/*
 * Connects a WebView page's script to a set of named services. The page calls out with JSON
 * events: one records where the script-side bridge object lives, a ready event records the API
 * version and id and activates every service, and an actions event hands each action to the
 * service named as its destination. Services send data back through sendJsonUpdate, and the first
 * service snapshots go out through initializeServices. sendToBridge turns each batch into a
 * javascript: URL that calls input on the bridge object, so sending depends on the bridge location
 * and the version that the earlier events set.
 */
package is.today.restaurants.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.utils.Version;
import is.today.restaurants.utils.concurrent.ThreadUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsApiMediator
{
	/**
	 * 1024 * 1024 = 1,048,576 characters, compared against the serialized message length in
	 * sendToBridge.
	 */
	public static int MESSAGE_CHUNK_SIZE = 1024 * 1024;
	
	@Inject ThreadUtils _threadUtils;
	
	/**
	 * A LinkedHashMap keeps registration order, so services are activated and their snapshots
	 * appear in the _initialize array in the order subclasses put them.
	 */
	protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();
	
	private String _bridgeLocation = null;
	private Version _apiVersion = null;
	private String _apiId = null;
	/**
	 * A boxed Boolean, so that null means not yet computed; canSendPartialInput fills it on first
	 * use and keeps it.
	 */
	private Boolean _canSendPartialInput = null;
	
	private WebView _webView = null;
	
	public JsApiMediator( WebView webView )
	{
		_webView = webView;
		// Injection runs inside this constructor, so subclass constructors can read their @Inject
		// fields as soon as super returns; LibraryApiMediator does this.
		MainApplication.getApplication().getApplicationGraph().inject( this );
	}
	
	@JavascriptInterface
	public void out( String json )
	{
		try
		{
			// nextValue accepts either one object or an array of them; any other top-level value,
			// such as a bare string, is ignored without a log.
			Object json_obj = new JSONTokener( json ).nextValue();
			
			if( json_obj instanceof JSONArray )
			{
				JSONArray array = (JSONArray)json_obj;
				int arrayLength = array.length();
				
				for( int i = 0; i < arrayLength; i++ )
				{
					// A non-object element, or a message without event or type, throws and skips
					// the rest of the array; earlier messages are already processed.
					JSONObject message = array.getJSONObject( i );
					processJson( message );
				}
			}
			else if( json_obj instanceof JSONObject )
				processJson( (JSONObject)json_obj );
		}
		catch( JSONException e )
		{
			DpsLog.e( DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", json );
		}
	}
	
	public void sendJsonUpdate( JSONObject message, String path )
	{
		try
		{
			// This changes the caller's object, and the message is sent as a one-element array
			// with method _update.
			message.put( "path", path );
			
			JSONArray array = new JSONArray();
			array.put( message );
			
			sendToBridge( array, "_update" );
		}
		catch( JSONException e )
		{
			// Shouldn't happen
			DpsLog.e( DpsLogCategory.JS_BRIDGE, e );
		}
	}
	
	/**
	 * Subclasses override both event-type hooks with the type names their page sends.
	 */
	protected String getJsApiReadyEventType()
	{
		return "";
	}
	
	protected String getJsApiActionsEventType()
	{
		return "";
	}
	
	private void initializeServices()
	{
		JSONArray array = new JSONArray();
		
		for( JsApiService service : _services.values() )
		{
			JSONObject update = service.activate( this );
			
			// activate returns null when a service's snapshot failed, and that entry is left out.
			if( update != null )
				array.put( update );
		}
		
		sendToBridge( array, "_initialize" );
	}
	
	private void processJson( JSONObject message )
		throws JSONException
	{
		JSONObject event = message.getJSONObject( "event" );
		String type = event.getString( "type" );
		
		if( type.equals( "BridgeInitialized" ) )
			_bridgeLocation = event.getString( "bridgeLocation" );
		else if( type.equals( getJsApiReadyEventType() ) )
		{
			_apiVersion = Version.fromString( event.getString( "version" ) );
			_apiId = event.getString( "id" );
			
			DpsLog.v( DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId );
			
			// Each ready event runs activation again; services that are already active only return
			// their snapshot.
			initializeServices();
		}
		else if( type.equals( getJsApiActionsEventType() ) )
		{
			JSONArray actions = event.getJSONArray("actions");
			
			int actionsLength = actions.length();
			
			for( int i = 0; i < actionsLength; i++ )
			{
				JsApiAction action = new JsApiAction( actions.getJSONObject( i ) );
				
				// Actions for destinations that have no registered service are dropped.
				if( _services.containsKey( action.getDestination() ) )
					_services.get( action.getDestination() ).processAction( action );
			}
		}
	}
	
	private boolean canSendPartialInput()
	{
		if( _canSendPartialInput == null )
			_canSendPartialInput = _apiVersion.compareTo( new Version( 1, 0 ) ) > 0;
		
		return _canSendPartialInput;
	}
	
	private void sendToBridge( JSONArray array, final String method )
	{
		final String messageString = array.toString();
		
		if( canSendPartialInput() && messageString.length() > MESSAGE_CHUNK_SIZE )
		{
			// Partial input is not implemented; large messages are sent whole
		}
		
		// loadUrl is posted to the UI thread because out, and so these sends, can run on another
		// thread. With a bridge location b, the array [{"path":"x"}] and the method _update, the
		// URL is javascript:b.input([{"path":"x"}],'_update').
		_threadUtils.runOnUiThread( new Runnable()
		{
	        @Override
	        public void run()
	        {
	        	_webView.loadUrl( String.format( Locale.US,
					"javascript:%s.input(%s,'%s')",
					_bridgeLocation,
					messageString,
					method
				) );
	        }
		} );
	}
	
	/**
	 * Null until the ready event has been handled.
	 */
	public String getId()
	{
		return _apiId;
	}
}
