/*
 * Overlay action holding a wait time in milliseconds, zero by default.
 */
package is.today.restaurants.foliomodel;

public final class SleepOverlayAction extends OverlayAction {
	public int timeInMs = 0;
}
