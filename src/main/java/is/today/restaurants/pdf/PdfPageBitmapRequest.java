package is.today.restaurants.pdf;

import android.graphics.Rect;

import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.HorizontalJustification;
import is.today.restaurants.foliomodel.ScalingBehavior;
import is.today.restaurants.foliomodel.VerticalJustification;

/**
 * Container class for the parameters of a PDF page bitmap request.
 * @see PdfPageBitmapResponse
 */
public class PdfPageBitmapRequest {

    public String                 filePath                = null;
    /**
     * A value of -1 marks the page as not yet set.
     */
    public int                    pageNum                 = -1;

    /**
     * Both zoom levels default to 1.0, which means no scaling.
     */
    public double                 zoomLevel                   = 1.0;

    /**
     *  Zoom level used as the basis for the requested portion of the page.
     *  @see #zoomLevel
     */
    public double                 anchorZoomLevel             = 1.0;

    public Rect                   srcRect                   = null;

    public Dimension              declaredSize                = null;

    public Dimension              windowSize                  = null;

    public Rect                   viewportRect              = null;

    public boolean                isOverlay                   = false;
    public ScalingBehavior        scalingBehavior             = null;

    /**
     * Unless these are set, the content is justified to the top left.
     */
    public HorizontalJustification  horizontalJustification   = HorizontalJustification.LEFT;
    public VerticalJustification    verticalJustification     = VerticalJustification.TOP;

}
