/*
 * Shows at most one indeterminate progress dialog per FragmentManager, keyed by the tag
 * "ProgressDialog". getInstance stores the cancelable flag and an optional message resource id in
 * the fragment arguments, and onCreateDialog reads them back to build the dialog. The static show
 * methods do nothing if a fragment with the tag already exists, and dismiss removes it if found.
 */
package com.elvivik.socsav.util.http;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.elvivik.socsav.R;

public final class ProgressDialogFragment extends DialogFragment {

	private static final String TAG = "ProgressDialog";

	private static final String KEY_CANCELABLE            = "key_cancelable";
	private static final String KEY_LOADING_MESSAGE_RES_ID = "key_loading_message_res_id";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final boolean cancelable = getArguments().getBoolean(KEY_CANCELABLE);
		// When no message id was stored (a null loadingMessageResId), the default
		// R.string.content_loading is used.
		final int loadingMessageResId = getArguments().getInt(KEY_LOADING_MESSAGE_RES_ID, R.string.content_loading);
		final String loadingMessage = getActivity().getString(loadingMessageResId);

		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(loadingMessage);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(cancelable);

		// keep the fragment's cancelable flag in line with the dialog
		setCancelable(cancelable);

		// swallow the first press of the search key
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keycode, KeyEvent event) {
				// Returning true consumes only the first press of the search key; repeated events
				// and all other keys fall through to the dialog's default handling.
				return (keycode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
			}
		});

		return progressDialog;
	}

	/**
	 * Uses getInstance(), which makes the dialog cancelable and uses the default message.
	 */
	public static void show(FragmentManager fm) {
		if (fm.findFragmentByTag(TAG) == null) {
			getInstance().show(fm, TAG);
		}
	}

	public static void show(FragmentManager fm, boolean cancelable, Integer loadingMessageResId) {
		if (fm.findFragmentByTag(TAG) == null) {
			getInstance(cancelable, loadingMessageResId).show(fm, TAG);
		}
	}

	/**
	 * Null-safe on fm, unlike the show methods; it assumes any fragment under TAG is a
	 * ProgressDialogFragment.
	 */
	public static void dismiss(FragmentManager fm) {
		if(fm != null) {
			final ProgressDialogFragment existingFragment =
					(ProgressDialogFragment)fm.findFragmentByTag(TAG);
    		if(existingFragment != null) {
			    existingFragment.dismiss();
    		}
    	}
    }

	public static ProgressDialogFragment getInstance() {
		return getInstance(true, null);
	}

	public static ProgressDialogFragment getInstance(boolean cancelable, Integer loadingMessageResId) {
		final ProgressDialogFragment frag = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean(KEY_CANCELABLE, cancelable);
		if(loadingMessageResId != null) args.putInt(KEY_LOADING_MESSAGE_RES_ID, loadingMessageResId);
		frag.setArguments(args);
		return frag;
	}
}
