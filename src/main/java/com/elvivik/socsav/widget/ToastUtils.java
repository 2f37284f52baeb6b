/*
 * Builds toasts from custom layouts themed with a light Holo dialog style and shows them above the
 * bottom edge of the screen. Error toasts carry a title and an optional message, and they are
 * rate-limited through a shared static timestamp so a burst of failures shows only one toast.
 * Success and recoverable-error toasts use a single-line layout and skip the rate limit. Every
 * variant ends in showToast, which sets position, view and duration.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;

/**
 * Utility class to encapsulate common toast methods
 */
public final class ToastUtils {

    /**
     * Time of the last error toast actually shown; suppressed calls do not update it, so they
     * never extend the quiet window.
     */
    private static long lastErrorToastTimestamp = 0l;
    /**
     * Example: an error toast shown at t=10000 blocks calls up to t=12000, because 10000+2000 must
     * be strictly less than the current time.
     */
    private static long MIN_ERROR_TOAST_INTERVAL_MS = 2000l; // 2 seconds

    // Private constructor for utility class. This class should not be instantiated.
    private ToastUtils() {

    }

    public static void showNoNetworkToast() {
        showErrorToast(R.string.no_network_error_title, R.string.no_network_error_message);
    }

    /**
     * Passing 0 as the message id hides the message line, leaving only the title.
     */
    public static void showErrorToast(int errorTitleResId) {
        showErrorToast(errorTitleResId, 0);
    }

    public static void showErrorToast(int errorTitleResId, int errorMessageResId) {
        showErrorToast(errorTitleResId, errorMessageResId, Toast.LENGTH_LONG);
    }

    public static void showErrorToast(int errorTitleResId, int errorMessageResId, int toastLength) {

        // check if enough time has passed to showing the next error toast to avoid spam
        if ((ToastUtils.lastErrorToastTimestamp + ToastUtils.MIN_ERROR_TOAST_INTERVAL_MS) < System.currentTimeMillis()) {
            // Created fresh from the application context on each call, so this can be called
            // without an Activity at hand.
            Context context = new ContextThemeWrapper(SocialSavingsApplication.getContext(), android.R.style.Theme_Holo_Light_Dialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            final View errorToastView = inflater.inflate(R.layout.error_toast, null);

            TextView textView = (TextView) errorToastView.findViewById(R.id.error_toast_title);
            textView.setText(errorTitleResId);

            textView = (TextView) errorToastView.findViewById(R.id.error_toast_message);
            // Resource id 0 means no message; the view is set to GONE so it takes no space.
            if (errorMessageResId != 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(errorMessageResId);
            } else {
                textView.setVisibility(View.GONE);
            }

            // save the system time of when we show this toast
            ToastUtils.lastErrorToastTimestamp = System.currentTimeMillis();

            showToast(context, errorToastView, toastLength);
        }
    }

    /**
     * Recoverable errors are shown with the success layout and short duration, and they are not
     * subject to the error rate limit.
     */
    public static void showRecoverableErrorToast(int recoverableErrorTitleResId) {
        showSuccessToast(recoverableErrorTitleResId);
    }

    /**
     * Despite the parameter name, this overload takes the literal text to show, not a resource id.
     */
    public static void showSuccessToast(String successTitleResId) {

        Context context = new ContextThemeWrapper(SocialSavingsApplication.getContext(), android.R.style.Theme_Holo_Light_Dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View successToastView = inflater.inflate(R.layout.success_toast, null);

        // The cast requires the root of the success_toast layout to be a TextView.
        TextView textView = (TextView) successToastView;
        textView.setText(successTitleResId);

        showToast(context, textView, Toast.LENGTH_SHORT);

    }

    /**
     * Same as the String showSuccessToast but with the long duration.
     */
    public static void showSuccessToastLong(String successTitleResId) {

        Context context = new ContextThemeWrapper(SocialSavingsApplication.getContext(), android.R.style.Theme_Holo_Light_Dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View successToastView = inflater.inflate(R.layout.success_toast, null);

        TextView textView = (TextView) successToastView;
        textView.setText(successTitleResId);

        showToast(context, textView, Toast.LENGTH_LONG);

    }


    public static void showSuccessToast(int successTitleResId) {
        Context context = new ContextThemeWrapper(SocialSavingsApplication.getContext(), android.R.style.Theme_Holo_Light_Dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View successToastView = inflater.inflate(R.layout.success_toast, null);

        TextView textView = (TextView) successToastView;
        textView.setText(successTitleResId);

        showToast(context, textView, Toast.LENGTH_SHORT);

    }


    private static void showToast(Context context, View toastView, int toastLength) {
        // The vertical offset comes from a dimension resource, raising the toast from the bottom
        // edge while it stays horizontally centered.
        int yOffset = context.getResources().getDimensionPixelOffset(R.dimen.toast_y_offset);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, yOffset);
        toast.setView(toastView);
        toast.setDuration(toastLength);
        toast.show();
    }
}
