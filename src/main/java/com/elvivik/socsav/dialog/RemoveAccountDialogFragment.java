/*
 * Confirms removing a linked account that is passed in as a Parcelable argument, using the
 * account's own removeTitle and removeCopy as the dialog text. On Remove, for a Google account
 * (type "GGL", any case) with a network, it sets the Google account name, fetches a token on a
 * background thread, then fills the removeAccount request, marks the token for invalidation and
 * posts it through DataServiceHelper. With no network it shows a toast; for a connected account of
 * another type the tap only closes the dialog.
 */
package com.elvivik.socsav.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Account;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.widget.ToastUtils;

public class RemoveAccountDialogFragment extends DialogFragment {
	private static final String FRAG_TAG = "MergeAccountDialog";
	private static final String KEY_ACCOUNT = "keyAccount";

	private Account account;
	private Model model;
	private SiteCatalyst siteCat;

	private Credentials creds;

	/**
	 * Written by the background task and read by postRemoveAccount after the task completes;
	 * onPostExecute ignores its parameter and relies on this field.
	 */
	private String googleToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(siteCat == null) {
			siteCat = SiteCatalyst.getInstance();
		}
		if(model == null) {
			model = Model.getInstance();
		}
		if (creds == null) {
			creds = Credentials.getInstance();
		}

		// The account comes from the arguments set by newInstance, so it is still there when the
		// fragment is re-created.
		account = getArguments().getParcelable(KEY_ACCOUNT);			

		// A missing account only requests dismissal; onCreateDialog still runs, so it guards
		// against the null too.
		if (account == null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Returns an empty dialog so that no field of a null account is read.
		if (account == null) {
			return builder.create();
		}

		OnClickListener listener =
				new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON2) {
					dialog.dismiss(); 

				} else if(which == DialogInterface.BUTTON1){


					// The type check ignores case, so "ggl" also matches. A connected account of
					// any other type matches neither branch.
					if (SocialSavingsApplication.isConnected() && account.type.equalsIgnoreCase("GGL")) {
						// The account name is set before the task starts, so the token is fetched
						// after the name is in place.
						creds.setGoogleAccountName(account.email);						
						AsyncTask task = new AsyncTask<Void, Void, String>() {

							@Override
							protected String doInBackground(Void... params) {                                          
								// Runs off the main thread; the token is kept in googleToken and
								// also returned.
								return googleToken = creds.getGoogleTokenforMerge();
							}

							protected void onPostExecute(String token) {
								// Runs on the main thread after doInBackground, so the request is
								// built and posted from there.
								postRemoveAccount();
							};
						}.execute();
					} else if (!SocialSavingsApplication.isConnected()) {
						ToastUtils.showNoNetworkToast();
					}
				}
			}
		};

		builder.setTitle(account.removeTitle)
		.setMessage(account.removeCopy)
		.setPositiveButton(R.string.remove, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setCancelable(false)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean consumed = false; 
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
	
	private void postRemoveAccount() {
		if(model != null) {
			HttpRequest request = model.getServiceByName(RestService.ServiceName.removeAccount).serviceRequest;
			// Uses the Model's shared removeAccount request. The type is always "GGL" because only
			// Google accounts reach this method.
			if (request != null) {
				request.setParameter("id", account.id);
				request.setParameter("access_token", googleToken);
				request.setParameter("type", "GGL");
				
				// The token is handed to Credentials for invalidation before the request is
				// posted.
				creds.setGoogleInvalidateToken(googleToken);
				DataServiceHelper.getInstance(getActivity()).postRemoveAccount(request);
			}
		}
	}

	public static void showIfNecessary(FragmentManager fm, Account account) {
		RemoveAccountDialogFragment fragment = (RemoveAccountDialogFragment) fm.findFragmentByTag(FRAG_TAG);
		if (fragment == null) {
			fragment = RemoveAccountDialogFragment.newInstance(account);
			fragment.show(fm, FRAG_TAG);
		}
	}

	public static RemoveAccountDialogFragment newInstance(Account account) {
		RemoveAccountDialogFragment fragment = new RemoveAccountDialogFragment();
		Bundle args = new Bundle();

		// Parcelling the account into the arguments lets onCreate read it back, including after
		// the fragment is re-created.
		args.putParcelable(KEY_ACCOUNT, account);

		fragment.setArguments(args);
		return fragment;
	}
}
