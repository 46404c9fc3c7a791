package is.today.restaurants.utils;

import android.graphics.Point;
import android.graphics.Rect;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.HorizontalJustification;
import is.today.restaurants.foliomodel.PdfAsset;
import is.today.restaurants.foliomodel.ScalingBehavior;
import is.today.restaurants.foliomodel.VerticalJustification;
import is.today.restaurants.image.BitmapFactory;

/**
 * Stateless geometry helpers for placing and clipping PDF overlays.
 */
public class PdfUtils {

    public static boolean engraveRenderedDuration = false;

    /**
     * Calculate the size that the source Dimension should be scaled to in order to match the given scale
     */
    public static Dimension calScaledSize(Dimension size, double scale) {
        // Math.round rounds halves up: 101 x 0.5 gives 51. A 1024x768 size at 0.5 gives 512x384.
        return new Dimension((int)Math.round(size.width * scale), (int)Math.round(size.height * scale));
    }

    /**
     * Calculates the Rect that defines where the overlay should be drawn in relation to
     * display canvas. The Rect's (left, top) provides the display offset of the overlay.
     *
     * @param windowSize the dimensions of the canvas
     * @param cropBoxSize the crop box dimensions of the overlay
     * @param scalingBehavior the scaling behavior of the overlay
     * @return a Rect whose (left, top) is the screen offset of the overlay, or null on error.
     */
    public static Rect calculateOverlayRect(Dimension windowSize,
                                            Dimension cropBoxSize,
                                            ScalingBehavior scalingBehavior,
                                            double scalingFactor,
                                            VerticalJustification verticalJustification,
                                            HorizontalJustification horizontalJustification) {

        // Stays null when either size is missing or empty, so callers must handle null.
        Rect result = null;

        if(windowSize == null || windowSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
        }
        else if(cropBoxSize == null || cropBoxSize.isNull()) {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
        }
        else {
            // A 1024x768 window and a 2048x1024 crop box give scales of 0.5 and 0.75.
            double canvasScaleX = windowSize.width / (double)cropBoxSize.width;
            double canvasScaleY = windowSize.height / (double)cropBoxSize.height;

            // Any behavior other than the two below uses scalingFactor on both axes.
            double scaleX = scalingFactor;
            double scaleY = scalingFactor;

            if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                // Fits inside the window and keeps the aspect ratio. The example gives 0.5 and a
                // size of 1024x512.
                scaleX = scaleY = Math.min(canvasScaleX, canvasScaleY);
            } else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC) {
                // Stretches each axis to fill the window exactly.
                scaleX = canvasScaleX;
                scaleY = canvasScaleY;
            }

            Dimension scaledSize = new Dimension((int)Math.round(scaleX * cropBoxSize.width), (int)Math.round(scaleY * cropBoxSize.height));

            // Clamped to the window so the rect never exceeds the canvas and left and top stay
            // non-negative.
            int width  = Math.min(scaledSize.width,  windowSize.width);
            int height = Math.min(scaledSize.height, windowSize.height);

            // vertical
            int top = 0;

            if (verticalJustification == VerticalJustification.TOP) {
                top = 0;
            } else if (verticalJustification == VerticalJustification.BOTTOM) {
                top = windowSize.height - height;
            } else {
                // Integer division floors, so an odd gap puts the extra pixel at the bottom. In
                // the example, (768 - 512) / 2 = 128.
                top = (windowSize.height - height) / 2;
            }

            // horizontal
            int left = 0;

            if (horizontalJustification == HorizontalJustification.LEFT) {
                left = 0;
            } else if (horizontalJustification == HorizontalJustification.RIGHT) {
                left = windowSize.width - width;
            } else {
                left = (windowSize.width - width) / 2;
            }

