/*
 * Passes the active network info to NetworkUtils whenever a connectivity broadcast arrives. The
 * receiver is not built by the injector, so onReceive injects itself from the application graph
 * before using _networkUtils.
 */
package is.today.restaurants.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import is.today.restaurants.MainApplication;

import javax.inject.Inject;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver
{
    @Inject
    NetworkUtils _networkUtils;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        MainApplication app = (MainApplication) context.getApplicationContext();
        app.getApplicationGraph().inject(this);
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that null is passed on
        // as is.
        _networkUtils.updateNetworkInfo(connManager.getActiveNetworkInfo());
    }
}
