package is.today.restaurants.analytics.overlays;

import is.today.restaurants.foliomodel.Overlay;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.model.Article;

/**
 * OverlayTracker variant that only sends one start tracking event until it is stopped;
 * Useful for overlays that should not re-send a start event if started continuously
 */
public class OverlayStartTracker extends OverlayTracker {
    private boolean _isStartAlreadyTracked;

    public OverlayStartTracker(Overlay parentOverlay, Article parentArticle, OverlayType overlayType) {
        super(parentOverlay, parentArticle, overlayType);
    }

    @Override
    public void trackStart(boolean isStartOfTriggeringOverlay) {
        if (!_isStartAlreadyTracked) {
            _isStartAlreadyTracked = true;
            super.trackStart(isStartOfTriggeringOverlay);
        }
    }

    @Override
    public void trackStop() {
        // A stop without a tracked start is dropped, so no stop event is ever sent unpaired.
        if (_isStartAlreadyTracked) {
            _isStartAlreadyTracked = false;
            super.trackStop();
        }
    }

    public boolean isStartAlreadyTracked() {
        return _isStartAlreadyTracked;
    }

    /**
     * Lets the owner mark a start as already sent, or allow a new one, without sending anything.
     */
    public void setStartAlreadyTracked(boolean startAlreadyTracked) {
        _isStartAlreadyTracked = startAlreadyTracked;
    }
}
