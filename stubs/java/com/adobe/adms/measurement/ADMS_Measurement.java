// Stand-in for com.adobe.adms.measurement.ADMS_Measurement of the Adobe ADMS (SiteCatalyst) measurement SDK
// (no registry serves it): it gathers the variables it is given and logs (android.util.Log) each hit
// (track, trackLink) with them, instead of sending it to the tracking server.
package com.adobe.adms.measurement;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

public class ADMS_Measurement {

    private static final String TAG = "ADMS_Measurement";

    private static ADMS_Measurement instance;

    private final Map<String, String> vars = new TreeMap<String, String>();
    private String reportSuiteIds;
    private String trackingServer;
    private boolean debugLogging;

    private ADMS_Measurement() {
    }

    public static synchronized ADMS_Measurement sharedInstance(Context context) {
        if (instance == null) {
            instance = new ADMS_Measurement();
        }
        return instance;
    }

    public void setCharSet(String charSet) {
        log("charSet " + charSet);
    }

    /**
     * Here this is only logged, and only under debug logging, so it changes nothing. The real SDK
     * uses the setting to send its hits over https.
     */
    public void setSSL(boolean ssl) {
        log("ssl " + ssl);
    }

    public synchronized void configureMeasurement(String reportSuiteIDs, String trackingServer) {
        this.reportSuiteIds = reportSuiteIDs;
        this.trackingServer = trackingServer;
        log("report suites " + reportSuiteIDs + " on " + trackingServer);
    }

    public void setOfflineTrackingEnabled(boolean enabled) {
        log("offline tracking " + enabled);
    }

    public synchronized void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public void setAppState(String pageName) {
        setVar("appState", pageName);
    }

    public void setChannel(String channel) {
        setVar("channel", channel);
    }

    public void setAppSection(String section) {
        setVar("appSection", section);
    }

    public void setProp(int propNumber, String value) {
        setVar("prop" + propNumber, value);
    }

    public void setEvar(int evarNumber, String value) {
        setVar("eVar" + evarNumber, value);
    }

    public void setListVar(int listNumber, String value) {
        setVar("list" + listNumber, value);
    }

    public void setEvents(String events) {
        setVar("events", events);
    }

    public void setCampaign(String campaign) {
        setVar("campaign", campaign);
    }

    public void setProducts(String products) {
        setVar("products", products);
    }

    public void startActivity(Activity activity) {
        log("activity started: " + activity.getClass().getSimpleName());
    }

    public void stopActivity() {
        log("activity stopped");
    }

    public synchronized void track() {
        Log.i(TAG, "track " + reportSuiteIds + "@" + trackingServer + " " + vars);
    }

    public synchronized void trackLink(String linkURL, String linkType, String linkName,
                                       Hashtable<String, Object> contextData, Hashtable<String, Object> variables) {
        Log.i(TAG, "trackLink " + reportSuiteIds + "@" + trackingServer + " url=" + linkURL + " type=" + linkType
                + " name=" + linkName + " contextData=" + contextData + " variables=" + variables + " " + vars);
    }

    public synchronized void clearVars() {
        vars.clear();
    }

    private synchronized void setVar(String name, String value) {
        if (value == null) {
            vars.remove(name);
        } else {
            vars.put(name, value);
        }
    }

    private synchronized void log(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
