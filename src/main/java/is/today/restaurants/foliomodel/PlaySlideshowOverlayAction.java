/*
 * Slideshow action settings: the delay defaults to 2000 ms and the transition duration to 0, and
 * the stop, reverse and toggle flags start off.
 */
package is.today.restaurants.foliomodel;

public final class PlaySlideshowOverlayAction extends OverlayAction {
	public boolean stopAtEnd = false;
	public int delayInMs = 2000;
	public boolean reverseDirection = false;
	public boolean toggle = false;
	public int stateTransitionDurationInMs = 0;
}
