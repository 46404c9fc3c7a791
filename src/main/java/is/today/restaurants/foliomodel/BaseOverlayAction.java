/*
 * Root of all overlay action types, carrying a loopCount that defaults to 1.
 */
package is.today.restaurants.foliomodel;

public abstract class BaseOverlayAction {
	public int loopCount = 1;
}
