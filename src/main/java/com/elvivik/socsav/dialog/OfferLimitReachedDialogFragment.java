/*
 * Asks the user to confirm removing an offer once a limit is reached, with both button actions
 * supplied by the caller. The instance show method stores the remove and cancel listeners, then
 * shows the dialog under a fixed tag. It does neither when a fragment with that tag is already
 * present.
 */
package com.elvivik.socsav.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.elvivik.socsav.R;

public class OfferLimitReachedDialogFragment extends DialogFragment {
	private static final String FRAG_TAG = "confirmDeleteLimitReachedOffer";

	/**
	 * Held only in memory. They must be set through this class's three-argument show before
	 * onCreateDialog reads them; the inherited show leaves them null.
	 */
	private OnClickListener mPositiveClickListener;
	private OnClickListener mNegativeClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller's listeners are not saved, so a dialog that the system re-creates could not
		// remove the offer. It closes instead, and the offer's remove button asks again.
		if (savedInstanceState != null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_offer_limit_reached_title)
		.setMessage(R.string.delete_offer_limit_reached_message)
		.setPositiveButton(R.string.delete_offer_limit_reached_positive,
				mPositiveClickListener)
		.setNegativeButton(android.R.string.cancel, mNegativeClickListener);
		return builder.create();
	}

	public void show(FragmentManager manager,
			OnClickListener removeClickListener,
			OnClickListener cancelClickListener) {
		// When a dialog is already registered under the tag, this instance gets no listeners and
		// is not shown.
		if (manager.findFragmentByTag(FRAG_TAG) == null) {
			this.mPositiveClickListener = removeClickListener;
			this.mNegativeClickListener = cancelClickListener;
			super.show(manager, FRAG_TAG);
		}
	}
}
