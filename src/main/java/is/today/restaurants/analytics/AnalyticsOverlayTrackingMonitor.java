/*
 * Tracks which overlays are running on the current folio position and emits stop events for them
 * when the reader leaves the stack or screen, closes the app, or the folio activity finishes.
 * Start and stop events are routed by overlay type to per-type monitors that all share one
 * dispatch handler. Hyperlink starts have no monitor, so they are kept in a list until flushed. A
 * FolioPosition holds the last folio, stack and screen seen, and monitorContentView compares
 * events against it to decide when to flush. initWithHandler must run before any other method,
 * because the monitors and the list are created there.
 */
package is.today.restaurants.analytics;

import is.today.restaurants.analytics.overlays.monitors.AudioOverlayMonitor;
import is.today.restaurants.analytics.overlays.monitors.OverlayStopMonitor;
import is.today.restaurants.analytics.overlays.monitors.VideoOverlayMonitor;
import is.today.restaurants.foliomodel.LayoutType;
import is.today.restaurants.signal.Signal;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsOverlayTrackingMonitor {
    /**
     * Set once by initWithHandler; while it is null the monitor counts as uninitialised.
     */
    private Signal.Handler<TrackEvent> _handler = null;

    private VideoOverlayMonitor _videoMonitor;
    private OverlayStopMonitor _slideshowMonitor;
    private OverlayStopMonitor _scrollableFrameMonitor;
    private OverlayStopMonitor _webMonitor;
    private OverlayStopMonitor _imageSequenceMonitor;
    private OverlayStopMonitor _audioMonitor;

    /**
     * Hyperlink start events waiting to be turned into stops; emptied on each flush.
     */
    private List<TrackEvent> _startOnlyOverlayEvents;

    private FolioPosition _currentPosition = new FolioPosition();

    @Inject
    public AnalyticsOverlayTrackingMonitor() {
    }

    /**
     * Only the first call takes effect; later calls keep the original handler and monitors. Until
     * it runs, the monitor fields and list are null, so calls to other methods would throw
     * NullPointerException.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        if (_handler == null) {
            _handler = handler;

            _startOnlyOverlayEvents = new LinkedList<TrackEvent>();

            _slideshowMonitor = new OverlayStopMonitor(handler);
            _videoMonitor = new VideoOverlayMonitor(handler);
            _scrollableFrameMonitor = new OverlayStopMonitor(handler);
            _webMonitor = new OverlayStopMonitor(handler);
            _imageSequenceMonitor = new OverlayStopMonitor(handler);
            _audioMonitor = new AudioOverlayMonitor(handler);
        }
    }

    public VideoOverlayMonitor getVideoOverlayMonitor() {
        return _videoMonitor;
    }

    public void monitorOverlayStarted(TrackEvent event) {
        // Records the position only if none is held yet, that is, on the first start after
        // construction or after a reset by monitorAppClose or monitorFolioActivityIsFinishing.
        _currentPosition.setPositionIfNeeded(event);

        switch (event.overlayType) {
            case HYPERLINK:
                // monitorOverlayStopped has no HYPERLINK case, so the start event is cached here
                // and later rewritten into a stop by dispatchOverlayStoppedEvents.
                _startOnlyOverlayEvents.add(event);
                break;
            case VIDEO:
                _videoMonitor.monitorOverlayStarted(event);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStarted(event);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStarted(event);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStarted(event);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStarted(event);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStarted(event);
                break;
        }
    }

    /**
     * Types without a case here, including HYPERLINK, are ignored.
     */
    public void monitorOverlayStopped(TrackEvent event) {
        switch (event.overlayType) {
            case VIDEO:
                _videoMonitor.monitorOverlayStopped(event);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStopped(event);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStopped(event);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStopped(event);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStopped(event);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStopped(event);
                break;
        }
    }

    /**
     * Flushes pending stops and then moves the position when the event is on a different folio or
     * stack. For horizontal layouts it also does this on a different screen of the same stack,
     * whereas a screen change within one stack in any other layout leaves overlays running. After
     * a reset the stored ids are null, so the first content view always counts as a change.
     * Flushing before setPositionFrom lets the stops use this event's data.
     */
    public void monitorContentView(TrackEvent event) {
        if(!_currentPosition.isSameStackAs(event) ||
                (event.folioLayoutType == LayoutType.HORIZONTAL && !_currentPosition.isSameScreenAs(event))){
            dispatchOverlayStoppedEvents(event);
            _currentPosition.setPositionFrom(event);
        }
    }

    /**
     * Flushes every pending stop, then replaces the position so the next start or content view
     * sets it afresh.
     */
    public void monitorAppClose(TrackEvent event) {
        dispatchOverlayStoppedEvents(event);
        _currentPosition = new FolioPosition();
    }


    /**
     * Performs the same flush and position reset as monitorAppClose.
     */
    public void monitorFolioActivityIsFinishing(TrackEvent event) {
        dispatchOverlayStoppedEvents(event);
        _currentPosition = new FolioPosition();
    }

    /**
     * The passed event supplies the current network and orientation for the cached hyperlink
     * starts before each is dispatched. The list is cleared afterwards, so each cached start is
     * sent as a stop once.
     */
    private void dispatchOverlayStoppedEvents(TrackEvent event) {
        //Overlays that never sent the 'stop' event should get it here
        //as they are terminated by one of our end conditions
        for (TrackEvent startEvent : _startOnlyOverlayEvents) {
            // Reuses the cached start event object itself, replacing all its event types with a
            // single FOLIO_OVERLAY_STOP.
            startEvent.eventTypes.clear();
            startEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(startEvent, event);
            _handler.onDispatch(startEvent);
        }
        _startOnlyOverlayEvents.clear();

        _slideshowMonitor.dispatchOverlayStoppedEvents(event);
        _scrollableFrameMonitor.dispatchOverlayStoppedEvents(event);
        _webMonitor.dispatchOverlayStoppedEvents(event);
        _imageSequenceMonitor.dispatchOverlayStoppedEvents(event);
        _audioMonitor.dispatchOverlayStoppedEvents(event);
    }

    /**
     * HYPERLINK and any other type without a monitor fall through to false.
     */
    public boolean isOverlayMonitored(TrackEvent event) {
        switch (event.overlayType) {
            case VIDEO:
                return _videoMonitor.isOverlayMonitored(event.overlayName);
            case SLIDESHOW:
                return _slideshowMonitor.isOverlayMonitored(event.overlayName);
            case SCROLLABLE_FRAME:
                return _scrollableFrameMonitor.isOverlayMonitored(event.overlayName);
            case WEBVIEW:
                return _webMonitor.isOverlayMonitored(event.overlayName);
            case IMAGE_SEQUENCE:
                return _imageSequenceMonitor.isOverlayMonitored(event.overlayName);
            case AUDIO:
                return _audioMonitor.isOverlayMonitored(event.overlayName);
        }

        return false;
    }

    /**
     * The default is true, so types without a monitor, such as HYPERLINK, are always reported as
     * needing a stop.
     */
    public boolean shouldSendOverlayStop(TrackEvent event) {
        switch (event.overlayType) {
            case VIDEO:
                return _videoMonitor.shouldSendOverlayStop(event.overlayName);
            case SLIDESHOW:
                return _slideshowMonitor.shouldSendOverlayStop(event.overlayName);
            case SCROLLABLE_FRAME:
                return _scrollableFrameMonitor.shouldSendOverlayStop(event.overlayName);
            case WEBVIEW:
                return _webMonitor.shouldSendOverlayStop(event.overlayName);
            case IMAGE_SEQUENCE:
                return _imageSequenceMonitor.shouldSendOverlayStop(event.overlayName);
            case AUDIO:
                return _audioMonitor.shouldSendOverlayStop(event.overlayName);
        }

        return true;
    }

    /**
     * Looks up by triggeringOverlayType and triggeringOverlayId rather than the event's own
     * overlay. A pending hyperlink start whose overlayName equals that id counts as
     * USER_INITIATED.
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent event) {
        switch (event.triggeringOverlayType) {
            case HYPERLINK:
                for (TrackEvent trackEvent : _startOnlyOverlayEvents) {
                    if (trackEvent.overlayName != null && trackEvent.overlayName.equals(event.triggeringOverlayId)) {
                        return EngagementType.USER_INITIATED;
                    }
                }
                break;
            case VIDEO:
                return _videoMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case SLIDESHOW:
                return _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case SCROLLABLE_FRAME:
                return _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case WEBVIEW:
                return _webMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case IMAGE_SEQUENCE:
                return _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
            case AUDIO:
                return _audioMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
        }

        // Null means no engagement type was found, including a hyperlink id with no matching
        // pending start.
        return null;
    }

    /**
     * All three ids are null until set, and a null folio id marks the position as unset for
     * setPositionIfNeeded.
     */
    private class FolioPosition {
        private String folioFulfillmentId;
        private String stackId;
        private String screenId;

        public boolean isSameStackAs(TrackEvent event) {
            // Calls equals on the event's fields, so the event must carry non-null folio and stack
            // ids. Null stored fields simply compare unequal.
            return event.folioFulfillmentId.equals(this.folioFulfillmentId) &&
                    event.stackId.equals(this.stackId);
        }

        public boolean isSameScreenAs(TrackEvent event) {
            return event.screenId.equals(this.screenId) &&
                    isSameStackAs(event);

        }

        public void setPositionFrom(TrackEvent event) {
            this.folioFulfillmentId = event.folioFulfillmentId;
            this.stackId = event.stackId;
            this.screenId = event.screenId;
        }

        public void setPositionIfNeeded(TrackEvent event) {
            if (folioFulfillmentId == null) {
                setPositionFrom(event);
            }
        }
    }
}
