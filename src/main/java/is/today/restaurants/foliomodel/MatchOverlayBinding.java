package is.today.restaurants.foliomodel;

/**
 * A plain holder; every field stays null until assigned, so readers must allow for unset fields.
 */
public class MatchOverlayBinding implements IOverlayBinding {
	public String target; // ID of the target overlay.
	public String attributeToMatch; // The attribute to match.
	public String valueToMatch; // The value of the attribute that should be matched to enable the binding.
	public String attributeToSet; // The attribute to set if there is a successful match.
	public String valueToSetIfMatch; // The value to set if there is a successful match.
	public String valueToSetIfNoMatch; // The value to set if there is not a successful match.
}
