// Stand-in for com.facebook.AppEventsLogger of the Facebook Android SDK 3.x (no registry serves that SDK):
// it writes the events to the log (android.util.Log) instead of sending them to Facebook.
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder text = new StringBuilder(eventName).append(" {");
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                text.append(' ').append(key).append('=').append(parameters.get(key));
            }
        }
        // Only writes the event to the log; the SDK's logger queues it for sending to Facebook.
        Log.i(TAG, "app " + applicationId + ": " + text.append(" }"));
    }
}
