package is.today.restaurants.analytics;

import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.signal.Signal;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The tracker TrackerService hands every event to, on the "TrackerService Thread". The first event configures the
 * measurement. Activity helper events become app start, install and close through AnalyticsAppStartCloseMonitor;
 * overlay starts and stops are paired through AnalyticsOverlayTrackingMonitor. Every other event with a reporting key
 * is sent as one hit with its events string, page name, products, currency and variables; URL clicks as a link.
 * Both monitors dispatch the events they derive back into onDispatch.
 */
@Singleton
public class OmnitureTracker implements Signal.Handler<TrackEvent> {

    private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
    private final AnalyticsOverlayTrackingMonitor _overlayTrackingMonitor;
    /**
     * Null until the first event configures it.
     */
    private CustomAppMeasurement _measurement;

    @Inject
    public OmnitureTracker(AnalyticsAppStartCloseMonitor appStartCloseMonitor, AnalyticsOverlayTrackingMonitor overlayTrackingMonitor) {
        _appStartCloseMonitor = appStartCloseMonitor;
        _overlayTrackingMonitor = overlayTrackingMonitor;
    }

    @Override
    public void onDispatch(TrackEvent e) {
        if (_measurement == null) {
            configure(e);
        }

        TrackEventType type = e.eventTypes.get(0);
        switch (type) {
            // region activity helpers: never sent themselves
            case ANALYTICS_ENABLED:
                // Tracking was just switched on while this activity is in front. Unless activities are tracked already
                // (tracking was on before), it counts as started, so the app start follows the opt-in.
                if (_appStartCloseMonitor.getStartedActivitiesList().isEmpty()) {
                    _appStartCloseMonitor.monitorActivityStarted(e);
                }
                _measurement.startActivity(e.activity);
                break;
            case ACTIVITY_START:
                _appStartCloseMonitor.monitorActivityStarted(e);
                break;
            case ACTIVITY_RESUME:
                _measurement.startActivity(e.activity);
                break;
            case ACTIVITY_PAUSE:
                _measurement.stopActivity();
                break;
            case ACTIVITY_STOP:
                _appStartCloseMonitor.monitorActivityStopped(e);
                break;
            case ACTIVITY_DESTROYED:
                if ("folioview.FolioActivity".equals(e.activityClassName) && !e.isChangingConfigurations) {
                    _overlayTrackingMonitor.monitorFolioActivityIsFinishing(e);
                }
                break;
            // endregion

            case APP_CLOSE:
                // Overlays still open get their stops before the close.
                _overlayTrackingMonitor.monitorAppClose(e);
                send(e);
                break;
            case FOLIO_CONTENT_VIEW:
                _overlayTrackingMonitor.monitorContentView(e);
                send(e);
                break;

            // region overlays
            case FOLIO_OVERLAY_START:
                // The monitors' switch cannot take a null type; a tracker's own start has no triggering overlay.
                if (e.triggeringOverlayType != null) {
                    EngagementType engagementType = _overlayTrackingMonitor.getEngagementTypeOfTriggeringOverlay(e);
                    if (engagementType != null) {
                        e.engagementType = engagementType;
                    }
                }
                // Only the first start of an overlay is sent; the monitor keeps it to send as the stop.
                if (!_overlayTrackingMonitor.isOverlayMonitored(e)) {
                    send(e);
                    _overlayTrackingMonitor.monitorOverlayStarted(e);
                }
                break;
            case FOLIO_OVERLAY_STOP:
                // True for types no monitor keeps, and for the stop a monitor is dispatching right now. Otherwise the
                // monitor dispatches the kept start event, retyped to a stop, back into onDispatch.
                if (_overlayTrackingMonitor.shouldSendOverlayStop(e)) {
                    send(e);
                } else {
                    _overlayTrackingMonitor.monitorOverlayStopped(e);
                }
                break;
            case FOLIO_VIDEO_START:
                send(_overlayTrackingMonitor.getVideoOverlayMonitor().updateEventFromStart(e));
                break;
            // endregion

            case FOLIO_DOWNLOAD_PAUSE:
            case FOLIO_DOWNLOAD_RESUME:
                // Both helpers are reported as the download state event.
                FolioDownloadAnalyticsState state = type == TrackEventType.FOLIO_DOWNLOAD_PAUSE
                        ? FolioDownloadAnalyticsState.DOWNLOAD_PAUSED : FolioDownloadAnalyticsState.DOWNLOAD_RUNNING;
                e.eventTypes.set(0, TrackEventType.FOLIO_DOWNLOAD_HELPER);
                send(e, state);
                break;

            default:
                // Types without a reporting key (index 0) are helpers nothing reports, such as video pause/resume.
                if (type.getShortEventName() != null && !type.getKey().equals("event0")) {
                    send(e);
                } else {
                    DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: %s is a helper, not sent", type.name());
                }
                break;
        }
    }

