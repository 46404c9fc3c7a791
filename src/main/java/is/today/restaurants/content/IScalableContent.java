package is.today.restaurants.content;

import android.graphics.Rect;

/**
 * Content that may be scaled to specific zoom levels and viewable portions
 * of a larger rect that's being viewed.
 */
public interface IScalableContent {
    /**
     * viewportRectWhenScaled may be null. CrossfadeView passes null to its background and
     * foreground children.
     */
    public void setScalingFactor(float scale, float relativeScale, final Rect viewportRectWhenScaled, boolean forceRefresh);

    /**
     * Sets the most recent viewport representing the visible portion of the content in zoom coordinates.
     */
    public void setViewportWhenScaled(final Rect viewableImageRect, final boolean forceRefresh);
}
