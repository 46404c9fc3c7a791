/*
 * Overlay action that adds a state string to the inherited target and loopCount.
 */
package is.today.restaurants.foliomodel;

public final class ChangeStateOverlayAction extends OverlayAction {
	public String state;
}
