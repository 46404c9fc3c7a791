package is.today.restaurants.analytics.overlays.monitors;

import is.today.restaurants.analytics.TrackEvent;
import is.today.restaurants.analytics.TrackEventType;
import is.today.restaurants.signal.Signal;

/**
 * Besides the overlay stop handling, dispatches an AUDIO_STARTED event when an audio overlay is first monitored
 * and an AUDIO_STOPPED event when it is stopped.
 * The audio events have the properties of the initial start event, with the exception of
 * the type, which is modified to the new type.
 */
public class AudioOverlayMonitor extends OverlayStopMonitor {
    public AudioOverlayMonitor(Signal.Handler<TrackEvent> overlayStopHandler) {
        super(overlayStopHandler);
    }

    @Override
    public void monitorOverlayStarted(TrackEvent startEvent) {
        // Must be checked before the super call, which registers the overlay and would make every
        // start look repeated.
        boolean isFirstAudioOverlayJob = (!isOverlayMonitored(startEvent.overlayName));
        super.monitorOverlayStarted(startEvent);
        if (isFirstAudioOverlayJob) {
            TrackEvent audioStartedEvent = TrackEvent.duplicateEventWithAllProperties(
                    startEvent, TrackEventType.AUDIO_STARTED);
            _handler.onDispatch(audioStartedEvent);
        }
    }

    @Override
    public void dispatchOverlayStoppedEvent(String overlayId, TrackEvent startEvent) {
        // Read before the super call removes the entry. It is the same object super retypes to
        // FOLIO_OVERLAY_STOP, so the audio stop copy keeps its refreshed network and orientation.
        TrackEvent audioStartEvent = _overlayStartEvents.get(overlayId);
        super.dispatchOverlayStoppedEvent(overlayId, startEvent);
        if (audioStartEvent != null) {
            TrackEvent audioStoppedEvent = TrackEvent.duplicateEventWithAllProperties(audioStartEvent, TrackEventType.AUDIO_STOPPED);
            _handler.onDispatch(audioStoppedEvent);
        }
    }
}
