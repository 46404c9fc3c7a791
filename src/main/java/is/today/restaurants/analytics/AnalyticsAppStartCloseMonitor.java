/*
 * Turns activity start and stop events into app-level analytics events by keeping a list of
 * started activity class names. initWithHandler must run first, and until then both monitor
 * methods do nothing. The first start after init, or after an app close, dispatches APP_START, and
 * also APP_INSTALL when no install flag is stored in preferences. A stop that removes the last
 * tracked activity, and is not a configuration change, dispatches APP_CLOSE and rearms the start
 * event.
 */
package is.today.restaurants.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsAppStartCloseMonitor {

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    private boolean _shouldDispatchStartupEvent;

    private List<String> _startedActivities;
    private Signal.Handler<TrackEvent> _handler = null;

    @Inject
    public AnalyticsAppStartCloseMonitor() {

    }

    /**
     * Only the first handler is kept; later calls leave the handler, the list and the start flag
     * as they are.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        if (_handler == null) {
            _handler = handler;
            _startedActivities = new LinkedList<String>();
            _shouldDispatchStartupEvent = true;
        }
    }

    public void monitorActivityStarted(TrackEvent startEvent) {
        if (_handler != null) {
            _startedActivities.add(startEvent.activityClassName);
            if (_shouldDispatchStartupEvent) {
                startEvent.activity.getCacheDir();


                TrackEvent appStartEvent = TrackEvent.duplicateEventWithBasicProperties(startEvent, TrackEventType.APP_START);
                _handler.onDispatch(appStartEvent);

                // The flag is written after APP_INSTALL is dispatched, so later launches read it
                // and skip the install event; apply() writes it asynchronously.
                if (isFreshInstall()) {
                    TrackEvent appInstallEvent = TrackEvent.duplicateEventWithBasicProperties(startEvent, TrackEventType.APP_INSTALL);
                    _handler.onDispatch(appInstallEvent);
                    persistInstalledFlag();
                }

                _shouldDispatchStartupEvent = false;
            }
        }
    }


    /**
     * Returns the live list, or null before initWithHandler.
     */
    public List<String> getStartedActivitiesList() {
        return _startedActivities;
    }

    private boolean isFreshInstall() {
        SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
        return !preferences.getBoolean("appInstalled", false);
    }

    private void persistInstalledFlag() {
        SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putBoolean("appInstalled", true);
        prefsEditor.apply();
    }

    /**
     * The list can hold a class name twice and remove drops only one copy, so two starts need two
     * stops before APP_CLOSE. A name that was never added makes remove return false, so nothing is
     * sent. A stop during a configuration change still removes its name but never closes the app.
     */
    public void monitorActivityStopped(TrackEvent stopEvent) {
        // Remove the event related to the closing activity from the list
        if (_handler != null
         && _startedActivities.remove(stopEvent.activityClassName)
         && !stopEvent.isChangingConfigurations
         && _startedActivities.size() == 0) {
            TrackEvent appCloseEvent = TrackEvent.duplicateEventWithBasicProperties(stopEvent, TrackEventType.APP_CLOSE);
            _handler.onDispatch(appCloseEvent);
            _shouldDispatchStartupEvent = true;
        }
    }
}
