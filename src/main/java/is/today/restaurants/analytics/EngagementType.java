package is.today.restaurants.analytics;

/**
 * Engagement type applies only to an <strong>Overlay Start</strong>.
 *
 * If the Overlay starts with a valid <strong>user interaction</strong>,
 * it should be marked with <strong>USER_INITIATED</strong>,
 * otherwise it should be marked with <strong>AUTO_STARTED</strong>.
 */
public enum EngagementType {
    /**
     * toString gives the reported label: AUTO_STARTED reports "auto-start", not its constant name.
     */
    USER_INITIATED("user initiated"),
    AUTO_STARTED("auto-start");

    private String _name;

    private EngagementType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
