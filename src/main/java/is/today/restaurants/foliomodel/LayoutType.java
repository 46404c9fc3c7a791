/*
 * Layout orientation values with lowercase string tokens. fromString throws
 * IllegalArgumentException on null or unknown input.
 */
package is.today.restaurants.foliomodel;

public enum LayoutType {
	VERTICAL("vertical"), HORIZONTAL("horizontal");

	private String _name;

	LayoutType(final String name) {
		_name =  name;
	}

	@Override
	public String toString() {
		return _name;
	}

	public static LayoutType fromString(final String value) {
		if (value != null) {
			for (LayoutType lay : LayoutType.values()) {
				// Matching ignores case, so "Vertical" or "VERTICAL" both map to VERTICAL.
				if (value.equalsIgnoreCase(lay.toString())) {
					return lay;
				}
			}
		}

		throw new IllegalArgumentException("Unknown layout");
	}
}
