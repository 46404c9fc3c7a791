/*
 * Base action type that adds a target string to the inherited loopCount.
 */
package is.today.restaurants.foliomodel;

public abstract class OverlayAction extends BaseOverlayAction {
	public String target;
}
