package is.today.restaurants.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.purchasing.PurchasingServiceFactory;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.utils.DeviceUtils;
import is.today.restaurants.utils.NetworkType;
import is.today.restaurants.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>Introduction:</b><br>
 * This class is a JavaScript service used to pass device network data, device id, device name to JavaScript.
 */
@Singleton
public class DeviceApi extends JsApiService{
    // region Fields
    /**
     * This field is used to pass device id, type,etc. to the Javascript side.
     */
    DeviceUtils _deviceUtils;

    /**
     * This field is used to pass network state to the Javascript side. Also listens
     * to network change events to notify the Javascript side of the network change.
     */
    NetworkUtils _networkUtils;

    /**
     * This field is used to check if the purchasing feature is enabled.
     */
    PurchasingServiceFactory _purchasingServiceFactory;

    /**
     * Signal handler for network change events.
     */
    private Signal.Handler<NetworkInfo> _networkChangeHandler = null;
    // endregion

    // region Constructors
    @Inject DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils,
                      PurchasingServiceFactory purchasingServiceFactory)  {
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _purchasingServiceFactory = purchasingServiceFactory;
    }
    // endregion

    // region JsApiService implementation
    @Override public String getName() {
        return "deviceService";
    }

    @Override protected JSONObject getInitJson() {
        JSONObject retval = null;

        try {
            retval = new JSONObject();
            JSONObject update = new JSONObject();
            retval.put("path", getName());
            update.put("deviceId", _deviceUtils.getDeviceId());
            update.put("os", "Android " + Build.VERSION.RELEASE);
            update.put("deviceName", _deviceUtils.getDeviceName());

            // Purchasing is reported as enabled exactly when the factory returns a non-null
            // service.
            update.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
            update.put("isOnline", _networkUtils.isOnline());
            update.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
            // Sends the same value as deviceId under a second key.
            update.put("omnitureVisitorId", _deviceUtils.getDeviceId());
            retval.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            retval = null;
        }

        return retval;
    }

    /**
     * The network handler is subscribed before super.onActivate runs, so later network changes are
     * pushed to JavaScript.
     */
    @Override public JSONObject onActivate() {
        _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
            @Override public void onDispatch(NetworkInfo networkInfo) {
                // A null NetworkInfo is treated as offline. While offline, networkType is always
                // UNKNOWN rather than derived from the info.
                boolean hasConnection = networkInfo == null ? false : networkInfo.isConnected();
                // Change updates carry no "path", only networkType and isOnline.
                JSONObject retval = new JSONObject();
                JSONObject update = new JSONObject();

                try {
                    update.put("networkType", hasConnection ? NetworkType.getNetworkType(networkInfo).toString() :
                            NetworkType.UNKNOWN.toString());
                    update.put("isOnline", hasConnection);
                    retval.put("update", update);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }

                sendUpdate(retval);
            }
        };

        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);

        return super.onActivate();
    }
    // endregion
}
