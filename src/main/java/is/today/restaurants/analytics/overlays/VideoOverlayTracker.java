/*
 * Adds video playback events to overlay tracking, always with type VIDEO. A start is sent only
 * once until trackVideoStop resets the flag, so repeated starts between stops are dropped; pause
 * and resume events are sent on every call.
 */
package is.today.restaurants.analytics.overlays;

import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.model.Article;

public class VideoOverlayTracker extends OverlayTracker {
    /**
     * True while the next trackVideoStart should be sent; it starts as true and the first start
     * clears it.
     */
    private boolean _shouldSendVideoStart;

    public VideoOverlayTracker(Overlay parentOverlay, Article parentArticle) {
        super(parentOverlay, parentArticle, OverlayType.VIDEO);
        _shouldSendVideoStart = true;
    }

    public void trackVideoStart(int videoDuration, int videoPosition) {
        if(_shouldSendVideoStart) {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, videoDuration, videoPosition);
        }
    }

    public void trackVideoStop(int videoPosition) {
        _shouldSendVideoStart = true; //the next start is tracked again
        _trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, videoPosition);
    }

    public void trackVideoPause(int videoPosition) {
        _trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, videoPosition);
    }

    public void trackVideoResume(int videoPosition) {
        _trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, videoPosition);
    }
}
