/*
 * Records analytics for one overlay inside an article. The constructor captures the overlay id,
 * the overlay type and the article's index, and injects FolioViewUtils and TrackerService through
 * the application graph. It then works out which screen of the article holds the overlay. View,
 * start and stop calls forward these values to TrackerService. Trackers can be chained through
 * setParent, so a user-initiated start of an inner overlay is also reported by each enclosing
 * tracker.
 */
package is.today.restaurants.analytics.overlays;

import android.graphics.Rect;

import is.today.restaurants.MainApplication;
import is.today.restaurants.analytics.EngagementType;
import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.Dimension;
import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.folioview.controller.FolioViewUtils;
import is.today.restaurants.model.Article;

import javax.inject.Inject;

public class OverlayTracker {
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    protected TrackerService _trackerService;

    protected String _overlayName;
    protected OverlayType _overlayType;
    protected int _screenIndex;
    protected int _stackIndex;
    protected boolean _ownTrackingEnabled;

    /**
     * This is the tracker of the enclosing overlay, or null at the top level; it is only set after
     * construction, through setParent.
     */
    protected OverlayTracker _parent;

    public OverlayTracker(Overlay parentOverlay, Article parentArticle, OverlayType overlayType) {
        _overlayName = parentOverlay.id;
        _overlayType = overlayType;
        _ownTrackingEnabled = true; //enabled by default

        _stackIndex = parentArticle.getIndex();

        // Injection must come before computeScreenIndex, which reads _folioViewUtils; swapping the
        // two lines would dereference a null field.
        MainApplication.getApplication().getApplicationGraph().inject(this); //make sure the folioViewUtils are accessible
        _screenIndex = computeScreenIndex(parentOverlay, parentArticle);
    }

    /**
     * Returns 0 when the article smooth-scrolls and -1 when the overlay bounds are unknown.
     * Otherwise it returns the page index along the layout axis, found by integer division of the
     * overlay's centre by the folio page size. Example: in a vertical layout with folio height
     * 1024, an overlay centred at y 2300 gives 2300 / 1024 = 2.
     */
    protected int computeScreenIndex(Overlay parentOverlay, Article parentArticle) {
        int screenIndex = 0;
        if(!_folioViewUtils.isCurrentArticleSmoothscrolling(parentArticle)) {
            //determine the screen position based on the current positions in the current layout
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(parentOverlay, parentArticle);
            Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(parentArticle.getFolio());
            if(overlayBounds == null) {
                DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
                screenIndex = -1;
            } else {
                if (_folioViewUtils.getCurrentArticleLayoutPolicy(parentArticle, null) == LayoutType.VERTICAL) {
                    screenIndex = overlayBounds.centerY() / folioDimension.height;
                } else {
                    screenIndex = overlayBounds.centerX() / folioDimension.width;
                }
            }
        }

        return screenIndex;
    }

    public void trackView() {
        _trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
    }

    /**
     * A child tracker calls this. It records this overlay's start as user-initiated, with the
     * child's id and type as the trigger, then passes the same triggering id upward, so each
     * ancestor reports the innermost overlay that was started.
     */
    protected void trackUserInitiatedStartTriggeredByInnerOverlay(String overlayId, OverlayType overlayType) {
        doOwnTrackStart(false, overlayId, overlayType);
        if(_parent != null) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(overlayId, overlayType);
        }
    }

    public void trackStart(boolean isStartOfTriggeringOverlay) {
        doOwnTrackStart(isStartOfTriggeringOverlay, null, null);

        //notify parent overlay if it exists and we are not automated but user-triggered
        if(_parent != null && !isStartOfTriggeringOverlay) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
        }
    }

    /**
     * When own tracking is disabled, nothing is sent here, but trackStart still notifies the
     * parent, so an overlay can pass starts up the chain without reporting its own.
     */
    protected void doOwnTrackStart(boolean isStartOfTriggeringOverlay, String triggeringOverlayId, OverlayType triggeringOverlayType) {
        if (_ownTrackingEnabled) {
            EngagementType type = isStartOfTriggeringOverlay ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED;
            _trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex, type, triggeringOverlayId, triggeringOverlayType);
        }
    }

    public void trackStop() {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
        }
    }

    public void setParent(OverlayTracker parentTracker) {
        _parent = parentTracker;
    }

    public void setOwnTrackingEnabled(boolean ownTrackingEnabled) {
        _ownTrackingEnabled = ownTrackingEnabled;
    }
}
