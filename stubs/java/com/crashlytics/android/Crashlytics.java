// Stand-in for com.crashlytics.android.Crashlytics of the Crashlytics SDK (no registry serves it):
// it logs (android.util.Log) what it is given instead of reporting to Crashlytics.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    public static void start(Context context) {
        // Only logs the package name; Crashlytics itself starts crash reporting here.
        Log.i("Crashlytics", "start for " + context.getPackageName());
    }
}
