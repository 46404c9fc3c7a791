/*
 * Decides which touch gestures a DpsAbstractWebView takes for itself. While the view is hidden, it
 * takes every down event and turns a single tap into a content-load request. For web overlays it
 * records an analytics click for HTTP links once loading succeeds. While the view is visible, down
 * events are taken only if user interaction is enabled, and single taps are passed on. Scroll
 * distances pass through unchanged.
 */
package is.today.restaurants.webview;

import android.view.MotionEvent;
import android.view.View;

import is.today.restaurants.MainApplication;
import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.analytics.UrlDestination;
import is.today.restaurants.content.overlays.web.WebOverlayView;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.WebviewOverlay;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.folioview.gesture.OnGestureListener;
import is.today.restaurants.utils.UriUtils;

import javax.inject.Inject;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {
    @Inject
    TrackerService _trackerService;

    private final DpsAbstractWebView _dpsWebView;

    /**
     * Stores the view first, then fills _trackerService from the application graph.
     */
    DpsWebViewGestureListener(DpsAbstractWebView webView) {
        _dpsWebView = webView;
		MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Starts overlay tracking on every down event, before the visibility check, so it runs
        // whether or not the event is taken.
        if (_dpsWebView instanceof WebOverlayView) {
            WebOverlayView webOverlayView = (WebOverlayView) _dpsWebView;
            webOverlayView.getTracker().trackStart(false);
        }

        // A hidden view takes the down event so the tap that follows can reach
        // onSingleTapConfirmed.
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            return true;
        } else {
            return _dpsWebView.isUserInteractionEnabled();
        }
    }

    /**
     * @param e The MotionEvent which was the cause of the single tap
     * @return true if the event was handled
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // A tap on a hidden view asks it to load its content. The method returns true whether or
        // not loadContent succeeds, and false for a visible view.
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            if (_dpsWebView.loadContent()) {
                if (_dpsWebView instanceof WebOverlayView) {
                    WebviewOverlay overlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();
                    // Only URIs that UriUtils.isHttpUri accepts are reported as in-viewer URL
                    // clicks, tagged with the overlay id.
                    if (UriUtils.isHttpUri(overlay.uri)) {
                        String link = overlay.uri.toString();
                        _trackerService.trackURLClicks(link, UrlDestination.IN_WEB_VIEWER, overlay.id, OverlayType.WEBVIEW);
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D distance) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", distance.x, distance.y);
        // The distance comes back unmodified, so [3, -7] allows a scroll of [3, -7].
        return distance;
    }
}
