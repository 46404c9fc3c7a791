/*
 * JavaScript bridge service, under the path "settingsService", that reports the analytics tracking
 * state and lets page script open the native settings screen. getInitJson supplies the initial
 * tracking state, and call handles incoming actions. onActivate subscribes to the tracker's
 * enabled signal so that later changes are pushed to the page through sendUpdate.
 */
package is.today.restaurants.jsapi;

import android.app.Activity;
import android.content.Intent;

import is.today.restaurants.MainApplication;
import is.today.restaurants.analytics.TrackerService;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.library.settings.SettingsActivity;
import is.today.restaurants.signal.Signal;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsApi extends JsApiService {

  private Signal.Handler<Boolean> _changeHandler = null;
  private TrackerService _trackerService = null;

  @Inject
  public SettingsApi(TrackerService trackerService) {
    _trackerService = trackerService;
  }

  @Override
  public String getName() {
    return "settingsService";
  }

  /**
   * Builds {"path":"settingsService","update":{"analytics":{"update":{"isEnabled":<tracker
   * state>,"isSupported":true}}}}. Any JSONException yields null rather than a partial object.
   */
  @Override
  protected JSONObject getInitJson() {
    JSONObject initObj = null;
    try {
      initObj = new JSONObject();
      JSONObject data = new JSONObject();
      initObj.put("path", getName());

      JSONObject analyticsFeature = new JSONObject();
      analyticsFeature.put("isEnabled", _trackerService.getTrackerEnabled());
      analyticsFeature.put("isSupported", true);

      JSONObject update = new JSONObject();
      update.put("update", analyticsFeature);
      data.put("analytics", update);
      initObj.put("update", data);

    }
    catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      initObj = null;
    }
    return initObj;
  }

  @Override
  protected void call(JsApiAction action) {
    try {
      // A missing "method" key throws JSONException, which is logged as a warning below. Any
      // method name other than displaySettingsDialog is only logged.
      String method = action.data.getString("method");
      if (method.equals("displaySettingsDialog")) {
        final Activity activity = MainApplication.getCurrentActivity();
        if (activity == null) {
          DpsLog.e(DpsLogCategory.JS_BRIDGE, "Cannot display the settings because the currentActivity is null");
          return;
        }
        final Intent intent = new Intent(activity, SettingsActivity.class);
        // REORDER_TO_FRONT brings an already running settings activity forward instead of stacking
        // a second one; the request code is 0.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivityForResult(intent, 0);
      }
      else {
        DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
      }
    }
    catch (JSONException jsonException) {
      DpsLog.w(DpsLogCategory.JS_BRIDGE, jsonException, "Method not found on call action");
    }
  }

  @Override
  public JSONObject onActivate() {

    // Each dispatch sends {"path":"settingsService","update":{"isEnabled":value}} tagged
    // "analytics", matching the isEnabled field in the init payload.
    _changeHandler = new Signal.Handler<Boolean>() {
      @Override
      public void onDispatch(Boolean isEnabled) {
        JSONObject changeMessage = new JSONObject();
        JSONObject update = new JSONObject();
        try {
          changeMessage.put("path", getName());
          update.put("isEnabled", isEnabled);
          changeMessage.put("update", update);
          sendUpdate(changeMessage, "analytics");
        }
        catch (JSONException e) {
          DpsLog.e(DpsLogCategory.JS_BRIDGE, e);

        }
      }
    };
    _trackerService.getTrackerEnabledSignal().add(_changeHandler);
    // The handler is registered before the superclass activation result is returned.
    return super.onActivate();
  }

}
