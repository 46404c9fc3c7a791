/*
 * Overlay action with a stopAtEnd flag that defaults to false.
 */
package is.today.restaurants.foliomodel;

public final class StartOverlayAction extends OverlayAction {
	public boolean stopAtEnd = false;	
}
