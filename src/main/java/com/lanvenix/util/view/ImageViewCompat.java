/*
 * Sets an ImageView's image alpha (0 to 255), using setImageAlpha when CompatUtil reports support
 * and the older int setAlpha otherwise.
 */
package com.lanvenix.util.view;

import android.annotation.TargetApi;
import android.widget.ImageView;

import com.elvivik.socsav.util.CompatUtil;

public class ImageViewCompat {

    @TargetApi(16)
    public static void setAlpha(ImageView imageView, int alpha) {
        //Compatibility with SDK 15 and below
        if (CompatUtil.SET_IMAGE_ALPHA_SUPPORTED) {
            imageView.setImageAlpha(alpha);
        } else {
            imageView.setAlpha(alpha);
        }
    }
}