            // A centred example gives (0, 128, 1024, 640).
            result = new Rect(left, top, left + width, top + height);
        }
        return result;
    }

    /**
     * Calculates the Rect that defines the source Rect that should be extracted from an image and drawn
     * into a screen canvas such that the result will be clipped to the given viewport.
     *
     * This can be used, for example, to find which region of an overlay should be drawn to the screen
     * such that the result will be clipped to the viewport (useful for scrolling).
     *
     * @param windowSize  the dimensions of canvas
     * @param cropBoxSize the crop box dimensions of the overlay
     * @param viewPort the dimensions of the viewport
     * @param scalingBehavior specifies how the overlay should be scaled to match the canvas size
     * @return a rect specifying the source rect.
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize,
                                                                Dimension cropBoxSize,
                                                                Rect viewPort,
                                                                ScalingBehavior scalingBehavior,
                                                                double scalingFactor,
                                                                VerticalJustification verticalJustification,
                                                                HorizontalJustification horizontalJustification) {

        // The source size uses scalingFactor whatever scalingBehavior is.
        int srcWidth  = (int) Math.round(cropBoxSize.width * scalingFactor);
        int srcHeight = (int) Math.round(cropBoxSize.height * scalingFactor);

        Rect drawRect = new Rect(0, 0, srcWidth, srcHeight);

        // cropBoxSize must be non-null here; the offset is null when either size is missing or empty.
        Point canvasOffset = calculateOverlayOffset(windowSize,
                cropBoxSize,
                scalingBehavior,
                scalingFactor,
                verticalJustification,
                horizontalJustification);

        // Moves the rect into canvas coordinates so it can be intersected with the viewport.
        if (canvasOffset != null) {
            drawRect.offset(canvasOffset.x, canvasOffset.y);
        }

        // clip to viewport
        if(viewPort != null && !viewPort.isEmpty()) {
            // When there is no overlap, intersect leaves drawRect unchanged.
            drawRect.intersect(viewPort);
        }

        // move the clipped rect back into source coordinates
        if (canvasOffset != null) {
            // With offset (0,128), a rect of (0,128,1024,640) and a viewport of (0,200,1024,600),
            // the clip is (0,200,1024,600). The source rect is then (0,72,1024,472).
            int left = (drawRect.left >= canvasOffset.x) ? drawRect.left - canvasOffset.x : drawRect.left;
            int top  = (drawRect.top  >= canvasOffset.y) ? drawRect.top  - canvasOffset.y : drawRect.top;
            // Keeps the clipped width and height and moves only the origin.
            drawRect.set(left, top, left + drawRect.width(), top + drawRect.height());
        }

        return drawRect;
    }

    /**
     * Calculate the maximum scaling factor to render a PDF page at full
     * quality given the maximum bitmap size
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset pdfAsset) {

        // Returned unchanged for a null asset or an empty size.
        float scalingFactor = 1.0f;

        if(pdfAsset != null && !pdfAsset.size.isNull()) {

            int maxDimension = Math.max(pdfAsset.size.width, pdfAsset.size.height);

            // The longer page side scales to exactly MAX_BITMAP_SIZE. A result below 1 means the
            // page must be shrunk.
            scalingFactor = BitmapFactory.MAX_BITMAP_SIZE / (float) maxDimension;
        }

        return scalingFactor;
    }

    /**
     * Calculates the pixel offset at which the overlay should be drawn on the canvas
     * (the actual pixel offset where the overlay will render)
     *
     * @param windowSize the dimensions of the canvas
     * @param cropBoxSize the crop box dimensions of the overlay
     * @param scalingBehavior specifies how the overlay should be scaled to match the canvas size
     */
    private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBoxSize, ScalingBehavior scalingBehavior, double scalingFactor, VerticalJustification verticalJustification, HorizontalJustification horizontalJustification) {
        // Only the top-left corner of the overlay rect is used.
        Rect offsetRect = calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior, scalingFactor, verticalJustification, horizontalJustification);
        return (offsetRect == null) ? null : new Point(offsetRect.left, offsetRect.top);
    }

}
