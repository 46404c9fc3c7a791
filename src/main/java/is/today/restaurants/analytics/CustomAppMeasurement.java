/*
 * Wraps the ADMS_Measurement tracker obtained for the application context and forwards each call
 * to it unchanged, adding no state or checks of its own.
 */
package is.today.restaurants.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.Hashtable;

public class CustomAppMeasurement
{
    private final ADMS_Measurement _tracker;

    public CustomAppMeasurement(Context applicationContext)
    {
        // The tracker is fetched once through sharedInstance, and every later method call goes to
        // that same object.
        _tracker = ADMS_Measurement.sharedInstance(applicationContext);
    }

    public void startActivity(Activity activity)
    {
        _tracker.startActivity(activity);
    }

    public void stopActivity()
    {
        _tracker.stopActivity();
    }

    public void setProducts(String products)
    {
        _tracker.setProducts(products);
    }

    public void setAppState(String appState)
    {
        _tracker.setAppState(appState);
    }

    public void setEvents(String events)
    {
        _tracker.setEvents(events);
    }

    public void setEvar(int num, String value)
    {
        _tracker.setEvar(num, value);
    }

    public void setProp(int num, String value)
    {
        _tracker.setProp(num, value);
    }

    /**
     * Forwards to the library's setVisitorID, whose capitalisation differs from this method's
     * name.
     */
    public void setVisitorId(String visitorId)
    {
        _tracker.setVisitorID(visitorId);
    }

    /**
     * The key and server are passed straight through; this class neither stores nor validates
     * them.
     */
    public void configureMeasurement(String secretKey, String trackingServer)
    {
        _tracker.configureMeasurement(secretKey, trackingServer);
    }

    public void setCharSet(String charSet)
    {
        _tracker.setCharSet(charSet);
    }

    public void setCurrencyCode(String currencyCode)
    {
        _tracker.setCurrencyCode(currencyCode);
    }

    public void setOfflineTrackingEnabled(boolean enabled)
    {
        _tracker.setOfflineTrackingEnabled(enabled);
    }

    public void track()
    {
        _tracker.track();
    }

    /**
     * Both hashtables are handed on as given; this method makes no copy of them.
     */
    public void trackLink(String url, String linkType, String linkName, Hashtable<String, Object> data,Hashtable<String, Object> referralData)
    {
        _tracker.trackLink(url, linkType, linkName, data, referralData);
    }
}
