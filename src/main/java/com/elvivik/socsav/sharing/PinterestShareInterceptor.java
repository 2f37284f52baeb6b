/*
 * Sends a share to Pinterest through the PinIt SDK instead of launching the Pinterest app's own
 * share activity. ShareDialogFragment looks the interceptor up by the package name it returns and,
 * when the user picks that app, calls onShareIntercepted with the prepared intent. The URL, image
 * URL and message extras become the pin's URL, image and description.
 */
package com.elvivik.socsav.sharing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.pinterest.pinit.PinIt;
import com.pinterest.pinit.PinItListener;
import com.elvivik.socsav.R;

public class PinterestShareInterceptor extends ShareTargetInterceptor {

    private static final String TAG = PinterestShareInterceptor.class.getSimpleName();

    /**
     * ShareDialogFragment matches this against each share target's package to route that target
     * here.
     */
    private static final String PACKAGE_NAME = "com.pinterest";

    private static final String DEFAULT_URL = "https://images.example/assets/img/share-128.png";

    /**
     * Nothing is read from the parcel; a recreated interceptor is simply a new instance.
     */
    public static final Parcelable.Creator<PinterestShareInterceptor> CREATOR = new Parcelable.Creator<PinterestShareInterceptor>() {
        @Override
        public PinterestShareInterceptor createFromParcel(Parcel source) {
            return new PinterestShareInterceptor();
        }

        @Override
        public PinterestShareInterceptor[] newArray(int size) {
            return new PinterestShareInterceptor[size];
        }
    };

    @Override
    public String getInterceptedPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    public void onShareIntercepted(Intent intent, final Activity activity) {
        // The partner id and debug flag are set on the PinIt class before each pin is built.
        PinIt.setPartnerId(activity.getString(R.string.pinterest_dev_id));
        PinIt.setDebugMode(false);

        PinIt pin = new PinIt();

        Bundle extras = intent.getExtras();

        // A URL extra is required. Without one (launchShare puts the key even for a null URL), the
        // user sees a failure toast and nothing is pinned.
        if (extras.getString(ShareDialogFragment.EXTRA_URL) != null) {

            String url = extras.getString(ShareDialogFragment.EXTRA_URL);
            pin.setUrl(url);

            // A missing image URL falls back to DEFAULT_URL, so a pin built here always has an
            // image.
            String imageUrl = extras.getString(ShareDialogFragment.EXTRA_IMAGE_URL, null);

            if (imageUrl != null) {
                pin.setImageUrl(imageUrl);
            } else {
                pin.setImageUrl(DEFAULT_URL);
            }

            // Pinterest stores the description for the pin
            if (extras.containsKey(ShareDialogFragment.EXTRA_MESSAGE)) {
                pin.setDescription(extras.getString(ShareDialogFragment.EXTRA_MESSAGE));
            }

            pin.setListener(new PinItListener() {

                // Failures raised by the SDK show the same toast as a missing URL, then run the
                // listener's default handling.
                @Override
                public void onException(Exception e) {
                    Toast.makeText(activity, R.string.share_pinterest_failed, Toast.LENGTH_SHORT).show();
                    super.onException(e);
                }

            });

            pin.doPinIt(activity);

        } else {
            Toast.makeText(activity, R.string.share_pinterest_failed, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Tried to share to Pinterest without a URL.");
        }
    }

}
