/*
 * Shows a non-cancelable alert saying the offer list is full, and closes the hosting activity when
 * the user taps OK or releases the back key. Creating the fragment also clears the list-full state
 * in the shared Model. showIfNecessary adds the dialog only when no fragment with its tag is
 * already in the given FragmentManager.
 */
package com.elvivik.socsav.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.elvivik.socsav.R;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Model;

public class ListFullDialogFragment extends DialogFragment {
	private static final String FRAG_TAG = "ListFullDialog";

	private SiteCatalyst siteCat;
	private Model model;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(siteCat == null) {
			siteCat = SiteCatalyst.getInstance();
		}

		model = Model.getInstance();
		// Clears the list-full state in the shared Model when the fragment is created, before any
		// dialog is built or drawn.
		model.setOfferListFull(null, false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// BUTTON3 is the neutral button, the only one set here, so tapping OK
						// finishes the whole hosting activity rather than only closing the dialog.
						if(which == DialogInterface.BUTTON3) {
							getActivity().finish();
						}
					}
		};

		builder.setTitle(R.string.offer_list_full_success_title)
		.setMessage(R.string.offer_list_full_success)
		.setNeutralButton(android.R.string.ok, listener)
		.setCancelable(false)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false; 
				// Only the release of an uncancelled back press finishes the activity and returns
				// true to consume it; the key-down returns false.
				if((keyCode == KeyEvent.KEYCODE_BACK) && 
						(event.getAction() == KeyEvent.ACTION_UP) &&
						!event.isCanceled()) {
					getActivity().finish();
					result = true;
				}

				return result;
			}
		});

		Dialog d = builder.create();
		// Stops taps outside the dialog from closing it, so OK and the back key are the only ways
		// out.
		d.setCanceledOnTouchOutside(false);
		return d;
	}


	public static void showIfNecessary(FragmentManager fm) {
		// Looking up the tag first keeps a second copy from being stacked on one that is already
		// added.
		ListFullDialogFragment fragment = (ListFullDialogFragment) fm.findFragmentByTag(FRAG_TAG);
		if (fragment == null) {
			fragment = ListFullDialogFragment.getInstance();
			fragment.show(fm, FRAG_TAG);
		}
	}

	private static ListFullDialogFragment getInstance() {
		ListFullDialogFragment fragment = new ListFullDialogFragment();
		return fragment;
	}
}
