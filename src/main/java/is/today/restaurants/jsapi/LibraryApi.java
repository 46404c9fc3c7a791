/*
 * A singleton service that exposes the library's folios to the page. On first activation it
 * creates its signal handlers, subscribes to the model's add and remove signals and to each
 * existing folio's signals, and returns a snapshot listing every folio under folioMap. Later
 * additions and removals are pushed as add or remove arrays under libraryService.folioMap. Changes
 * to one folio are pushed under a path that carries that folio's id.
 */
package is.today.restaurants.jsapi;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.model.LibraryModel;
import is.today.restaurants.model.Folio;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.collection.SignalingMap;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class LibraryApi
	extends FolioApiService
{
	private Signal.Handler<List<Folio>> _folioRemovedHandler = null;
	private Signal.Handler<List<Folio>> _folioAddedHandler = null;
	
	private LibraryModel _libraryModel = null;
	
	@Inject
	LibraryApi( LibraryModel libraryModel )
	{
		_libraryModel = libraryModel;
	}
	
	@Override
	public String getName()
	{
		return "libraryService";
	}
	
	@Override
	public JSONObject onActivate()
	{
		// init must run first because it creates the handlers subscribed below.
		init();
		
		SignalingMap<String, Folio> folioMap = _libraryModel.getFolios();
		
		// With no folio map, nothing is subscribed and the snapshot's folioMap is an empty array.
		if( folioMap != null )
		{
			folioMap.getAddSignal().add( _folioAddedHandler );
			folioMap.getRemoveSignal().add( _folioRemovedHandler );
			
			for( Folio folio : folioMap.values() )
				addFolioSignals( folio );
		}
		
		return super.onActivate();
	}
	
	@Override
	protected JSONObject getInitJson()
	{
		try
		{
			JSONObject fullLibrary = new JSONObject();
			// The snapshot carries its own path, because initializeServices sends it without
			// adding one.
			fullLibrary.put( "path", getName() );
			
			JSONObject update = new JSONObject();
			
			JSONArray folioMap = new JSONArray();
			SignalingMap<String, Folio> libraryFolios = _libraryModel.getFolios();
			// The snapshot iterates over the result of clone() rather than the live model map.
			Map<String, Folio> folios = libraryFolios != null ? libraryFolios.clone() : null;
			
			if( folios != null )
			{
				for( Folio folio : folios.values() )
					folioMap.put( getFolioJson( folio ) );
			}
			
			update.put( "folioMap", folioMap );
			
			fullLibrary.put( "update", update );
			
			return fullLibrary;
		}
		catch( JSONException e )
		{
			DpsLog.e( DpsLogCategory.JS_BRIDGE, e );
		}
		
		return null;
	}
	
	@Override
	protected void init()
	{
		super.init();
		
		_folioAddedHandler = new Signal.Handler<List<Folio>>()
		{
			@Override
			public void onDispatch( List<Folio> folios )
			{
				onFolioAdded( folios );
			}
		};
		
		_folioRemovedHandler = new Signal.Handler<List<Folio>>()
		{
			@Override
			public void onDispatch( List<Folio> folios )
			{
				onFolioRemoved( folios );
			}
		};
	}
	
	@Override
	protected void sendFolioUpdate( JSONObject message, Folio folio )
		throws JSONException
	{
		JSONObject update = new JSONObject();
		update.put( "update", message );
		
		// The message is wrapped as {"update": message}; for a folio with id abc, sendUpdate turns
		// this path into libraryService.folioMap['abc'].
		sendUpdate( update, "folioMap['" + folio.getId() + "']" );
	}
	
	private void sendFolioMapUpdate( JSONObject message )
		throws JSONException
	{
		sendUpdate( message, "folioMap" );
	}
	
	private void onFolioAdded( List<Folio> folios )
	{
		try
		{
			JSONObject update = new JSONObject();
			JSONArray add = new JSONArray();
			
			for( Folio folio : folios )
			{
				// Each new folio is subscribed as it is listed, so its later changes are also
				// reported.
				addFolioSignals( folio );
				add.put( getFolioJson( folio ) );
			}
			
			update.put( "add", add );
			sendFolioMapUpdate( update );
		}
		catch( JSONException e )
		{
			DpsLog.e( DpsLogCategory.JS_BRIDGE, e );
		}
	}
	
	private void onFolioRemoved( List<Folio> folios )
	{
		try
		{
			JSONObject update = new JSONObject();
			JSONArray remove = new JSONArray();
			
			for( Folio folio : folios )
			{
				removeFolioSignals( folio );
				// Removals send only the folio ids, not full folio JSON.
				remove.put( folio.getId() );
			}
			
			update.put( "remove", remove );
			sendFolioMapUpdate( update );
		}
		catch( JSONException e )
		{
			DpsLog.e( DpsLogCategory.JS_BRIDGE, e );
		}
	}
}
