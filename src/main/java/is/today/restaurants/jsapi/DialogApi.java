/*
 * Serves the JavaScript bridge's dialogService path. Each call action names a method and a URL:
 * open shows the URL in the app's WebViewActivity, started from whatever activity is current, and
 * openExternal hands the parsed URI to the injected ExternalIntentHandler. getInitJson tells
 * JavaScript the path to use, and the Dagger adapter builds the single instance with its handler.
 */
package is.today.restaurants.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import is.today.restaurants.MainApplication;
import is.today.restaurants.WebViewActivity;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.utils.ExternalIntentHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API to interact with the Javascript DialogService.
 */
@Singleton
public class DialogApi extends JsApiService {
  ExternalIntentHandler _externalIntentHandler;

  @Inject
  public DialogApi(ExternalIntentHandler externalIntentHandler) {
    _externalIntentHandler = externalIntentHandler;
  }

  @Override
  public String getName() {
    return "dialogService";
  }

  @Override
  protected JSONObject getInitJson() {
    JSONObject ret = null;
    
    try {
      ret = new JSONObject();
      ret.put("path", getName());
    }
    catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      // Callers get a null init object when building it fails.
      ret = null;
    }
    
    return ret;
  }
  
  @Override
  protected void call(JsApiAction action) {
    // Both keys are read with getString, so an action lacking either one, even for an unsupported
    // method, ends in the warning below and nothing is opened.
    try {
      String method = action.data.getString("method");
      String url = action.data.getString("url");

      if (method.equals("open")) {
        openUrl(url);
      }
      else if (method.equals("openExternal")) {
        _externalIntentHandler.handleUri(Uri.parse(url));
      }
      else {
        DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
      }
    }
    catch (JSONException e) {
      DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
    }
  }
  
  private void openUrl(String urlStr) {
    Activity currentActivity = MainApplication.getCurrentActivity();

    if (currentActivity != null) {
      Intent webViewIntent = new Intent(currentActivity, WebViewActivity.class);
      webViewIntent.putExtra("url", urlStr);
      // REORDER_TO_FRONT brings a WebViewActivity already in the task to the front rather than
      // stacking another copy on top.
      webViewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      currentActivity.startActivity(webViewIntent);
    }
    else {
      DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
    }
  }
}
