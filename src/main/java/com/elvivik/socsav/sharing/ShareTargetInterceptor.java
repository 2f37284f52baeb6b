package com.elvivik.socsav.sharing;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Diverts shares aimed at one package to custom code instead of starting that app's activity.
 * The base class holds no state, so it writes nothing to a parcel; each subclass supplies its own
 * CREATOR.
 */
public abstract class ShareTargetInterceptor implements Parcelable {

    /**
     * The package whose share targets are intercepted, e.g. "com.pinterest".
     */
    public abstract String getInterceptedPackageName();

    /**
     * Called instead of starting the chosen activity. The intent already names that activity.
     */
    public abstract void onShareIntercepted(Intent intent, Activity activity);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // no state to write
    }
}
