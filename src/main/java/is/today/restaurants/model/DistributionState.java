/*
 * Distribution states with lowercase names; toString returns the name, and fromString matches it
 * ignoring case (e.g. "Test" gives TEST), throwing IllegalArgumentException for null or unknown
 * input.
 */
package is.today.restaurants.model;

public enum DistributionState {
	
	DISABLED("disabled"),
	TEST("test"),
	PRODUCTION("production");
	
	private String _name;
	
	DistributionState(String name) {
		_name = name;
	}

	public String toString() {
		return _name;
	}

    public static DistributionState fromString(String string) {
        if (string != null) {
            for (DistributionState b : DistributionState.values()) {
                if (string.equalsIgnoreCase(b.toString())) {
                    return b;
                }
            }
        }
        throw new IllegalArgumentException("Unknown state");
    }
}
