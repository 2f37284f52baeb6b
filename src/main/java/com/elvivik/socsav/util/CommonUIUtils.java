/*
 * Static helpers shared across screens, with a private constructor so the class is never
 * instantiated. showAlertDialog resolves its message id to text and hands off to
 * showAlertStringDialog, so both paths build the same OK-only dialog.
 */
package com.elvivik.socsav.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small shared helpers: a null-or-empty string test, OK-only alert dialogs and hiding the soft
 * keyboard.
 */
public class CommonUIUtils {

    private CommonUIUtils() {}

    public static boolean isNullOrEmpty(String s) {
        // Only null and the zero-length string count as empty, so a string of spaces returns
        // false.
        return s == null || s.length() == 0;
    }

    /**
     * Shows an OK-only dialog; the message id comes first, the title id second.
     */
    public static void showAlertDialog(Context context, int messageResId, int titleResId) {
        showAlertStringDialog(context, context.getString(messageResId), titleResId);
    }

    /**
     * Shows an OK-only dialog with a server-provided message. The context must be able to show a
     * window (an Activity).
     */
    public static void showAlertStringDialog(Context context, String message, int titleResId) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Hides the soft keyboard from the activity's focused view, if there is one.
     */
    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // With no focused view there is no window token to hide the keyboard from, so the method
        // does nothing.
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard open if the user explicitly forced it open.
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
