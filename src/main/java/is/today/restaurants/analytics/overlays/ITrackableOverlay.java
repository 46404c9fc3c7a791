/*
 * Lets an overlay expose the OverlayTracker that records its analytics events.
 */
package is.today.restaurants.analytics.overlays;

public interface ITrackableOverlay {
    public OverlayTracker getTracker();
}
