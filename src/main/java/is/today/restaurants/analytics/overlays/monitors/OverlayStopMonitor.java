/*
 * Keeps the first start event seen for each overlay id. When that overlay stops, it turns the
 * cached event into a FOLIO_OVERLAY_STOP event and dispatches it to the handler. Stops for
 * overlays with no cached start are ignored. During dispatch, _currentOverlayBeingStopped holds
 * the id, so code reached from the handler can call shouldSendOverlayStop to recognise the stop in
 * progress.
 */
package is.today.restaurants.analytics.overlays.monitors;

import is.today.restaurants.analytics.AnalyticsEventHelper;
import is.today.restaurants.analytics.EngagementType;
import is.today.restaurants.analytics.TrackEvent;
import is.today.restaurants.analytics.TrackEventType;
import is.today.restaurants.signal.Signal;

import java.util.HashMap;
import java.util.Map;

public class OverlayStopMonitor {
    protected Map<String, TrackEvent> _overlayStartEvents;
    /**
     * This is non-null only while the handler runs inside dispatchOverlayStoppedEvent.
     */
    private String _currentOverlayBeingStopped;
    protected Signal.Handler<TrackEvent> _handler;

    public OverlayStopMonitor(Signal.Handler<TrackEvent> overlayStopHandler) {
        _overlayStartEvents = new HashMap<String, TrackEvent>();
        _handler = overlayStopHandler;
    }

    public boolean isOverlayMonitored(String overlayId) {
        return _overlayStartEvents.containsKey(overlayId);
    }

    public boolean shouldSendOverlayStop(String overlayId) {
        return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayId);
    }

    public void dispatchOverlayStoppedEvents(TrackEvent stopEvent) {
        // The keys are copied to an array first, because each dispatch removes its entry from the
        // map, and removing entries during iteration over the live key set would fail.
        String[] overlayIds = _overlayStartEvents.keySet().toArray(new String[0]);
        for (String overlayId : overlayIds) {
            dispatchOverlayStoppedEvent(overlayId, stopEvent);
        }
    }

    public void monitorOverlayStarted(TrackEvent startEvent) {
        if (!isOverlayMonitored(startEvent.overlayName)) {
            _overlayStartEvents.put(startEvent.overlayName, startEvent);
        }
    }

    public void monitorOverlayStopped(TrackEvent stopEvent) {
        if (isOverlayMonitored(stopEvent.overlayName)) {
            dispatchOverlayStoppedEvent(stopEvent.overlayName, stopEvent);
        }
    }

    protected void dispatchOverlayStoppedEvent(String overlayId, TrackEvent stopEvent) {
        TrackEvent startEvent = _overlayStartEvents.get(overlayId);
        if (startEvent != null) {
            // The cached start event itself is reused. Its types are replaced and its network and
            // orientation are taken from the stop event, so the stop event keeps all other
            // properties of the start.
            startEvent.eventTypes.clear();
            startEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(startEvent, stopEvent);
            // The entry is removed before dispatch, so a second stop for the same id, whether
            // during or after the handler, finds nothing and sends nothing.
            _overlayStartEvents.remove(overlayId);
            _currentOverlayBeingStopped = overlayId;
            _handler.onDispatch(startEvent);
            _currentOverlayBeingStopped = null;
        }
    }

    public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayId) {
        TrackEvent startEvent = _overlayStartEvents.get(overlayId);
        return (startEvent != null) ? startEvent.engagementType : null;
    }
}
