/*
 * Stand-in for the third-party analytics SDK class com.adobe.adms.measurement.ADMS_Measurement, which
 * cannot be had. It keeps the variables the app sets, records each track()/trackLink() as a hit in
 * memory and prints one line for it. Nothing goes over the network.
 */
package com.adobe.adms.measurement;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One shared measurement object holding the current variables; each hit is an immutable snapshot
 * of them. getHits, clear and awaitHits let tests read what was sent.
 */
public class ADMS_Measurement
{
    private static final ADMS_Measurement _instance = new ADMS_Measurement();

    private final List<Hit> _hits = new ArrayList<Hit>();
    private String _reportSuiteIds, _trackingServer, _visitorID, _charSet, _currencyCode;
    private String _events, _products, _appState;
    private boolean _offlineTrackingEnabled, _activityStarted;
    private final Map<Integer, String> _evars = new TreeMap<Integer, String>();
    private final Map<Integer, String> _props = new TreeMap<Integer, String>();

    /** What one track() or trackLink() sent. The link fields are null for track(). */
    public static final class Hit
    {
        public final String reportSuiteIds, trackingServer, visitorID, charSet, currencyCode;
        public final String events, products, appState, linkUrl, linkType, linkName;
        public final boolean offlineTrackingEnabled, activityStarted;
        public final Map<Integer, String> evars, props;
        public final Map<String, Object> contextData;

        private Hit(ADMS_Measurement m, String url, String type, String name, Hashtable<String, Object> data)
        {
            reportSuiteIds = m._reportSuiteIds; trackingServer = m._trackingServer; visitorID = m._visitorID;
            charSet = m._charSet; currencyCode = m._currencyCode;
            events = m._events; products = m._products; appState = m._appState;
            offlineTrackingEnabled = m._offlineTrackingEnabled; activityStarted = m._activityStarted;
            evars = Collections.unmodifiableMap(new TreeMap<Integer, String>(m._evars));
            props = Collections.unmodifiableMap(new TreeMap<Integer, String>(m._props));
            linkUrl = url; linkType = type; linkName = name;
            contextData = data == null ? null : Collections.unmodifiableMap(new Hashtable<String, Object>(data));
        }

        @Override
        public String toString()
        {
            return String.format("rsid=%s events=%s pageName=%s products=%s currency=%s link=%s evars=%s props=%s",
                    reportSuiteIds, events, appState, products, currencyCode, linkName, evars, props);
        }
    }

    public static ADMS_Measurement sharedInstance(Context context) { return _instance; }

    public synchronized void configureMeasurement(String reportSuiteIds, String trackingServer)
    {
        _reportSuiteIds = reportSuiteIds;
        _trackingServer = trackingServer;
    }

    public synchronized void startActivity(Context activity) { _activityStarted = true; }
    public synchronized void stopActivity() { _activityStarted = false; }
    public synchronized void setVisitorID(String visitorID) { _visitorID = visitorID; }
    public synchronized void setCharSet(String charSet) { _charSet = charSet; }
    public synchronized void setCurrencyCode(String currencyCode) { _currencyCode = currencyCode; }
    public synchronized void setOfflineTrackingEnabled(boolean enabled) { _offlineTrackingEnabled = enabled; }
    public synchronized void setEvents(String events) { _events = events; }
    public synchronized void setProducts(String products) { _products = products; }
    public synchronized void setAppState(String appState) { _appState = appState; }

    /** A null value clears the slot. */
    public synchronized void setEvar(int num, String value) { put(_evars, num, value); }
    public synchronized void setProp(int num, String value) { put(_props, num, value); }

    public synchronized void track() { record(new Hit(this, null, null, null, null)); }

    public synchronized void trackLink(String url, String linkType, String linkName, Hashtable<String, Object> contextData, Hashtable<String, Object> variables)
    {
        record(new Hit(this, url, linkType, linkName, contextData));
    }

    /** The hits recorded so far, oldest first. */
    public synchronized List<Hit> getHits() { return new ArrayList<Hit>(_hits); }

    /** Forgets the hits and every variable. */
    public synchronized void clear()
    {
        _hits.clear(); _evars.clear(); _props.clear();
        _reportSuiteIds = _trackingServer = _visitorID = _charSet = _currencyCode = _events = _products = _appState = null;
        _offlineTrackingEnabled = _activityStarted = false;
    }

    /** Waits until at least count hits are recorded or timeoutMs passes; returns the hits then. */
    public synchronized List<Hit> awaitHits(int count, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; _hits.size() < count && left > 0; left = end - System.currentTimeMillis())
            wait(left);
        return getHits();
    }

    private static void put(Map<Integer, String> slots, int num, String value)
    {
        if (value == null) slots.remove(num); else slots.put(num, value);
    }

    private synchronized void record(Hit hit)
    {
        _hits.add(hit);
        System.out.println("ADMS_Measurement hit " + _hits.size() + ": " + hit);
        notifyAll();
    }
}
