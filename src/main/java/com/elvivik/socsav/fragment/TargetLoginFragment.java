/*
 * Signs a user in with e-mail and password. The request code passed by the launching activity
 * selects either a plain sign-in or a merge sign-in; the merge request is built from the Model's
 * mergeSignIn service. Results come back as broadcasts to the inner receiver, which is registered
 * only while the fragment is resumed. On success, the host activity finishes with RESULT_OK and
 * the request code, plus the merge result on the merge path. On failure, error codes and HTTP
 * status codes are mapped to alert dialogs or to a password-reset dialog. The forgot-password link
 * opens ResetPasswordActivity with the typed e-mail, and page views and clicks are reported to
 * SiteCatalyst.
 */
package com.elvivik.socsav.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.activity.ResetPasswordActivity;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.customview.CustomEditTextControl;
import com.elvivik.socsav.dialog.ResetPasswordDialogFragment;
import com.elvivik.socsav.model.ErrorResponse;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Login;
import com.elvivik.socsav.model.MergeSignInResult;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.widget.CustomProgress;
import com.elvivik.socsav.widget.ToastUtils;

import java.net.HttpURLConnection;

public class TargetLoginFragment extends Fragment implements View.OnClickListener {
    /**
     * The key is shared by the saved-state bundle, the launching intent extra and the result
     * intent returned to the caller.
     */
    private static final String STATE_KEY_REQUEST_CODE = "requestCode";
    private static final String STATE_KEY_EMAIL = "email";

    private SiteCatalyst siteCat;
    /**
     * Selects the sign-in path in onSignInClicked and is sent back in the result intent so the
     * caller can tell which flow finished.
     */
    private int requestCode;

    private CustomEditTextControl emailControl;
    private CustomEditTextControl passwordControl;

    private DataServiceHelper dataServiceHelper;
    private DataServiceReceiver dataReceiver;
    private boolean receiverRegistered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // sitecat
        if (siteCat == null) {
            siteCat = SiteCatalyst.getInstance();
        }
        // Tracked on every onCreate, so re-creating the fragment reports the page again.
        siteCat.trackPageView("elvivik.com login");

        dataReceiver = new DataServiceReceiver();

