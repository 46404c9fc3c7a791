package is.today.restaurants.content.overlays.binding;

import is.today.restaurants.content.overlays.IOverlayView;
import is.today.restaurants.foliomodel.MatchOverlayBinding;
import is.today.restaurants.foliomodel.OnEventOverlayBinding;
import is.today.restaurants.signal.Signal;

/**
 * Overlays may implement the IBindableOverlayView interface in order to be notified of relevant state
 * changes.
 *
 */
public interface IBindableOverlayView extends IOverlayView {
	
	/**
	 * Payload of the property change signal: the view that changed, the property name and its new
	 * value as a string.
	 */
	static final class PropertyChange {
		public IBindableOverlayView view;
		public String name;
		public String value;
	}
	
	/**
	 * Payload of the event signal: the view and the binding event type it raised.
	 */
	static final class Event {
		public IBindableOverlayView view;
		public OnEventOverlayBinding.Type type;
	}
	
	/**
	 * Signal fired in the case when the view's state changes in response to an action (could be 
	 * by an overlay action or by user interaction).
	 */
	public Signal<PropertyChange> getPropertyChangeSignal();
	
	/**
	 * Signals for events related to the actual view state. 
	 */
	public Signal<Event> getEventSignal();
	
	/**
	 * Receives a match binding and reveal status, and performs an internal matching.
	 * @param revealState turns 'true' when the overlay has been revealed
	 */
	public void handleMatch(MatchOverlayBinding match, boolean revealState);

    /**
     * Notifies the view that its binding service is now available, and it should register its children
     * for bindings using the given binding service.
     */
    public void registerChildrenForBinding(OverlayBindingActionService service);
    /**
     * Counterpart to registerChildrenForBinding, taking the same binding service type.
     */
    public void unregisterChildrenForBinding(OverlayBindingActionService service);

}
