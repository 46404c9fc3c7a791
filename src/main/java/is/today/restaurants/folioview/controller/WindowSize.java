package is.today.restaurants.folioview.controller;

/**
 * Tracks which window locations are enabled, together with
 * a center location used when slicing the window along an axis.
 */
public class WindowSize {

	/**
	 * Null until set; the side-copy methods also reset it to null when no location on that side is
	 * enabled.
	 */
	private WindowLocation _centerLocation;
	
	// enabled flag for each possible window location, indexed by ordinal
	private final boolean _locations[] = new boolean[WindowLocation.values().length];
	
	/**
	 * Starts with every location disabled and no center location.
	 */
	public WindowSize() {
		setLocationsToDisabled();
	}
	
	/**
	 * Sets the center location. Center location defines which
	 * location to use as the first threshold for in-limits for
	 * a given axis.
	 */
	public void setCenterLocation(WindowLocation windowLocation) {
		_centerLocation = windowLocation;
	}
	
	public WindowLocation getCenterLocation() {
		return _centerLocation;
	}
	
	public void setLocationsToDisabled() {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = false;
		}
	}
	
	public void setLocationsToInitialValues() {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = location.isEnabled();
		}
	}
	
	/**
	 * @return true if this location contains at least one enabled window location
	 */
	public boolean containsEnabledWindowLocation() {
		boolean ret = false;
		for (boolean location : _locations) {
			if (location) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * @return true if this location contains at least one enabled window location
	 * consumed by the RIGHT half of a position axis
	 */
	public boolean containsEnabledRightSideWindowLocation() {
		return _locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()];
	}
	
	/**
	 * @return true if this location contains at least one enabled window location
	 * consumed by the LEFT half of a position axis
	 */
	public boolean containsEnabledLeftSideWindowLocation() {
		return _locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()];
	}

	/**
	 * Copies enabled location settings from the given WindowSize object to this one.
	 * This does not copy the center location.
	 */
	public void copyEnabledWindowLocations(WindowSize otherLocation) {
		for (WindowLocation location : WindowLocation.values()) {
			_locations[location.ordinal()] = otherLocation.get(location);
		}
	}

	/**
	 * Copies only the right side of the enabled location settings from
	 * the given WindowSize. The center location becomes the first enabled
	 * right side location, or null if there is none.
	 */
	public void copyEnabledRightWindowLocations(WindowSize otherLocation) {
		// Cleared first so the loop takes the first enabled right location in declaration order;
		// NEAR_RIGHT is declared before FAR_RIGHT, so it wins when both are enabled.
		_centerLocation = null;
		for (WindowLocation location : WindowLocation.values()) {
			switch(location) {
				case NEAR_LEFT:
				case FAR_LEFT:
				case IN_VIEW:
				case NEAR_UP:
				case NEAR_DOWN:
				case FAR_UP:
				case FAR_DOWN:
					_locations[location.ordinal()] = false;
					break;
				default:
					boolean enabled = otherLocation.get(location);
					if (enabled && _centerLocation == null) {
						_centerLocation = location;
					}
					_locations[location.ordinal()] = enabled;
					break;
			}
		}
	}
	
	/**
	 * Copies only the left side of the enabled location settings from
	 * the given WindowSize. The center location becomes the first enabled
	 * left side location, or null if there is none.
	 */
	public void copyEnabledLeftWindowLocations(WindowSize otherLocation) {
		// As on the right side, NEAR_LEFT is declared before FAR_LEFT, so it becomes the center
		// when both are enabled; with neither enabled the center stays null.
		_centerLocation = null;
		for (WindowLocation location : WindowLocation.values()) {
			switch(location) {
				case NEAR_RIGHT:
				case FAR_RIGHT:
				case IN_VIEW:
				case NEAR_UP:
				case NEAR_DOWN:
				case FAR_UP:
				case FAR_DOWN:
					_locations[location.ordinal()] = false;
					break;
				default:
					boolean enabled = otherLocation.get(location);
					if (enabled && _centerLocation == null) {
						_centerLocation = location;
					}
					_locations[location.ordinal()] = enabled;
					break;
			}
		}
	}

	/**
	 * Restricts the locations to the vertical slice through the center location.
	 * For a left or right center only the center location is kept; for IN_VIEW
	 * the whole vertical column is enabled. The center location is assumed to
	 * currently be set.
	 */
	public void consumeVerticalSlice() {
		// A null center makes this switch throw NullPointerException; an up or down center reaches
		// the IllegalStateException below.
		switch(_centerLocation) {
			case NEAR_RIGHT:
			case FAR_RIGHT:
			case NEAR_LEFT:
			case FAR_LEFT:
				// For a side center only the center itself can survive; every other flag, enabled
				// or not, is cleared.
				int center = _centerLocation.ordinal();
				for (int i = 0; i < _locations.length; i++) {
					if (i != center) {
						_locations[i] = false;
					}
				}
				break;
			case IN_VIEW:
				// Every vertical location is enabled here regardless of its previous flag.
				for (int i = 0; i < _locations.length; i++) {
					WindowLocation loc = WindowLocation.values()[i];
					switch(loc) {
						case IN_VIEW:
						case NEAR_UP:
						case NEAR_DOWN:
						case FAR_UP:
						case FAR_DOWN:
							_locations[i] = true;
							break;
						default:
							_locations[i] = false;
					}
				}
				break;
			default:
				throw new IllegalStateException("Unsupported location for vertical slice "
						+ _centerLocation);
		}
	}

	/**
	 * Keeps only the locations of the vertical slice that lie within the given
	 * bounds and writes the resulting range into limits, or -1 for both limits
	 * if a side center location is not enabled.
	 */
	public void unconsumeAroundVerticalSlice(int[] limits, int center, int topBound, int bottomBound) {
		switch(_centerLocation) {
			case NEAR_RIGHT:
			case FAR_RIGHT:
			case NEAR_LEFT:
			case FAR_LEFT:
				// Named apart from the parameter center, which is a position on the axis, not an
				// ordinal.
				int center2 = _centerLocation.ordinal();
				for (int i = 0; i < _locations.length; i++) {
					// only set true for locations already discovered as valid
					if (i == center2) {
						if (_locations[i]) {
							limits[0] = center;
							limits[1] = center;
						} else {
							limits[0] = -1;
							limits[1] = -1;
						}
					} else {
						_locations[i] = false;
					}
				}
				break;
			case IN_VIEW:
				// set to empty range at center location
				limits[0] = center;
				limits[1] = center;
				
				// iterate through all possible locations around center
				// widening the limits as we go
				for (int i = 0; i < _locations.length; i++) {
					if (!_locations[i]) {
						continue;
					}
					WindowLocation loc = WindowLocation.values()[i];
					switch(loc) {
						case IN_VIEW:
						case NEAR_UP:
						case NEAR_DOWN:
						case FAR_UP:
						case FAR_DOWN:
							// Example: center 5, bounds 4..7, all vertical locations enabled:
							// FAR_UP at 3 is dropped, the others at 4 to 7 stay and limits become
							// [4, 7].
							int locationPos = center + loc.getDistanceFromInView();
							// stays enabled only while within bounds
							_locations[i] = _locations[i] && locationPos >= topBound
									&& locationPos <= bottomBound;
	
							// if enabled its limits will be within bounds 
							if (_locations[i]) {
								// Because limits[0] never exceeds limits[1], the else-if never
								// skips a needed update.
								if (locationPos < limits[0]) {
									limits[0] = locationPos;
								} else if (locationPos > limits[1]) {
									limits[1] = locationPos;
								}
							}
							break;
						default:
							_locations[i] = false;
					}
				}
				break;
			default:
				throw new IllegalStateException("Unsupported location for vertical slice "
						+ _centerLocation);
		}
	}
	
	/**
	 * Keeps only the locations of the horizontal slice that lie within the given
	 * bounds and writes the resulting range into limits.
	 */
	public void unconsumeAroundHorizontalSlice(int[] limits, int center, int topBound, int bottomBound) {
		switch(_centerLocation) {
			case NEAR_RIGHT:
			case FAR_RIGHT:
			case NEAR_LEFT:
			case FAR_LEFT:
			case IN_VIEW:
				// set to empty range at center location
				limits[0] = center;
				limits[1] = center;
				
				// iterate through all possible locations around center
				// widening the limits as we go
				for (int i = 0; i < _locations.length; i++) {
					if (!_locations[i]) {
						continue;
					}
					// Example: center location NEAR_RIGHT and center 3 give IN_VIEW position 2,
					// NEAR_RIGHT 3 and FAR_RIGHT 4, so positions are relative to the center
					// location, not to IN_VIEW.
					WindowLocation loc = WindowLocation.values()[i];
					// Up and down locations share distance values with right and left, so only the
					// horizontal ones are read here and the rest are cleared.
					switch(loc) {
						case NEAR_RIGHT:
						case FAR_RIGHT:
						case NEAR_LEFT:
						case FAR_LEFT:
						case IN_VIEW:
							// use offset from current center; diff from left side is negative
							int locationPos = center + loc.getDistanceFromInView()
									- _centerLocation.getDistanceFromInView();
							// stays enabled only while within bounds
							_locations[i] = _locations[i] && locationPos >= topBound
									&& locationPos <= bottomBound;
	
							// if enabled its limits will be within bounds 
							if (_locations[i]) {
								if (locationPos < limits[0]) {
									limits[0] = locationPos;
								} else if (locationPos > limits[1]) {
									limits[1] = locationPos;
								}
							}
							break;
						default:
							_locations[i] = false;
					}
				}
				break;
			default:
				throw new IllegalStateException("Unsupported location for horizontal slice "
						+ _centerLocation);
		}
	}
	
	/**
	 * Removes locations which were included in the given WindowSize from consideration
	 * for this one.
	 */
	public void disableFrom(WindowSize windowSize) {
		// Only enabled flags of the other size are applied; its disabled locations leave this one
		// unchanged.
		for (WindowLocation location : WindowLocation.values()) {
			if (windowSize.get(location)) {
				_locations[location.ordinal()] = false;
			}
		}
	}
	
	/**
	 * Returns whether the given WindowLocation is enabled for this size.
	 */
	public boolean get(WindowLocation location) {
		return _locations[location.ordinal()];
	}
}
