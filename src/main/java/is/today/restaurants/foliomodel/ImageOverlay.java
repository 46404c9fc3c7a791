package is.today.restaurants.foliomodel;

import android.graphics.Color;

/**
 * Both assets and both PDF thumbnails stay null until assigned.
 */
public class ImageOverlay extends Overlay {
	public Asset portraitAsset;
	public Asset landscapeAsset;
	
	/**
	 * The color used for the background bounds of this overlay. The color includes the <i>alpha</i> value.
	 * The default value of 0 is fully transparent.
	 */
	public int backgroundColor = 0;

	/**
	 * By default the asset is not scaled and is centred on both axes.
	 */
	public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;

	public VerticalJustification verticalJustification = VerticalJustification.CENTER;

	public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;

	/**
	 * The PDF thumbnail for the portrait orientation.
	 */
	public Asset portraitPdfThumbnail;

	/**
	 * The PDF thumbnail for the landscape orientation.
	 */
	public Asset landscapePdfThumbnail;

	/**
	 * The background color of this PDF document. 
	 * Default: Color.White.
	 */
	public int pdfBackgroundColor = Color.WHITE;

	public ImageOverlay(final String id) {
		super(id);
	}
}
