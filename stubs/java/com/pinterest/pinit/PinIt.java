// Stand-in for com.pinterest.pinit.PinIt of the Pinterest PinIt SDK (no registry serves it). It hands the pin
// (url, image, description) to the system as an ACTION_VIEW intent for Pinterest's pin-create page, which the
// Pinterest app or a browser opens, and tells the listener when that fails.
package com.pinterest.pinit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class PinIt {

    private static final String TAG = "PinIt";
    private static final String PIN_CREATE_URL = "https://www.pinterest.com/pin/create/button/";

    private static String partnerId;
    private static boolean debugMode;

    private String url;
    private String imageUrl;
    private String description;
    private PinItListener listener;

    public static void setPartnerId(String id) {
        partnerId = id;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public PinIt() {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setListener(PinItListener listener) {
        this.listener = listener;
    }

    /** Opens the pin-create page; a pin needs an image, and the listener hears of a failure. */
    public void doPinIt(Context context) {
        PinItListener pinListener = listener != null ? listener : new PinItListener();
        if (imageUrl == null || imageUrl.length() == 0) {
            pinListener.onException(new IllegalArgumentException("A pin needs an image URL."));
            return;
        }
        Uri.Builder pin = Uri.parse(PIN_CREATE_URL).buildUpon().appendQueryParameter("media", imageUrl);
        if (url != null) {
            pin.appendQueryParameter("url", url);
        }
        if (description != null) {
            pin.appendQueryParameter("description", description);
        }
        Uri uri = pin.build();
        if (debugMode) {
            Log.d(TAG, "Partner " + partnerId + " pins " + uri);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            pinListener.onException(e);
        }
    }
}
