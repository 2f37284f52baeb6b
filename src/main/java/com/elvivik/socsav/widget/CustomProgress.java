package com.elvivik.socsav.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.util.CustomFontUtil;

/**
 * Holds one dialog in static state for the whole app, so at most one is tracked at a time.
 */
public class CustomProgress {

	private static Dialog progressDialog = null;
	private static CustomFontUtil customFontUtil;

	/**
	 * This method is used to show dialog having a progress bar.
	 * @param context
	 * @param msg
	 * @param cancelable
	 */
	public static void showProgressDialog(final Context context, final String msg, final boolean cancelable) {

		// An earlier dialog is dismissed first, so a new call replaces it rather than stacking.
		removeProgressDialog();
        // The context must be an Activity, or this cast throws.
        Activity a = (Activity) context;
        if(!a.isFinishing()) {
            progressDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            customFontUtil = new CustomFontUtil(context);
            // Must come after customFontUtil is assigned, because setViewMessage uses it.
            setViewMessage(context, msg);

            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    // Back and search are swallowed, so the user cannot dismiss the dialog.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                        case KeyEvent.KEYCODE_SEARCH:
                            return true;
                    }
                    return false;
                }
            });
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
	}

    private static boolean isCallerFinishing(Context context) {
        Activity caller = (Activity) context;
        return caller.isFinishing();
    }

	/**
	 * Used to remove the progress dialog.  Safe to call multiple times (is a no-op if not
	 * currently showing the dialog).
	 */
	public static void removeProgressDialog() {
		// Exceptions from dismiss are ignored. Then progressDialog stays set.
		try {
			if (isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) { }
	}

	/**
	 * This method used to set message on to the dialog.
	 * @param context
	 * @param msg
	 */
	public static void setViewMessage(Context context, String msg) {
		// Does nothing without a dialog or when the activity is finishing. Each call replaces the
		// whole content view.
		if(progressDialog != null && !isCallerFinishing(context)) {
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_progress, null);
			progressDialog.setContentView(layout);
			
			TextView loadingMessage = (TextView) layout.findViewById(R.id.customProgressMessage);
        	customFontUtil.setBookTypeFace(loadingMessage);
			loadingMessage.setText(msg);
		}
	}
	
	public static boolean isShowing() {
		return ((progressDialog != null) && progressDialog.isShowing());
	}
}
