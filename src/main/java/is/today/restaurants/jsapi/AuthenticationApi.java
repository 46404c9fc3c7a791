package is.today.restaurants.jsapi;

import android.app.Activity;

import is.today.restaurants.LibraryActivity;
import is.today.restaurants.MainApplication;
import is.today.restaurants.auth.AuthenticationProvider;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.entitlement.EntitlementService;
import is.today.restaurants.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>Introduction:</b><br>
 * This class is a JavaScript service used to notify JavaScript of the user's authentication state and token, and to
 * show the sign-in screen on request.
 */
@Singleton
public class AuthenticationApi extends JsApiService {
    // region Fields
    /**
     * The provider of the authentication state.
     */
    private AuthenticationProvider _authenticationProvider;

    /**
     * An event handler used to subscribe to notifications from the provider when the authentication state changes.
     */
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;

    /**
     * An event handler used to subscribe to notifications from the provider when the token changes
     */
    private Signal.Handler<String> _tokenChangedHandler = null;
    // endregion

    // region Constructors
    @Inject AuthenticationApi(AuthenticationProvider authenticationProvider) {
        _authenticationProvider = authenticationProvider;
    }
    // endregion

    // region JsApiService implementation
    @Override public String getName() {
        return "authenticationService";
    }

    /**
     * Both handlers are subscribed before super.onActivate runs, so state changes from then on are
     * pushed to JavaScript.
     */
    @Override public JSONObject onActivate() {
        _authenticationChangedHandler = new Signal.Handler<Boolean>() {
            @Override public void onDispatch(Boolean isAuthenticated) {
                try {
                    // Updates pass a null path. org.json drops a key put with null, so these
                    // updates carry no "path", unlike the init JSON.
                    sendUpdate(getUpdateJson(null, isAuthenticated));
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };

        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        // Only an EntitlementService exposes a token signal. Other providers never push token-only
        // updates.
        if (_authenticationProvider instanceof EntitlementService) {
            _tokenChangedHandler = new Signal.Handler<String>() {
                @Override public void onDispatch(String token) {
                    try {
                        // The dispatched token is not used; getTokenUpdateJson reads the current
                        // token from the provider again.
                        sendUpdate(getTokenUpdateJson(null));
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                    }
                }
            };

            ((EntitlementService)_authenticationProvider).getTokenChangedSignal().add(_tokenChangedHandler);
        }

        return super.onActivate();
    }

    @Override protected JSONObject getInitJson() {
        JSONObject retval = null;

        try {
            retval = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }

        return retval;
    }

    @Override protected void call(final JsApiAction action) {
        try {
            JSONObject data = action.data;

            String method = data.getString("method");

            // A sign-in request is ignored while the user is already authenticated. Methods other
            // than displaySignIn are ignored without a log entry.
            if (method.equals("displaySignIn") && !_authenticationProvider.isAuthenticated()) {
                final Activity currentActivity = MainApplication.getCurrentActivity();

                // The sign-in screen is shown only when the current activity is a LibraryActivity.
                // It always runs on that activity's UI thread, whatever thread call runs on.
                if (currentActivity instanceof LibraryActivity) {
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((LibraryActivity)currentActivity).showAuthentication();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }
    // endregion

    // region Private methods
    private JSONObject getTokenUpdateJson(String path) throws JSONException {
        //Passing null isAuthenticated as this update has to do with only the token update.
        return getUpdateJson(path, null);
    }

    /**
     * Builds {"path": path, "update": {...}}. With a null isAuthenticated only "token" is set, for
     * example {"update":{"token":"abc"}}. For a provider that is not an EntitlementService, with
     * false, it gives {"update":{"isUserAuthenticated":false,"userName":"","token":""}}.
     */
    private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException {
        JSONObject retval = new JSONObject();
        JSONObject update = new JSONObject();
        String token = null;
        String userName = null;

        //If the authentication provider is of type EntitlementService, it can return us a token.
        if (_authenticationProvider instanceof EntitlementService) {
            EntitlementService entitlementService = (EntitlementService) _authenticationProvider;
            token = entitlementService.getToken();
            userName = entitlementService.getUserName();
        }

        retval.put("path", path);

        // isUserAuthenticated and userName are sent only for authentication updates. The token is
        // always sent, as "" when there is none.
        if (isAuthenticated != null) {
            update.put("isUserAuthenticated", isAuthenticated);
            update.put("userName", userName == null ? "" : userName);
        }

        update.put("token", token == null ? "" : token);
        retval.put("update", update);
        return retval;
    }
    // endregion
}
