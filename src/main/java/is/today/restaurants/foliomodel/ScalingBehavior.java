/*
 * Scaling modes with lowercase tokens. fromString accepts any CharSequence and throws
 * IllegalArgumentException on null or unknown text.
 */
package is.today.restaurants.foliomodel;

/**
 * Determines how an asset is scaled within an image overlay.
 */
public enum ScalingBehavior {
	ISOMORPHIC("isomorphic"),
	ANISOMORPHIC("anisomorphic"), 
	NONE("none");

	private String _name;

	ScalingBehavior(final String name) {
		_name =  name;
	}

	@Override
	public String toString() {
		return _name;
	}

	public static ScalingBehavior fromString(final CharSequence value) {
		if (value != null) {
			for (ScalingBehavior evt : ScalingBehavior.values()) {
				// contentEquals compares without first converting the argument to a String, and
				// the match is case-sensitive, so "None" does not map to NONE.
				if (evt.toString().contentEquals(value)) {
					return evt;
				}
			}
		}

		throw new IllegalArgumentException("Unknown scaling behavior");
	}
}
