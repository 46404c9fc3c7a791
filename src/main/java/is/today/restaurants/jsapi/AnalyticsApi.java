/*
 * Forwards analytics events sent from JavaScript to the injected TrackerService, as one singleton
 * instance. getInitJson tells the JavaScript side the path of this service, and call parses each
 * incoming action and sends purchase-start, purchase-complete or custom events to the tracker. The
 * payload of each action must hold a "method" string and an "event" object containing "variables".
 * Custom event names pass through getCustomEventType before anything is tracked.
 */
package is.today.restaurants.jsapi;

import is.today.restaurants.analytics.PurchaseType;
import is.today.restaurants.analytics.TrackEventType;
import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>Introduction:</b><br>
 * This class is a JavaScript service used to send analytics data from JS to Java.
 */
@Singleton
public class AnalyticsApi extends JsApiService {
    // region Fields
    /**
     * The service that receives the tracking events sent from the JavaScript side.
     */
    TrackerService _trackerService;
    // endregion

    // region Constructors
    @Inject AnalyticsApi(TrackerService trackerService) {
        _trackerService = trackerService;
    }
    // endregion

    // region JsApiService implementation
    @Override public String getName() {
        // Also written as "path" in the init JSON, so the JavaScript side must address this
        // service by the same string.
        return "analyticsService";
    }

    /**
     * The init payload carries only the path and no "update" object, because this service has no
     * state to report up front.
     */
    @Override protected JSONObject getInitJson() {
        JSONObject retval = null;

        try {
            retval = new JSONObject();
            retval.put("path", getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // On a JSONException the result is null rather than a partly filled object.
            retval = null;
        }

        return retval;
    }

    @Override protected void call(JsApiAction action) {
        // getString and getJSONObject throw JSONException when "method", "event" or "variables" is
        // missing. That lands in the catch at the end, so a malformed action is logged and nothing
        // is tracked.
        try {
            JSONObject data = action.data;
            String method = data.getString("method");
            JSONObject event = data.getJSONObject("event");
            JSONObject variables = event.getJSONObject("variables");

            if (method.equals("trackPurchaseStart")) {
                // Fields absent from variables arrive as empty strings, because optString returns
                // "" for a missing key. The purchase price is passed as "" here, since a purchase
                // has no price before it completes.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START, PurchaseType
                        .fromString(variables.optString("entitlementCategory")), variables.optString("productId"), "",
                        variables.optString("folioManifestId"), "", null, null, variables.optString("screenId"),
                        variables.optString("stackId"), variables.optString("stackTitle"),
                        variables.optString("customVariable1"), variables.optString("customVariable2"),
                        variables.optString("customVariable3"), variables.optString("customVariable4"),
                        variables.optString("customVariable5"), variables.optString("customVariable6"),
                        variables.optString("customVariable7"), variables.optString("customVariable8"),
                        variables.optString("customVariable9"), variables.optString("customVariable10"));
            }
            else if (method.equals("trackPurchaseComplete")) {
                // Matches the start branch, except that purchasePrice is taken from the variables.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType
                        .fromString(variables.optString("entitlementCategory")), variables.optString("productId"), "",
                        variables.optString("folioManifestId"), variables.optString("purchasePrice"), null, null,
                        variables.optString("screenId"), variables.optString("stackId"),
                        variables.optString("stackTitle"), variables.optString("customVariable1"),
                        variables.optString("customVariable2"), variables.optString("customVariable3"),
                        variables.optString("customVariable4"), variables.optString("customVariable5"),
                        variables.optString("customVariable6"), variables.optString("customVariable7"),
                        variables.optString("customVariable8"), variables.optString("customVariable9"),
                        variables.optString("customVariable10"));
            }
            else if (method.equals("trackCustomEvent")) {
                // The event name is read from the event object itself, not from variables. A
                // missing key yields "", which no custom name matches.
                String eventName = event.optString("analyticsEvent");
                TrackEventType eventType = getCustomEventType(eventName);

                // Names that getCustomEventType does not recognise give null, so those events are
                // dropped without a warning, unlike unknown methods.
                if (eventType != null) {
                    _trackerService.trackCustom(eventType, variables.optString("productId"),
                            variables.optString("folioManifestId"), variables.optString("purchasePrice"),
                            variables.optString("screenId"), variables.optString("stackId"),
                            variables.optString("stackTitle"), variables.optString("customVariable1"),
                            variables.optString("customVariable2"), variables.optString("customVariable3"),
                            variables.optString("customVariable4"), variables.optString("customVariable5"),
                            variables.optString("customVariable6"), variables.optString("customVariable7"),
                            variables.optString("customVariable8"), variables.optString("customVariable9"),
                            variables.optString("customVariable10"));
                }
            }
            else {
                // Any method other than the three handled above is only logged. It is never
                // reported back to JavaScript.
                DpsLog.w(DpsLogCategory.JS_BRIDGE,
                        "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }
    // endregion

    // region Helper methods
    private TrackEventType getCustomEventType(String eventName) {
        // Maps exact, case-sensitive names "customEvent1" to "customEvent10" onto CUSTOM_EVENT1 to
        // CUSTOM_EVENT10. For example, "customEvent3" gives CUSTOM_EVENT3, while "CustomEvent3",
        // "customEvent11" or null give null.
        TrackEventType eventType = null;

        if (eventName != null) {
            if (eventName.equals("customEvent1")) {
                eventType = TrackEventType.CUSTOM_EVENT1;
            }
            else if (eventName.equals("customEvent2")) {
                eventType = TrackEventType.CUSTOM_EVENT2;
            }
            else if (eventName.equals("customEvent3")) {
                eventType = TrackEventType.CUSTOM_EVENT3;
            }
            else if (eventName.equals("customEvent4")) {
                eventType = TrackEventType.CUSTOM_EVENT4;
            }
            else if (eventName.equals("customEvent5")) {
                eventType = TrackEventType.CUSTOM_EVENT5;
            }
            else if (eventName.equals("customEvent6")) {
                eventType = TrackEventType.CUSTOM_EVENT6;
            }
            else if (eventName.equals("customEvent7")) {
                eventType = TrackEventType.CUSTOM_EVENT7;
            }
            else if (eventName.equals("customEvent8")) {
                eventType = TrackEventType.CUSTOM_EVENT8;
            }
            else if (eventName.equals("customEvent9")) {
                eventType = TrackEventType.CUSTOM_EVENT9;
            }
            else if (eventName.equals("customEvent10")) {
                eventType = TrackEventType.CUSTOM_EVENT10;
            }
        }
        return eventType;
    }
    // endregion
}
