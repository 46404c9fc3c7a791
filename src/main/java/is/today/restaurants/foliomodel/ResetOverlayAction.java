/*
 * Overlay action with no fields of its own; only target and loopCount apply.
 */
package is.today.restaurants.foliomodel;

public final class ResetOverlayAction extends OverlayAction {
}