    private void configure(TrackEvent e) {
        _measurement = new CustomAppMeasurement(MainApplication.getAppContext());
        _measurement.configureMeasurement(e.reportSuiteId, e.trackerServer);
        _measurement.setVisitorId(e.visitorId);
        _measurement.setCharSet(e.charSet);
        _measurement.setOfflineTrackingEnabled(true);

        _appStartCloseMonitor.initWithHandler(this);
        _overlayTrackingMonitor.initWithHandler(this);
    }

    private void send(TrackEvent e) {
        send(e, null);
    }

    private void send(TrackEvent e, FolioDownloadAnalyticsState downloadState) {
        _measurement.setEvents(e.getEventsString());
        _measurement.setAppState(AnalyticsEventHelper.getOmniturePageName(e));
        _measurement.setProducts(AnalyticsEventHelper.getProductsString(e));
        _measurement.setCurrencyCode(e.currencyCode);

        boolean isVideo = e.eventTypes.contains(TrackEventType.FOLIO_VIDEO_START) || e.eventTypes.contains(TrackEventType.FOLIO_VIDEO_STOP);
        Map<Integer, Object> evars = new LinkedHashMap<Integer, Object>();
        evars.put(1, AnalyticsEventHelper.getEventContext(e));
        evars.put(2, e.publicationId);
        evars.put(3, e.segmentId);
        evars.put(4, e.folioFulfillmentId);
        evars.put(5, e.folioName);
        evars.put(6, e.stackId);
        evars.put(7, e.stackTitle);
        evars.put(8, e.screenId);
        evars.put(9, e.contentTitle);
        evars.put(10, e.adTitle);
        evars.put(11, e.overlayName);
        evars.put(12, e.overlayType);
        evars.put(13, e.engagementType);
        evars.put(14, e.triggeringOverlayId);
        evars.put(15, e.purchaseType);
        evars.put(16, e.subscriberId);
        evars.put(17, e.subscriberType);
        evars.put(18, e.viewerVersion);
        evars.put(19, e.orientation);
        evars.put(20, e.networkStatus);
        evars.put(21, e.marketplace);
        evars.put(22, e.productId);
        evars.put(23, e.price);
        evars.put(24, e.errorType);
        evars.put(25, e.applicationVersion);
        evars.put(26, e.downloadState);
        evars.put(27, downloadState);
        evars.put(28, e.url);
        evars.put(29, e.urlDestination);
        evars.put(30, e.osVersion);
        evars.put(31, isVideo ? e.videoLength : null);
        evars.put(32, isVideo ? e.videoOffset : null);
        evars.put(33, e.viewerType);
        evars.put(42, e.distributionChannel);
        for (Map.Entry<Integer, Object> evar : evars.entrySet()) {
            String value = evar.getValue() == null ? null : evar.getValue().toString();
            // A persisted slot keeps its last value until an event brings a new one; the others are cleared.
            if (value != null || !AnalyticsEventHelper.isPersistedData(evar.getKey())) {
                _measurement.setEvar(evar.getKey(), value);
            }
        }

        String[] customs = {e.custom1, e.custom2, e.custom3, e.custom4, e.custom5, e.custom6, e.custom7, e.custom8, e.custom9, e.custom10};
        for (int i = 0; i < customs.length; i++) {
            _measurement.setProp(i + 1, customs[i]);
        }

        DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: %s (%s)", e.getName(), e.getEventsString());
        if (e.eventTypes.contains(TrackEventType.FOLIO_URL_CLICK) || e.eventTypes.contains(TrackEventType.APP_URL_CLICK)) {
            // Links that leave the app are exit links, the others custom links.
            String linkType = e.urlDestination == UrlDestination.IN_DEVICE_BROWSER ? "e" : "o";
            _measurement.trackLink(e.url, linkType, e.getName(), null, null);
        } else {
            _measurement.track();
        }
    }
}
