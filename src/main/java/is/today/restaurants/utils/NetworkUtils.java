/*
 * Keeps a cached snapshot of the active network and announces changes through a signal. The
 * constructor hooks the application lifecycle, so each resumed activity registers the shared
 * connectivity receiver and refreshes the snapshot at once, and each paused activity unregisters
 * it. Every refresh ends in the synchronized updateNetworkInfo(NetworkInfo), which compares the
 * new info with the cached one and dispatches only when something changed. isOnline and
 * getNetworkInfo read the cached values under the same lock.
 */
package is.today.restaurants.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.Objects;

import is.today.restaurants.MainApplication;
import is.today.restaurants.signal.Signal;
import is.today.restaurants.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {
    /**
     * Created once in the constructor and exposed read-only through getNetworkChangedSignal;
     * subscribers receive the new snapshot, which may be null.
     */
    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    private boolean                    _isConnected      = false;
    private NetworkInfo                _networkInfo      = null;
    private ConnectivityManager        _connectivityManager;

    /**
     * One receiver instance is shared by every activity context it is registered with.
     */
    private ConnectivityBroadcastReceiver _receiver = new ConnectivityBroadcastReceiver();

    @Inject
    public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, Application app) {
        // Track network state while any activity of the application is resumed.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityResumed(Activity activity) { monitorNetworkState(activity); }
            @Override public void onActivityPaused(Activity activity) { stopMonitoringNetworkState(activity); }
            @Override public void onActivityDestroyed(Activity activity) {}
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        });
        _networkChangedSignal = signalFactory.<NetworkInfo>createSignal();
        _connectivityManager = connectivityManager;
    }


    // Called upon activity resume.
    public void monitorNetworkState(final Context context) {
        context.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        updateNetworkInfo();
    }

    public void stopMonitoringNetworkState(final Context context) {
        // Must follow a matching monitorNetworkState on the same context, because
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver not registered
        // there.
        context.unregisterReceiver(_receiver);
    }

    public void updateNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the overload below
        // records that as offline.
        updateNetworkInfo(cm.getActiveNetworkInfo());
    }

    synchronized void updateNetworkInfo(final NetworkInfo networkInfo) {
        // Fetched lazily only if none was injected; isNetworkMetered reads this field.
        if(_connectivityManager == null) {
            _connectivityManager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        boolean dispatchData = false;
        // Example: the cached info is null and a connected Wi-Fi info arrives, so they differ, the
        // info is stored, _isConnected becomes true and the signal fires. The same values again
        // change nothing, and a later null stores null, sets the flag to false and fires with
        // null.
        if (!areNetworkInfosEqual(_networkInfo, networkInfo)) {
            _networkInfo = networkInfo;
            _isConnected = ((_networkInfo != null) && _networkInfo.isConnected());
            dispatchData = true;
        }
        else if((_networkInfo != null) && (_networkInfo.isConnected() != _isConnected)) {
            _isConnected = _networkInfo.isConnected();
            dispatchData = true;
        }
        if (dispatchData) {
            // Runs while this instance's lock is held, so subscribers already see the updated
            // state.
            _networkChangedSignal.dispatch(_networkInfo);
        }
    }

    public synchronized boolean isOnline() {
        return _isConnected;
    }

    public synchronized NetworkInfo getNetworkInfo() {
        return _networkInfo;
    }


    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    public boolean isNetworkMetered() {
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
    }

    boolean areNetworkInfosEqual(NetworkInfo info1, NetworkInfo info2){

        // The same reference, including both null, counts as equal; exactly one null is unequal;
        // otherwise all nine listed properties must match.
        return (info1 == info2) || !((info1 == null) || (info2 == null)
                || !Objects.equal(info1.getType(), info2.getType())
                || !Objects.equal(info1.getSubtype(), info2.getSubtype())
                || !Objects.equal(info1.getState(), info2.getState())
                || !Objects.equal(info1.getDetailedState(), info2.getDetailedState())
                || !Objects.equal(info1.isAvailable(), info2.isAvailable())
                || !Objects.equal(info1.isFailover(), info2.isFailover())
                || !Objects.equal(info1.isRoaming(), info2.isRoaming())
                || !Objects.equal(info1.getExtraInfo(), info2.getExtraInfo())
                || !Objects.equal(info1.getReason(), info2.getReason()));
    }

}
