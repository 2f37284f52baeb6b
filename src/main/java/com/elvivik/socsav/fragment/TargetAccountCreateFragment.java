/*
 * Collects first name, last name, e-mail and password, checks them locally, and passes them to
 * DataServiceHelper to create the account while a blocking progress dialog is shown. The result
 * arrives later as a broadcast. The inner receiver is registered only between onResume and
 * onPause; it dismisses the dialog on either outcome and, on failure, shows the server's error
 * message. dataServiceHelper is obtained in onResume, so a create click relies on the fragment
 * having been resumed. The two legal labels become tappable links to fixed pages.
 */
package com.elvivik.socsav.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.customview.CustomEditTextControl;
import com.elvivik.socsav.model.ErrorResponse;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.span.NoColorURLSpan;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.widget.CustomProgress;

public class TargetAccountCreateFragment extends Fragment {
    private static final String TERMS_URL = "http://m.retailer.example/spot/terms/terms-and-conditions";
    private static final String PRIVACY_URL = "http://m.retailer.example/spot/terms/privacy-policy";

    /**
     * The same key is used for the saved-state bundle and for the launching activity's intent
     * extra.
     */
    private static final String STATE_KEY_REQUEST_CODE = "requestCode";

    /**
     * Restored from saved state in onCreate, then replaced in onActivityCreated when the activity
     * intent carries the extra; otherwise the restored value stays.
     */
    private int requestCode;

    private CustomEditTextControl firstNameView;
    private CustomEditTextControl lastNameView;
    private CustomEditTextControl emailView;
    private CustomEditTextControl passwordView;

    private DataServiceHelper dataServiceHelper;
    private DataServiceReceiver dataReceiver;
    /**
     * Guards against registering dataReceiver twice in onResume or unregistering it in onPause
     * when it is not registered.
     */
    private boolean receiverRegistered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One instance per fragment, so the same object is registered and unregistered across
        // every resume/pause cycle.
        dataReceiver = new DataServiceReceiver();

