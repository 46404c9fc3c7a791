/*
 * Extends the stop monitor with lookups on cached video start events. One copies the start's
 * engagement type onto later events of the same video. The other turns the cached start into a
 * milestone event.
 */
package is.today.restaurants.analytics.overlays.monitors;

import is.today.restaurants.analytics.AnalyticsEventHelper;
import is.today.restaurants.analytics.TrackEvent;
import is.today.restaurants.analytics.TrackEventType;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.parser.OverlayType;
import is.today.restaurants.signal.Signal;

public class VideoOverlayMonitor extends OverlayStopMonitor {
    public VideoOverlayMonitor(Signal.Handler<TrackEvent> overlayStopHandler) {
        super(overlayStopHandler);
    }

    /**
     * Returns the event with an added engagementType if the event is a video overlay also tracked by this monitor.
     */
    public TrackEvent updateEventFromStart(TrackEvent event) {
        if(event.overlayType == OverlayType.VIDEO && _overlayStartEvents.containsKey(event.overlayName)) {
            TrackEvent startEvent = _overlayStartEvents.get(event.overlayName);
            event.engagementType = startEvent.engagementType;
        }
        return event;
    }

    /**
     * Logs an error and returns null when no start was cached. Otherwise it modifies and returns
     * the cached start event itself, so its event types now hold only the milestone; a later stop
     * dispatch clears them again and sets FOLIO_OVERLAY_STOP.
     */
    public TrackEvent getMilestoneVideoEvent(String overlayId, TrackEventType milestoneEventType) {
        TrackEvent videoStartEvent = null;
        if (!_overlayStartEvents.containsKey(overlayId)) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayId);
        } else {
            videoStartEvent = _overlayStartEvents.get(overlayId);
            videoStartEvent.eventTypes.clear();
            videoStartEvent.eventTypes.add(milestoneEventType);
            // The same event is passed as both the cached event and the current event.
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(videoStartEvent, videoStartEvent);
        }
        return videoStartEvent;
    }
}
