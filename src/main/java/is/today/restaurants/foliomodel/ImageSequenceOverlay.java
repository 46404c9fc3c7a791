package is.today.restaurants.foliomodel;

import java.util.List;

/**
 * Both asset lists stay null until assigned.
 */
public class ImageSequenceOverlay extends Overlay {
	public List<Asset> portraitAssets;

	public List<Asset> landscapeAssets;
	
	/**
	 * Determines whether the image sequence can be circular rotated or not.
	 * The default value is <c>true</c>.
	 */
	public boolean circularViewEnabled = true;

	/**
	 * Determines whether the image sequence can be explicitly swiped or not.
	 * The default value is <c>true</c>.
	 */
	public boolean swipeEnabled = true;

	/**
	 * Determines whether the image sequence can be explicitly tapped on or not.
	 * The default value is <c>true</c>.
	 */
	public boolean tapEnabled = true;
	
	/**
	 * The number of frames displayed in a second.
	 */
	public float framesPerSecond = 16;
	
	/**
	 * The AutoStart flag indicates whether the image sequence should start automatically when loaded.
	 */
	public boolean autoStart = false;

	/**
	 * The autoStartDelay specifies the amount of time in milliseconds to wait intially
	 * before auto start is performed.
	 * The default value is 0.
	 */
	public int autoStartDelay = 0;
	
	/**
	 * The number of times to repeat the animation.
	 * The default value is 0.
	 */
	public int loopCount = 0;
	
	/**
	 * When set to <c>true</c>, the image sequence animation will stop at the
	 * last frame. 
	 * The default value of this property is <c>false</c>.
	 */
	public boolean autoPlayStopAtLast = false;
	
	/**
	 * When set to true, images will be played from last to first.
	 * Default value is false.
	 */
	public boolean reverseImageOrder = false;
	
	/**
	 * The numeric fields are the only per-instance settings here; loopCount differs from
	 * BaseOverlayAction, whose default is 1.
	 */
	public ImageSequenceOverlay(final String id) {
		super(id);
	}
}
