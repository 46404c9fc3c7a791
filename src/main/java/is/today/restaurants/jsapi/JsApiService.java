/*
 * Base for a named service that several mediators can share. activate registers a mediator and
 * returns the JSON snapshot for initialization, running onActivate only on the first activation.
 * processAction sends "add" and "call" actions to hooks that do nothing unless a subclass
 * overrides them. sendUpdate pushes a message to every registered mediator under a path that
 * starts with the service name.
 */
package is.today.restaurants.jsapi;

import com.google.common.base.Strings;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public abstract class JsApiService
{
	protected boolean _active = false;
	/**
	 * A set, so re-registering the same mediator on a later ready event adds no duplicate; the
	 * copy-on-write set also lets sendUpdate iterate while mediators are added.
	 */
	protected Set<JsApiMediator> _mediators = new CopyOnWriteArraySet<JsApiMediator>();

	public abstract String getName();
	
	public JSONObject onActivate()
	{
		return getInitJson();
	}
	
	public JSONObject activate( JsApiMediator mediator )
	{
		_mediators.add( mediator );
		
		if( !_active )
		{
			_active = true;
			return onActivate();
		}
		
		return getInitJson();
	}
	
	public void processAction( JsApiAction action )
	{
		if( action.action.equals( "add" ) )
			add( action );
		else if( action.action.equals( "call" ) )
			call( action );
		else
			DpsLog.w( DpsLogCategory.JS_BRIDGE, "Unknown JS action: %s", action.action );
	}
	
	protected void add( JsApiAction action )
	{
		
	}
	
	protected void call( JsApiAction action )
	{
		
	}
	
	protected void sendUpdate( JSONObject message )
	{
		sendUpdate( message, null );
	}
	
	protected void sendUpdate( JSONObject message, String path )
	{
		// Updates before the first activation are discarded.
		if( _active )
		{
			String thisPath = getName();
			
			// For example, the name libraryService and the path folioMap give
			// libraryService.folioMap; a null or empty path leaves just the name.
			if( !Strings.isNullOrEmpty( path ) )
				thisPath += "." + path;
			
			for( JsApiMediator mediator : _mediators )
				mediator.sendJsonUpdate( message, thisPath );
		}
	}

	protected abstract JSONObject getInitJson();
}
