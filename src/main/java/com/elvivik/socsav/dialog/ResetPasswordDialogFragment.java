package com.elvivik.socsav.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elvivik.socsav.R;
import com.elvivik.socsav.activity.ResetPasswordActivity;

/**
 * Shown when sign-in fails because the account's password must be reset. The positive button opens
 * ResetPasswordActivity with the email from the arguments.
 */
public class ResetPasswordDialogFragment extends DialogFragment {
    private static final String KEY_EMAIL = "email";

    public static ResetPasswordDialogFragment newInstance(String email) {
        ResetPasswordDialogFragment fragment = new ResetPasswordDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), ResetPasswordActivity.class);
                intent.putExtra(ResetPasswordActivity.EXTRA_EMAIL_ADDRESS, getArguments().getString(KEY_EMAIL));
                startActivity(intent);
            }
        };

        // Cancel has no listener, so it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reset_password_dialog_title)
                .setMessage(R.string.reset_password_dialog_message)
                .setPositiveButton(R.string.reset_password_dialog_positive_button, positiveListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
