package is.today.restaurants.foliomodel;

/**
 * Represents setting a property, identified by its name, on the target overlay.
 */
public final class SetPropertyOverlayAction extends OverlayAction {
    /**
     * The name of the target property.
     */
	public String propertyName;

    /**
     * The new value of the target property.
     */
	public String propertyValue;
}
