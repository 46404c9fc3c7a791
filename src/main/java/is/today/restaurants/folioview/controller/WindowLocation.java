/*
 * Names nine positions of a viewing window around the in-view content. Each position carries a
 * lifecycle state, a signed distance from in-view, and an order among positions at that distance.
 * Distance is positive for right and down and negative for left and up; its size is 1 for near and
 * 2 for far. Sub-priority orders right 0, down 1, left 2, up 3. The state can change, and enum
 * constants are single instances, so every user sees the same state until reset restores the
 * initial one.
 */
package is.today.restaurants.folioview.controller;

import is.today.restaurants.content.delegates.IContentLifecycle.LifecycleState;

public enum WindowLocation {

	/**
	 * Every constant here passes true for enabled.
	 */
	IN_VIEW(LifecycleState.IN_VIEW, 0, 0, true),
	NEAR_RIGHT(LifecycleState.NEAR, 1, 0, true),
	NEAR_DOWN(LifecycleState.NEAR, 1, 1, true),
	NEAR_LEFT(LifecycleState.NEAR, -1, 2, true),
	NEAR_UP(LifecycleState.NEAR, -1, 3, true),
	FAR_RIGHT(LifecycleState.FAR, 2, 0, true),
	FAR_DOWN(LifecycleState.FAR, 2, 1, true),
	FAR_LEFT(LifecycleState.FAR, -2, 2, true),
	FAR_UP(LifecycleState.FAR, -2, 3, true);
	
	private LifecycleState _state;
	private final LifecycleState _initialState;
	private final int _distanceFromCenter;
	private final int _subPriorityWithinWindow;
	private final boolean _enabled;

	private WindowLocation (LifecycleState initialState, int distanceFromCenter,
			int subPriorityWithinWindow, boolean enabled) {
		_initialState = initialState;
		_state = initialState;
		_distanceFromCenter = distanceFromCenter;
		_subPriorityWithinWindow = subPriorityWithinWindow;
		_enabled = enabled;
	}
	
	public LifecycleState getLifecycleState() {
		return _state;
	}
	
	public void setLifecycleState(LifecycleState state) {
		_state = state;
	}
	
	/**
	 * For example, FAR_LEFT returns -2, which places it two positions before in-view on its axis.
	 */
	public int getDistanceFromInView() {
		return _distanceFromCenter;
	}
	
	/** Order of this location among locations at the same distance */
	public int getSubPriorityWithinWindow() {
		return _subPriorityWithinWindow;
	}
	
	public boolean isEnabled() {
		return _enabled;
	}

	/**
	 * Resets this location to its initial lifecycle state
	 */
	public void reset() {
		_state = _initialState;
	}
	
}
