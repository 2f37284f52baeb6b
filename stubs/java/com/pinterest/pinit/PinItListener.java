// Stand-in for com.pinterest.pinit.PinItListener of the Pinterest PinIt SDK (no registry serves it).
package com.pinterest.pinit;

import android.util.Log;

/** Told when a pin fails. */
public class PinItListener {

    /** The pin could not be handed over; the default logs the cause. */
    public void onException(Exception e) {
        Log.e("PinIt", "Pinning failed", e);
    }
}
