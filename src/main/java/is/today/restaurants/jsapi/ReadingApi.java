/*
 * A singleton service that exposes the folio currently being viewed. Its snapshot has the form
 * {"path":"readingService","update":{"currentFolio":...}}. On activation it subscribes to the
 * current folio's signals and to the model's current-folio change signal. When the folio changes,
 * it moves the per-folio subscriptions to the new folio and pushes a full replacement. Changes
 * inside the folio are pushed as {"update": message} under readingService.currentFolio.
 */
package is.today.restaurants.jsapi;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.folioview.model.FolioViewModel;
import is.today.restaurants.model.Folio;
import is.today.restaurants.signal.ChangeSignalMessage;
import is.today.restaurants.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class ReadingApi
	extends FolioApiService
{
	private Signal.Handler<ChangeSignalMessage<Folio>> _currentFolioChanged = null;
	
	private FolioViewModel _folioViewModel;
	
	@Inject
	public ReadingApi( FolioViewModel folioViewModel )
	{
		_folioViewModel = folioViewModel;
	}
	
	@Override
	public String getName()
	{
		return "readingService";
	}
	
	@Override
	protected JSONObject getInitJson()
	{
		try
		{
			return getFolioUpdateJson( getCurrentFolio() );
		}
		catch( JSONException e )
		{
			DpsLog.e( DpsLogCategory.JS_BRIDGE, e );
		}
		
		return null;
	}
	
	@Override
	public JSONObject onActivate()
	{
		init();
		
		// init has already created the change handler; the current folio is subscribed before
		// folio switches are watched.
		addFolioSignals( getCurrentFolio() );
		_folioViewModel.getCurrentFolioChangedSignal().add( _currentFolioChanged );
		
		return super.onActivate();
	}
	
	@Override
	protected void sendFolioUpdate( JSONObject message, Folio folio )
		throws JSONException
	{
		JSONObject update = new JSONObject();
		update.put( "update", message );
		
		sendUpdate( update, "currentFolio" );
	}
	
	@Override
	protected void init()
	{
		super.init();
		
		_currentFolioChanged = new Signal.Handler<ChangeSignalMessage<Folio>>()
		{
			@Override
			public void onDispatch( ChangeSignalMessage<Folio> message )
			{
				onCurrentFolioChanged( message.getOldValue(), message.getNewValue() );
			}
		};
	}
	
	private Folio getCurrentFolio()
	{
		return _folioViewModel.getCurrentFolio();
	}
	
	private void onCurrentFolioChanged( Folio previousFolio, Folio currentFolio )
	{
		// The old folio is always unsubscribed. When the new folio is null, nothing is subscribed
		// and no update is sent.
		removeFolioSignals( previousFolio );
		
		if( currentFolio != null )
		{
			addFolioSignals( currentFolio );
			
			try
			{
				// With no path, sendJsonUpdate overwrites the JSON's own "path" key with the same
				// value, readingService.
				sendUpdate( getFolioUpdateJson( currentFolio ) );
			}
			catch( JSONException e )
			{
				DpsLog.e( DpsLogCategory.JS_BRIDGE, e );
			}
		}
	}
	
	private JSONObject getFolioUpdateJson( Folio folio )
		throws JSONException
	{
		JSONObject reading = new JSONObject();
		reading.put( "path", getName() );
		
		JSONObject update = new JSONObject();
		update.put( "currentFolio", getFolioJson( folio ) );
		reading.put( "update", update );
		
		return reading;
	}
}
