/*
 * Confirms that the user wants to redeem an offer online, then opens the redemption address from
 * the fragment arguments. newInstance stores the URL under KEY_REDEEM_URL, and getRedeemUrl reads
 * it back when Redeem is tapped. Cancel and an uncancelled back release close the dialog. No show
 * helper is declared here, so callers add the fragment themselves.
 */
package com.elvivik.socsav.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.elvivik.socsav.R;
import com.elvivik.socsav.analytics.SiteCatalyst;

public class RedeemOnlineDialogFragment extends DialogFragment {
	public static final String KEY_REDEEM_URL  = "keyRedeemUrl";
	
	private SiteCatalyst siteCat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(siteCat == null) {
			siteCat = SiteCatalyst.getInstance();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		OnClickListener listener =
				new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == DialogInterface.BUTTON1){
		  	
					// An ACTION_VIEW intent lets the system choose an app that can open the
					// address; AlertDialog closes itself after a button listener runs.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getRedeemUrl())); 
					startActivity(browserIntent);
				
				} else if (which == DialogInterface.BUTTON2) {
					dialog.dismiss();
				}
			}
		};
		
		builder.setTitle(R.string.redeem_online_title)
		.setMessage(R.string.redeem_online_body)
		.setPositiveButton(R.string.redeem, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setCancelable(false)
		
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean consumed = false; 
				// The dialog is set non-cancelable, so back is handled here: an uncancelled
				// release dismisses the dialog and is consumed.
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

	public String getRedeemUrl() {
		// Requires arguments set by newInstance; a fragment made with the plain constructor has
		// none to read.
		return getArguments().getString(KEY_REDEEM_URL);
	}
	
	public static RedeemOnlineDialogFragment newInstance(String url) {
		RedeemOnlineDialogFragment fragment = new RedeemOnlineDialogFragment();
		Bundle args = new Bundle();
		args.putString(KEY_REDEEM_URL,url);
		
		fragment.setArguments(args);
		return fragment;
	}
}
