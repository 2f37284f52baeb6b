/*
 * Offers to merge a second account into the signed-in one, using the MergeSignInResult held by the
 * shared Model. onCreate reads that result, takes its first merge profile and finds the logged-in
 * account, and the dialog message combines both. Tapping Merge records an analytics click, checks
 * connectivity, fills the shared mergeAccount request with the result's id, access token and merge
 * type, shows a progress dialog and posts the request through DataServiceHelper. Without a network
 * it shows a toast instead.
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
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Account;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.MergeProfile;
import com.elvivik.socsav.model.MergeSignInResult;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.widget.CustomProgress;
import com.elvivik.socsav.widget.ToastUtils;

import java.text.NumberFormat;

public class MergeAccountDialogFragment extends DialogFragment {
	private static final String FRAG_TAG = "MergeAccountDialog";
	private static final String KEY_MERGE_SIGN_IN_RESULT = "keyMergeSignInResult";
	
	private MergeSignInResult result;
	private Model model;
	private MergeProfile mergeProfile;
	private SiteCatalyst siteCat;
	private Account activeAccount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(siteCat == null) {
			siteCat = SiteCatalyst.getInstance();
		}
		if(model == null) {
			model = Model.getInstance();
		}
			
		result = model.getMergeSignInResult();
		

		// With no sign-in result there is nothing to merge, so the hosting activity is closed and
		// the rest of the setup is skipped.
		if (result == null) {
			getActivity().finish();
			return;
		}

		// The result must hold at least one merge profile; only the first one is shown and merged.
		mergeProfile = result.mergeProfiles.get(0);

		// If several accounts are flagged loggedInUser, the last one in the list wins; its email
		// fills the final slot of the message.
		for (Account a : model.getMyProfile().activeAccounts) {
			if (a.loggedInUser) {
				activeAccount = a;
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		OnClickListener listener =
				new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// One listener serves both buttons: BUTTON2 is the negative Cancel button and
				// BUTTON1 the positive Merge button.
				if (which == DialogInterface.BUTTON2) {
					dialog.dismiss(); 

				} else if(which == DialogInterface.BUTTON1){
				    
					siteCat.trackActionClick("account merge", "merge accounts");

					if (SocialSavingsApplication.isConnected()) {
						if(model != null && result != null) {
							HttpRequest request = model.getServiceByName(RestService.ServiceName.mergeAccount).serviceRequest;
							// The request is filled and posted only when the token, id and merge
							// type are all present; otherwise the tap does nothing after the
							// analytics call.
							if (result != null && result.accessToken != null && result.id != null && result.mergeProfiles.get(0).mergeAccountType != null) {
								request.setParameter("id", result.id);
								request.setParameter("access_token", result.accessToken);
								request.setParameter("mergeType", result.mergeProfiles.get(0).mergeAccountType);
								CustomProgress.showProgressDialog(getActivity(), "Merging Account...", false);
								DataServiceHelper.getInstance(getActivity()).postMergeAccount(request);
							}
						}
					} else {
						ToastUtils.showNoNetworkToast();
					}
				}
			}
		};

		builder.setTitle(R.string.found_account_title)
		.setMessage(getMessageBodyString())
		.setPositiveButton(R.string.merge_button, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setCancelable(false)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean consumed = false; 
				// Because the dialog is non-cancelable, back is handled here: its uncancelled
				// release dismisses the dialog like Cancel and is consumed.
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

	@Override
	public void onResume() {
		super.onResume();
		if (model == null) {
			model = Model.getInstance();
		}
	}

	private String getMessageBodyString() {
		String body = null;
		// Returns null, leaving the dialog with no message, when there is no profile or no savings
		// total. Savings are formatted as the default locale's currency, e.g. 12.5 becomes
		// "$12.50" in a US locale.
		if (mergeProfile != null && mergeProfile.totalUserSavings != null) {
			NumberFormat formatter = NumberFormat.getCurrencyInstance();
			String moneyString = formatter.format(mergeProfile.totalUserSavings);
			// Format arguments in order: merged email, formatted savings, spots earned, then the
			// logged-in account's email.
			body = getResources().getString(R.string.account_merge_dialog, mergeProfile.mergedEmailId, moneyString,
					mergeProfile.spotsEarned, activeAccount.email);
		}
		return body;
	}
	
	/**
	 * A dialog already added under FRAG_TAG is left as is, and the new result is not passed to it.
	 */
	public static void showIfNecessary(FragmentManager fm, MergeSignInResult mergeSignInResult) {
		MergeAccountDialogFragment fragment = (MergeAccountDialogFragment) fm.findFragmentByTag(FRAG_TAG);
		if (fragment == null) {
			fragment = MergeAccountDialogFragment.newInstance(mergeSignInResult);
			fragment.show(fm, FRAG_TAG);
		}
		// fragment is already being displayed
	}

	public static MergeAccountDialogFragment newInstance(MergeSignInResult mergeSignInResult) {
		MergeAccountDialogFragment fragment = new MergeAccountDialogFragment();
		Bundle args = new Bundle();
		
		// The result is stored in the arguments, while onCreate builds the dialog from
		// Model.getMergeSignInResult().
		args.putParcelable(KEY_MERGE_SIGN_IN_RESULT, mergeSignInResult);
		
		fragment.setArguments(args);
		return fragment;
	}
}