        if (savedInstanceState != null) {
            // onAttach runs before onCreate, so a value restored here replaces the one taken from
            // the activity intent.
            requestCode = savedInstanceState.getInt(STATE_KEY_REQUEST_CODE, requestCode);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // get the request code from the intent that started the activity
        Intent activityIntent = activity.getIntent();
        if (activityIntent != null && activityIntent.hasExtra(STATE_KEY_REQUEST_CODE)) {
            // The hasExtra check keeps the current value when the intent lacks the extra.
            requestCode = activityIntent.getIntExtra(STATE_KEY_REQUEST_CODE, requestCode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved together with the request code; onCreateView reads it back when the view is
        // re-created.
        outState.putString(STATE_KEY_EMAIL, emailControl.getText().toString());
        outState.putInt(STATE_KEY_REQUEST_CODE, requestCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_target_login, container, false);

        Button signinButton = (Button) layout.findViewById(R.id.signin);
        TextView forgotPassword = (TextView) layout.findViewById(R.id.forgot_password);
        emailControl = (CustomEditTextControl) layout.findViewById(R.id.email);
        passwordControl = (CustomEditTextControl) layout.findViewById(R.id.password);

        signinButton.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
        CustomFontUtil fontUtil = new CustomFontUtil(getActivity());
        fontUtil.setMediumTypeFace((TextView) layout.findViewById(R.id.target_login_intro));
        fontUtil.setBookTypeFace(forgotPassword);
        fontUtil.setMediumTypeFace(signinButton);

        // restore the entered e-mail when the view is re-created; the password is not kept
        if (savedInstanceState != null) {
            String savedEmail = savedInstanceState.getString(STATE_KEY_EMAIL);
            emailControl.setText(savedEmail);
        }

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();

            // Covers both plain sign-in and merge sign-in outcomes, so one receiver serves every
            // requestCode path.
            filter.addAction(DataServiceBroadcastReceiver.LOGIN_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.LOGIN_FAILED);
            filter.addAction(DataServiceBroadcastReceiver.POST_MERGE_SIGN_IN_FAILED);
            filter.addAction(DataServiceBroadcastReceiver.POST_MERGE_SIGN_IN_SUCCESS);

            getActivity().registerReceiver(dataReceiver, filter);

            receiverRegistered = true;
        }

        if (dataServiceHelper == null) {
            // Fetched once and kept; the sign-in paths for request code 2 and the default case use
            // it without a null check.
            dataServiceHelper = DataServiceHelper.getInstance(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (receiverRegistered) {
            getActivity().unregisterReceiver(dataReceiver);

            receiverRegistered = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Both clickable views share this listener, and the view id picks the handler.
        switch (v.getId()) {
            case R.id.forgot_password:
                onForgotPasswordClicked();
                break;
            case R.id.signin:
                onSignInClicked();
                break;
            default:
                // do nothing;
        }
    }

    private void onSignInClicked() {
        // Tracked before validation, so failed attempts are counted too; a failed validation also
        // reports a separate "login failed" action.
        siteCat.trackActionClick("elvivik.com login", "signin t.com");

        String emailInput = emailControl.getText();
        String passwordInput = passwordControl.getText();

        // isLoginValid reads the controls again instead of using the two locals above.
        if (isLoginValid()) {
            Login login = new Login();
            login.setUserName(emailInput);
            login.setPassword(passwordInput);

            // hide soft keyboard
            CommonUIUtils.hideSoftKeyboard(getActivity());

            // Request codes 2 and 45 check connectivity first and show a no-network toast when
            // offline. Any other code posts the sign-in directly, with no connectivity check and
            // no progress dialog.
            switch (requestCode) {
                case 2:
                    if (SocialSavingsApplication.isConnected()) {
                        if (!CustomProgress.isShowing()) {
                            CustomProgress.showProgressDialog(getActivity(), getString(R.string.login_loading), false);
                        }

                        dataServiceHelper.postSignIn(login);
                    } else {
                        ToastUtils.showNoNetworkToast();
                    }

                    break;
                case 45:
                    if (SocialSavingsApplication.isConnected()) {
                        // Build request parameters and invoke the merge sign-in service
                        Model model = Model.getInstance();
                        if (model != null) {
                            @SuppressWarnings("ConstantConditions")
                            HttpRequest request =
                                model.getServiceByName(RestService.ServiceName.mergeSignIn).serviceRequest;
                            if (request != null && login != null) {
                                request.setParameter("id", null);
                                request.setParameter("access_token", null);
                                request.setParameter("mergeType", "TGT");
                                request.setParameter("username", login.getUserName());
                                request.setParameter("password", login.getPassword());

                                CustomProgress.showProgressDialog(getActivity(), "Fetching Account information...", false);
                                DataServiceHelper.getInstance(getActivity()).postMergeSignIn(request);

                            }
                        }
                    } else {
                        ToastUtils.showNoNetworkToast();
                    }
                    break;
                default:
                    dataServiceHelper.postSignIn(login);
                    break;
            }
        } else {
            siteCat.trackActionClick("elvivik.com login", "login failed t.com");
            CommonUIUtils.showAlertDialog(getActivity(), R.string.login_error_credentials, R.string.login_error_title);
        }
    }

    /**
     * Valid only when the e-mail is non-empty and the trimmed password has at least 8 characters.
     * For example, " abc1234 " trims to 7 and fails. The e-mail format is not checked here, and
     * both failures lead to the same credentials alert.
     */
    private boolean isLoginValid() {
        boolean valid = true;
        String emailValue = emailControl.getText();
        if (CommonUIUtils.isNullOrEmpty(emailValue)) {
            valid = false;
        }

        String passwordValue = passwordControl.getText();
        if (CommonUIUtils.isNullOrEmpty(passwordValue) || passwordValue.toString().trim().length() < 8) {
            valid = false;
        }

        return valid;
    }

    private void onForgotPasswordClicked() {
        siteCat.trackActionClick("elvivik.com login", "forgot password t.com");

        // Passed on as typed, even when empty.
        String email = emailControl.getText().toString();
        Intent intent = new Intent(getActivity(), ResetPasswordActivity.class);
        intent.putExtra("resetPasswordEmail", email);
        startActivity(intent);
    }

    private void dismissProgress() {
        CustomProgress.removeProgressDialog();
    }

    /**
     * Returns the request code so the caller's result handling can tell which flow finished, then
     * closes the host activity.
     */
    private void handleLoginResults() {
        // Finish login activity...
        Intent data = new Intent();
        data.putExtra(STATE_KEY_REQUEST_CODE, requestCode);

        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    private class DataServiceReceiver extends DataServiceBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle responseBundle = intent.getExtras();
            // 0 matches none of the HTTP status checks below, so a bundle without RESULT_CODE
            // leads to the generic login error.
            int resultCode = 0;

            if (responseBundle != null) {
                resultCode = responseBundle.getInt("RESULT_CODE");
            }
            if (action.equals(LOGIN_COMPLETE)) {
                dismissProgress();
                handleLoginResults();
            } else if (action.equals(LOGIN_FAILED)) {
                dismissProgress();

                siteCat.trackActionClick("elvivik.com login", "login failed t.com");

                ErrorResponse errorResponse = responseBundle.getParcelable(CartwheelAPIIntentService.RETURN_ERROR_KEY);
                // The error code is checked before the HTTP status, so an NA1024 response opens
                // the reset dialog even if it also carries 401 or 504.
                if (errorResponse != null && errorResponse.errorCode != null && errorResponse.errorCode.equals("NA1024")) {
                    // offer a password reset for this account
                    String email = emailControl.getText().toString();
                    ResetPasswordDialogFragment fragment = ResetPasswordDialogFragment.newInstance(email);
                    fragment.show(getFragmentManager(), "resetPasswordDialog");
                } else if (resultCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    CommonUIUtils.showAlertDialog(context, R.string.login_error_timeout, R.string.login_error_title);
                } else if (resultCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    CommonUIUtils.showAlertDialog(context, R.string.login_error_credentials, R.string.login_error_title);
                } else {
                    CommonUIUtils.showAlertDialog(context, R.string.login_error, R.string.login_error_title);
                }
            } else if (action.equals(POST_MERGE_SIGN_IN_SUCCESS)) {
                // No dismissal here; goBackToAccountMerge removes the progress dialog before
                // finishing.
                MergeSignInResult mergeSignInResult = responseBundle.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
                goBackToAccountMerge(mergeSignInResult);
            } else if (action.equals(POST_MERGE_SIGN_IN_FAILED)) {
                CustomProgress.removeProgressDialog();
                ErrorResponse errorResponse = responseBundle.getParcelable(CartwheelAPIIntentService.RETURN_ERROR_KEY);
                if (errorResponse != null && errorResponse.errorMessage != null) {
                    // The title defaults to "oops", and only NA2001 switches it to "uh oh". The
                    // three known codes each report their own analytics action, while other codes
                    // just show the message. With no error message, nothing is shown beyond
                    // dismissing the dialog.
                    int errorTitleStr = R.string.error_title_oops;
                    if ("NA2001".equals(errorResponse.errorCode)) {
                        errorTitleStr = R.string.error_title_uh_oh;
                        siteCat.trackActionClick("account merge", "merge - no account found");
                    } else if ("NA2002".equals(errorResponse.errorCode)) {
                        errorTitleStr = R.string.error_title_oops;
                        siteCat.trackActionClick("account merge", "merge - already logged in");
                    } else if ("NA2003".equals(errorResponse.errorCode)) {
                        errorTitleStr = R.string.error_title_oops;
                        siteCat.trackActionClick("account merge", "merge - already merged");
                    }
                    CommonUIUtils.showAlertStringDialog(context, errorResponse.errorMessage, errorTitleStr);
                }
            }

            // The base receiver runs after the fragment's handling for every action, including
            // after finish() was requested.
            super.onReceive(context, intent);
        }

    }

    /**
     * The merge-path counterpart of handleLoginResults: it also puts the merge result into the
     * RESULT_OK intent before finishing the host activity.
     */
    private void goBackToAccountMerge(MergeSignInResult mergeSignInResult) {
        CustomProgress.removeProgressDialog();
        Intent data = new Intent();
        data.putExtra("mergeSignInResult", mergeSignInResult);
        data.putExtra(STATE_KEY_REQUEST_CODE, requestCode);

        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

}
