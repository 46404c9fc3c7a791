/*
 * Overlay action with a direction flag fixed at construction and a stopAtEnd flag that defaults to
 * false.
 */
package is.today.restaurants.foliomodel;

public final class NextStateOverlayAction extends OverlayAction {
	public boolean isForwardDirection;
	public boolean stopAtEnd = false;

	public NextStateOverlayAction(final boolean isForward) {
		isForwardDirection = isForward;
	}
}
