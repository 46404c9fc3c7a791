package is.today.restaurants.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;

import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.ExternalIntentHandler;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>Introduction:</b><br>
 * This class is a JavaScript service used to pass application configuration data to JavaScript and to tell it
 * whether a URL can be opened.
 */
public class ConfigurationApi extends JsApiService {
    // region Fields
    /**
     * This field is used to pass the application id and version to the Javascript side.
     */
    private DeviceUtils _deviceUtils;

    /**
     * This field is used to check whether external uris can be opened.
     */
    private ExternalIntentHandler _externalIntentHandler;
    // endregion

    // region Constructors
    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler)  {
        _deviceUtils = deviceUtils;
        _externalIntentHandler = externalIntentHandler;
    }
    // endregion

    // region JsApiService implementation
    @Override public String getName() {
        return "configurationService";
    }

    /**
     * Returns null if building the JSON fails, instead of a partly filled object.
     */
    @Override protected JSONObject getInitJson() {
        JSONObject retval = null;

        try {
            retval = new JSONObject();
            JSONObject update = new JSONObject();
            retval.put("path", getName());
            update.put("applicationID", _deviceUtils.getApplicationId());
            update.put("applicationVersion", _deviceUtils.getMarketingVersion());
            // Sent next to applicationVersion: the first value is the viewer version, the second
            // the marketing version from DeviceUtils.
            update.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());
            retval.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            retval = null;
        }

        return retval;
    }

    @Override protected void call(JsApiAction action) {
        try {
            JSONObject data = action.data;
            String method = data.getString("method");
            String callbackId = null;

            if (method.equals("canOpenURL")) {
                // getString throws when "url" or "callbackId" is absent. The call is then logged
                // and JavaScript gets no reply.
                String url = data.getString("url");
                callbackId = data.getString("callbackId");

                // Empty strings pass getString, so they are filtered here. They too get no reply.
                if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId)) {
                    JSONObject retval = new JSONObject();
                    JSONObject update = new JSONObject();
                    update.put("callbackId", callbackId);
                    update.put("urlCanBeOpened", canUrlBeOpened(url));
                    // The reply has no "path". JavaScript matches it to the request only through
                    // callbackId.
                    retval.put("update", update);

                    sendUpdate(retval);
                }
            }
            else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE,
                        "Warning: the method received from javascript is not supported by native viewer");
            }

        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }
    // endregion

    // region Methods
    private boolean canUrlBeOpened(String url) {
        // Any exception, from parsing or from the handler check, is swallowed and reported as
        // false.
        boolean canBeOpened = false;

        try {
            Uri uri = Uri.parse(url);
            canBeOpened = _externalIntentHandler.canHandleUri(uri);
        }
        catch (Exception e) {}

        return canBeOpened;
    }
    // endregion
}
