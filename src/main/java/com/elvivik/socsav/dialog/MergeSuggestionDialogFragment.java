/*
 * Suggests merging accounts, with a title and text read from the shared Model rather than from
 * resources. The positive button dispatches a "navigateMergeAccounts" message through
 * MessageRouter and closes the dialog; Cancel and an uncancelled back release only close it.
 * onCreate asks to dismiss the fragment when either string is null or empty. show adds a copy only
 * when none is already registered under the fixed tag.
 */
package com.elvivik.socsav.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.elvivik.socsav.R;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.util.CommonUIUtils;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.util.HashMap;

public class MergeSuggestionDialogFragment extends DialogFragment {
	
	private SiteCatalyst siteCat;

	private String mergeText;
	private String mergeTitle;
	
	private static final String FRAG_TAG = "MergeSuggestionDialog";
	
	private Model model;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(siteCat == null) {
			siteCat = SiteCatalyst.getInstance();
		}
		if(model == null) {
			model = Model.getInstance();
		}
		
		mergeText = model.getMergeSuggestText();
		mergeTitle = model.getMergeSuggestTitle();
	    
		// If either string is missing, dismissal is requested during onCreate, so the suggestion
		// is dropped rather than shown with a blank title or body.
		if (CommonUIUtils.isNullOrEmpty(mergeText) || CommonUIUtils.isNullOrEmpty(mergeTitle)) {
			dismiss();
		}

	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		OnClickListener listener =
				new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// BUTTON1 is the positive button and BUTTON2 the negative one, since this listener
				// serves both.
				if (which == DialogInterface.BUTTON1) {
					MessageObject mo = new MessageObject();
					mo.setMessageType("navigateMergeAccounts");
					HashMap<String, Object> payload = new HashMap<String, Object>();
					// The payload has the same shape as the logout message: one key whose value is
					// null.
					payload.put("payloadDataKey", null);
					mo.setPayload(payload);
					MessageRouter.dispatchMessage(mo);
					dialog.dismiss();

				} else if (which == DialogInterface.BUTTON2) {
					dialog.dismiss();
				}
			}
		};
		
		builder.setTitle(mergeTitle)
		.setMessage(mergeText)
		.setPositiveButton(R.string.action_settings, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setCancelable(false)
		
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean consumed = false; 
				// The dialog is non-cancelable, so back is handled here: an uncancelled release
				// closes it and the key is consumed.
				if((keyCode == KeyEvent.KEYCODE_BACK) && 
						(event.getAction() == KeyEvent.ACTION_UP) &&
						!event.isCanceled()) {
					dialog.dismiss();
					consumed = true;
				}

				return consumed;
			}
		});
		
		return builder.create();
	}

	/**
	 * Takes no arguments because all of the dialog's content is read from the Model in onCreate.
	 */
	private static MergeSuggestionDialogFragment newInstance() {
		MergeSuggestionDialogFragment fragment = new MergeSuggestionDialogFragment();
		return fragment;
	}
	
	public static void show(FragmentManager fm) {
		MergeSuggestionDialogFragment fragment = (MergeSuggestionDialogFragment) fm.findFragmentByTag(FRAG_TAG);
		if (fragment == null) {
			fragment = newInstance();
			fragment.show(fm, FRAG_TAG);
		} 

	}
}
