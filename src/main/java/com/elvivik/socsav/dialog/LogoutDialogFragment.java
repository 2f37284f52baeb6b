/*
 * Asks the user to confirm logging out. Confirming dispatches a "navigateLogOut" message through
 * MessageRouter with a one-key payload whose value is null, so the logout itself is done by
 * whatever handles that message. Cancel has no listener and only closes the dialog. show adds the
 * dialog only when no fragment with this class's simple name as its tag is present.
 */
package com.elvivik.socsav.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.elvivik.socsav.R;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.util.HashMap;

public class LogoutDialogFragment extends DialogFragment {
	/**
	 * The class's simple name serves as the fragment tag that show checks before adding a new
	 * copy.
	 */
	private final static String FRAG_NAME = LogoutDialogFragment.class.getSimpleName();

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		OnClickListener positiveButtonListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MessageObject mo = new MessageObject();
				mo.setMessageType("navigateLogOut");
				HashMap<String, Object> payload = new HashMap<String, Object>();
				payload.put("payloadDataKey", null);
				mo.setPayload(payload);
				MessageRouter.dispatchMessage(mo);
			}
		}; 
		
		// The dialog stays cancelable, so back or an outside tap closes it without sending any
		// message.
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.settings_confirm_title_account_logout)
		.setMessage(R.string.settings_confirm_message_account_logout)
		.setPositiveButton(R.string.settings_account_logout_yes,
				positiveButtonListener)
	    .setNegativeButton(R.string.settings_cancel, null)
		.create();



	}

	public static void show(FragmentManager manager) {
		if (manager.findFragmentByTag(FRAG_NAME) == null) {
			new LogoutDialogFragment().show(manager, FRAG_NAME);
		}
	}
}
