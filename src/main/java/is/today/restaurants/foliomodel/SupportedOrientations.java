/*
 * Orientation support levels whose string tokens (never, always, landscape and portrait) differ
 * from the constant names. fromString parses these tokens ignoring case and throws on null or
 * unknown text.
 */
package is.today.restaurants.foliomodel;

public enum SupportedOrientations {
	NONE("never"), 
	BOTH("always"),
	LANDSCAPE_ONLY("landscape"), 
	PORTRAIT_ONLY("portrait");

	private String _name;

	SupportedOrientations(final String name) {
		_name =  name;
	}

	@Override
	public String toString() {
		return _name;
	}

	public static SupportedOrientations fromString(final String value) {
		if (value != null) {
			for (SupportedOrientations ori : SupportedOrientations.values()) {
				if (value.equalsIgnoreCase(ori.toString())) {
					return ori;
				}
			}
		}

		throw new IllegalArgumentException("Unknown orientation");
	}

	/**
	 * Combines two orientation supports into the one both allow.
	 */
	public static SupportedOrientations lowestCommonSupportedOrientation(
			SupportedOrientations a, SupportedOrientations b) {
		// ret starts at NONE, so a null or NONE argument yields NONE. BOTH defers to the other
		// side, equal values keep that value, and LANDSCAPE_ONLY with PORTRAIT_ONLY gives NONE.
		// For example, BOTH with PORTRAIT_ONLY gives PORTRAIT_ONLY.
		SupportedOrientations ret = NONE;
		if (a != null && a != NONE && b != null && b != NONE) {
			if (a == BOTH) {
				ret = b;
			} else if (b == BOTH) {
				ret = a;
			} else if (a != b) {
				ret = NONE;
			} else {
				ret = a;
			}
		}
		return ret;
	}
}