        if (savedInstanceState != null) {
            requestCode = savedInstanceState.getInt(STATE_KEY_REQUEST_CODE, requestCode);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreate, so an intent extra wins over the value restored from saved state;
        // the current value is the default when the extra is absent.
        requestCode = getActivity().getIntent().getIntExtra(STATE_KEY_REQUEST_CODE, requestCode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_KEY_REQUEST_CODE, requestCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_target_account_create, container, false);

        Button createButton = (Button) layout.findViewById(R.id.create);
        firstNameView = (CustomEditTextControl) layout.findViewById(R.id.first_name);
        lastNameView = (CustomEditTextControl) layout.findViewById(R.id.last_name);
        emailView = (CustomEditTextControl) layout.findViewById(R.id.email);
        passwordView = (CustomEditTextControl) layout.findViewById(R.id.password);
        TextView termsView = (TextView) layout.findViewById(R.id.target_create_legal_terms);
        TextView privacyView = (TextView) layout.findViewById(R.id.target_create_legal_privacy);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCreateClicked();
            }
        });

        CustomFontUtil fontUtil = new CustomFontUtil(getActivity());

        fontUtil.setMediumTypeFace((TextView) layout.findViewById(R.id.target_create_intro));
        fontUtil.setMediumTypeFace(createButton);

        fontUtil.setBookTypeFace(termsView);
        fontUtil.setBookTypeFace(privacyView);
        fontUtil.setBookTypeFace((TextView) layout.findViewById(R.id.target_create_legal_part1));
        fontUtil.setBookTypeFace((TextView) layout.findViewById(R.id.target_create_legal_join));
        fontUtil.setBookTypeFace((TextView) layout.findViewById(R.id.target_create_legal_part2));

        setUpLegal(termsView, privacyView);

        return layout;
    }

    /**
     * Each span covers the label from 0 to its length, so the whole text is the link.
     */
    private void setUpLegal(TextView terms, TextView privacy) {
        Spannable.Factory factory = Spannable.Factory.getInstance();

        Spannable termsSpanned = factory.newSpannable(getString(R.string.login_target_terms));
        Spannable privacySpanned = factory.newSpannable(getString(R.string.login_target_privacy));

        termsSpanned.setSpan(new NoColorURLSpan(TERMS_URL), 0, termsSpanned.length(), 0);
        privacySpanned.setSpan(new NoColorURLSpan(PRIVACY_URL), 0, privacySpanned.length(), 0);

        terms.setText(termsSpanned);
        privacy.setText(privacySpanned);

        // Without a movement method the spans would be drawn but taps on them would be ignored.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!receiverRegistered) {
            // Only the create-complete and create-failed actions are listened for, and only while
            // the fragment is resumed.
            IntentFilter filter = new IntentFilter();

            filter.addAction(DataServiceBroadcastReceiver.CREATE_TARGET_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.CREATE_TARGET_FAILED);

            getActivity().registerReceiver(dataReceiver, filter);

            receiverRegistered = true;
        }

        // Fetched once and kept; onCreateClicked uses it without a null check.
        if (dataServiceHelper == null) {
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

    private void onCreateClicked() {
        String firstName = firstNameView.getText();
        String lastName = lastNameView.getText();
        String email = emailView.getText();
        String password = passwordView.getText();

        if (isInputValid(firstName, lastName, email, password)) {
            // Avoids stacking a second dialog on a repeated tap; the request itself is still sent
            // again.
            if (!CustomProgress.isShowing()) {
                CustomProgress.showProgressDialog(getActivity(), getString(R.string.target_create_loading), false);
            }

            dataServiceHelper.createTargetAccount(firstName, lastName, email, password, password);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so exactly one alert is shown.
     * The method returns true only when every check passes. An empty e-mail gets its own message
     * before the pattern check.
     */
    private boolean isInputValid(String firstName, String lastName, String email, String password) {
        boolean valid = false;
        if (firstName.length() <= 0) {
            CommonUIUtils.showAlertDialog(getActivity(), R.string.target_create_firstname_empty, R.string.error_title_oops);
        } else if (lastName.length() <= 0) {
            CommonUIUtils.showAlertDialog(getActivity(), R.string.target_create_lastname_empty, R.string.error_title_oops);
        } else if (email.length() <= 0) {
            CommonUIUtils.showAlertDialog(getActivity(), R.string.target_create_email_empty, R.string.error_title_oops);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            CommonUIUtils.showAlertDialog(getActivity(), R.string.target_create_email_invalid, R.string.error_title_oops);
        } else if (password.length() <= 0) {
            CommonUIUtils.showAlertDialog(getActivity(), R.string.target_create_password_empty, R.string.error_title_oops);
        } else if (password.length() < 8 || password.matches("[a-z]*")) {
            CommonUIUtils.showAlertDialog(getActivity(), R.string.target_create_password_invalid, R.string.error_title_oops);
        } else {
            valid = true;
        }
        return valid;
    }

    private void dismissProgress() {
        CustomProgress.removeProgressDialog();
    }

    /**
     * Both result actions dismiss the progress dialog first, so it never outlives the request. On
     * failure, the message parcelled under RETURN_ERROR_KEY is shown as given; with no error
     * object, only the dialog is dismissed.
     */
    private class DataServiceReceiver extends DataServiceBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle responseBundle = intent.getExtras();

            if (action.equals(DataServiceBroadcastReceiver.CREATE_TARGET_COMPLETE)) {
                dismissProgress();
            } else if (action.equals(DataServiceBroadcastReceiver.CREATE_TARGET_FAILED)) {
                dismissProgress();

                ErrorResponse errorResponse = responseBundle.getParcelable(CartwheelAPIIntentService.RETURN_ERROR_KEY);
                if (errorResponse != null) {
                    CommonUIUtils.showAlertStringDialog(getActivity(), errorResponse.errorMessage, R.string.error_title_oops);
                }
            }

            // The base receiver's handling runs after the fragment's own handling, for every
            // action.
            super.onReceive(context, intent);
        }
    }
}
