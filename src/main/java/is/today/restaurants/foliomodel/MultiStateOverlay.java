/*
 * Model of a bindable overlay that switches among named states. Each state owns its own portrait
 * and landscape child overlay lists and holds a back-reference to its container. States are kept
 * by id in an insertion-ordered map. The constructor sets swipe behavior to NONE, turns off
 * hidden-until-triggered and circular view, and sets the transition duration to 500.
 */
package is.today.restaurants.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay {
	public static class State {
		public final String id;
		public final MultiStateOverlay parent;
		public final List<Overlay> portraitChildren;
		public final List<Overlay> landscapeChildren;

		/**
		 * Both child lists start empty; the identifier and container are stored as given, without
		 * checks.
		 */
		public State(final String identifier, final MultiStateOverlay container) {
			id = identifier;
			parent = container;
			portraitChildren = new ArrayList<Overlay>();
			landscapeChildren = new ArrayList<Overlay>();
		}

		@Override
		public String toString() {
			return id;
		}
	}

	public enum SwipeBehavior {
		NONE, VERTICAL, VERTICAL_REVERSE, HORIZONTAL, HORIZONTAL_REVERSE;
	}

	/**
	 * LinkedHashMap keeps the states in the order they were put, so iteration follows insertion
	 * order.
	 */
	public final Map<String, State> states;
	public boolean hiddenUntilTriggered;
	public SwipeBehavior swipeBehavior;
	/**
	 * The constructor does not set this, so it stays null until assigned.
	 */
	public State defaultState;
	public boolean circularViewEnabled;
	public int stateTransitionDuration;

	public MultiStateOverlay(final String id) {
		super(id);

		this.states = new LinkedHashMap<String, State>();
		this.swipeBehavior = SwipeBehavior.NONE;
		this.hiddenUntilTriggered = false;
		this.circularViewEnabled = false;
		this.stateTransitionDuration = 500;
	}
}
