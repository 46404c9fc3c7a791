package is.today.restaurants.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Both assets and initial viewports stay null until assigned.
 */
public class ImagePanOverlay extends Overlay {
	public Asset portraitAsset;
	public Asset landscapeAsset;
	public Rect portraitInitialViewport;
	public Rect landscapeInitialViewport;

	/**
	 * The normalized anchor point used to align the image. 
	 * The default value is <i>(0.5, 0.5)</i>.
	 */
	public PointF anchorPoint = new PointF(0.5f, 0.5f);

	public ImagePanOverlay(final String id) {
		super(id);
	}
}
