/*
 * Horizontal alignment values, each mapped to a lowercase token that toString returns and
 * fromString parses back.
 */
package is.today.restaurants.foliomodel;

public enum HorizontalJustification {
	LEFT("left"), 
	RIGHT("right"), 
	CENTER("center");

	private String _name;

	HorizontalJustification(final String name) {
		_name =  name;
	}

	@Override
	public String toString() {
		return _name;
	}

	public static HorizontalJustification fromString(final CharSequence value) {
		if (value != null) {
			for (HorizontalJustification evt : HorizontalJustification.values()) {
				// contentEquals compares case-sensitively against any CharSequence, so "Left",
				// null or unknown text ends in IllegalArgumentException.
				if (evt.toString().contentEquals(value)) {
					return evt;
				}
			}
		}

		throw new IllegalArgumentException("Unknown justification value");
	}
}
