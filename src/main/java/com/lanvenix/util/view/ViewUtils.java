/*
 * Static helpers that apply a background, visibility or content description to a view; every
 * helper except setBackground does nothing when the view is null.
 */
package com.lanvenix.util.view;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.util.CompatUtil;

/**
 * View class for generic methods used with views
 */
public final class ViewUtils {

    /**
     * The private constructor stops outside code from instantiating this class of static helpers.
     */
    private ViewUtils() {}

    @TargetApi(16)
    public static void setBackground(View v, Drawable d) {
        //Compatibility with SDK 15 and below.
        if (CompatUtil.VIEW_SET_BG_DRAWABLE_DEPRECATED) {
            v.setBackground(d);
        } else {
            //noinspection deprecation
            v.setBackgroundDrawable(d);
        }

    }

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setContentDescription(View view, int contentDescriptionResId) {
        if (view != null) {
            // The string resource is resolved through the application context, not the view's own
            // context.
            String contentDescription =
                    SocialSavingsApplication.getContext().getString(contentDescriptionResId);

            view.setContentDescription(contentDescription);
        }
    }

    public static void setContentDescription(View view, CharSequence contentDescription) {
        if (view != null) {
            view.setContentDescription(contentDescription);
        }
    }
}
