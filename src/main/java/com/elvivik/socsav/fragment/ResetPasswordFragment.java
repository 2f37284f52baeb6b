/*
 * Lets the user request a password reset for an email address. On first creation the form is
 * filled from the newInstance argument. Submitting validates the address and posts it through the
 * data service helper while a progress dialog shows, and a broadcast receiver registered between
 * onResume and onPause handles the reply. Success shows the server's message in a dialog whose OK
 * button finishes the activity; failure shows the server's error text or a generic login error.
 */
package com.elvivik.socsav.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.customview.CustomEditTextControl;
import com.elvivik.socsav.model.ErrorResponse;
import com.elvivik.socsav.model.ResetPasswordResponse;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.widget.CustomProgress;

/**
 * This fragment is for resetting a user account's password.
 */
public class ResetPasswordFragment extends Fragment implements View.OnClickListener {
	private CustomEditTextControl mEmailInput;
	private static final String ARG_INIT_EMAIL = "argInitEmail";
	private DataServiceHelper mDataServiceHelper;

	private DataServiceReceiver mDataReceiver;
	/**
	 * Tracks registration so the receiver is never registered or unregistered twice across
	 * onResume and onPause.
	 */
	private boolean mIsReceiverRegistered;

	/**
	 * Creates a new instance of {@link ResetPasswordFragment}.
	 * 
	 * @param initEmail
	 *            The initial email address to populate in the form.
	 * @return A new instance of {@link ResetPasswordFragment}.
	 */
	public static ResetPasswordFragment newInstance(final String initEmail) {
		final Bundle args = new Bundle();
		// The email is carried in the arguments, so it is still there when the fragment is
		// recreated.
		args.putString(ARG_INIT_EMAIL, initEmail);
		final ResetPasswordFragment frag = new ResetPasswordFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDataReceiver = new DataServiceReceiver();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_reset_password, container, false);
		Button submitButton = (Button)layout.findViewById(R.id.submit);
		submitButton.setOnClickListener(this);
		mEmailInput = (CustomEditTextControl)layout.findViewById(R.id.email);

		// The prefill runs only when there is no saved state, so on recreation the argument is not
		// written over the field.
		if (savedInstanceState == null) {
			// Populate the registered email from the bundle.
			String initEmail = getArguments().getString(ARG_INIT_EMAIL);
			mEmailInput.setText(initEmail);
		}

		CustomFontUtil fontUtil = new CustomFontUtil(getActivity());
		fontUtil.setMediumTypeFace((TextView)layout.findViewById(R.id.reset_password_title));
		fontUtil.setBookTypeFace((TextView)layout.findViewById(R.id.reset_password_intro));
		fontUtil.setMediumTypeFace(submitButton);

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register the receivers for the reset password service call.
		if (!mIsReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(DataServiceBroadcastReceiver.POST_RESET_PASSWORD_SUCCESS);
			filter.addAction(DataServiceBroadcastReceiver.POST_RESET_PASSWORD_FAILED);
			// Registration lasts from onResume to onPause, so replies broadcast outside that
			// window are not seen by this fragment.
			getActivity().registerReceiver(mDataReceiver, filter);
			mIsReceiverRegistered = true;
		}

		// The helper is created on the first resume; onSubmitClicked uses it, and clicks arrive
		// only after the view has been resumed.
		if (mDataServiceHelper == null) {
			mDataServiceHelper = DataServiceHelper.getInstance(getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mIsReceiverRegistered) {
			getActivity().unregisterReceiver(mDataReceiver);
			mIsReceiverRegistered = false;
		}
	}

	@Override
	public void onClick(final View v) {
		// Only the submit button is routed here; any other id is ignored.
		switch (v.getId()) {
			case R.id.submit:
				onSubmitClicked();
				break;
		}
	}

	private void onSubmitClicked() {
		final String email = mEmailInput.getText().toString();

		// For invalid input, isInputValid has already shown a dialog, and nothing is sent.
		if (isInputValid(email)) {
			mDataServiceHelper.postResetPassword(email);
			// The progress dialog is shown only if none is showing, so repeated submits do not
			// stack dialogs, though each submit still posts a request.
			if(!CustomProgress.isShowing()) {
				CustomProgress.showProgressDialog(getActivity(), getString(R.string.reset_password_loading), false);			
			}
		}
	}

	/**
	 * Checks if the inputted values are valid.
	 * 
	 * @param email
	 *            The email.
	 * @return {@code true} if the inputted values are valid. {@code false}
	 *         otherwise.
	 */
	private boolean isInputValid(final String email) {
		boolean valid = false;

		if (email.length() <= 0) {
			CommonUIUtils.showAlertDialog(getActivity(), R.string.reset_password_email_empty, R.string.error_title_oops);
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			CommonUIUtils.showAlertDialog(getActivity(), R.string.reset_password_email_invalid, R.string.error_title_oops);
		} else {
			valid = true;
		}

		return valid;
	}

	/**
	 * Handle reset password success calls.
	 * 
	 * @param response
	 *            The reset password response.
	 */
	private void handleResetSuccess(final ResetPasswordResponse response) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

		// Pressing OK finishes the host activity, not just this fragment.
		alertDialogBuilder.setTitle(R.string.reset_password_success_title).setMessage(response.resetPasswordMessage).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				getActivity().finish();
			}
		});

		alertDialogBuilder.create().show();
	}

	private void dismissProgress() {
		CustomProgress.removeProgressDialog();
	}

	/**
	 * This class is used to receive broadcast events for api calls made from
	 * this view
	 */
	private class DataServiceReceiver extends DataServiceBroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			Bundle responseBundle = intent.getExtras();

			// Both outcomes dismiss the progress dialog before any alert is shown.
			if (action.equals(DataServiceBroadcastReceiver.POST_RESET_PASSWORD_SUCCESS)) {
				dismissProgress();
				ResetPasswordResponse response = (ResetPasswordResponse) responseBundle.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
				handleResetSuccess(response);
			} else if (action.equals(DataServiceBroadcastReceiver.POST_RESET_PASSWORD_FAILED)) {
				dismissProgress();
				ErrorResponse errorResponse = (ErrorResponse) responseBundle.getParcelable(CartwheelAPIIntentService.RETURN_ERROR_KEY);
				// Falls back to the generic login error text when the error payload or its message
				// is missing.
				if (errorResponse != null && errorResponse.errorMessage != null) {
					CommonUIUtils.showAlertStringDialog(context, errorResponse.errorMessage, R.string.login_error_title);
				} else {
					CommonUIUtils.showAlertDialog(context, R.string.login_error, R.string.login_error_title);
				}
			}
			super.onReceive(context, intent);
		}
	}

}
