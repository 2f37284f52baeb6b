/*
 * Builds framework DialogFragment error dialogs with retry and cancel buttons, and sends each
 * click to the hosting activity rather than to a listener object. The two factory methods differ
 * only in the message resource id. newInstance stores that id in the fragment's arguments bundle
 * under the "message" key, and onCreateDialog reads it back when the dialog is built, so the
 * message survives the fragment being recreated. The host activity must implement
 * HttpErrorDialogListener: onCreateDialog checks this, and onClick casts to it on each click.
 */
package com.lanvenix.http.dialog;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.lanvenix.http.R;

/**
 * Responsible for creating HTTP Error dialog fragments.
 * 
 * <br>NOTE: An activity hosting the dialog returned from the factory methods in this class must implement {@link HttpErrorDialogListener} to make callbacks for the retry and cancel buttons.
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HttpErrorDialogFragmentFactory {

    public static DialogFragment createNoDataDialog() {
        return HttpErrorDialogFragment.newInstance(R.string.no_data_error_msg);
    }
    
    public static DialogFragment createNoNetworkDialog() {
        return HttpErrorDialogFragment.newInstance(R.string.no_network_error_msg);
    }
    
    public static class HttpErrorDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
        
        public static DialogFragment newInstance(final int messageId) {
            final Bundle args = new Bundle();
            args.putInt("message", messageId);
            final DialogFragment fragment = new HttpErrorDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Checking while the dialog is built makes a wrong host fail when the dialog is
            // created, so the cast in onClick does not fail for a host that passed this test.
            if (!(getActivity() instanceof HttpErrorDialogListener)) {
                throw new ClassCastException(getActivity().getClass().getName() + " must implement HttpErrorDialogListener");
            }
            
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getArguments().getInt("message"));
            builder.setPositiveButton(R.string.retry_label, this);
            builder.setNegativeButton(R.string.cancel_label, this);
            return builder.create();
        }

        /**
         * {@inheritDoc}
         * 
         * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
         */
        @Override
        public final void onClick(final DialogInterface dialog, final int which) {
            // The fragment is the listener for both buttons, and the activity is looked up on each
            // click rather than stored; any other button value falls through and is ignored.
            final HttpErrorDialogListener hostActivity = (HttpErrorDialogListener) getActivity();
            switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                hostActivity.onRetryClicked();
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                hostActivity.onCancelClicked();
                break;
            }
        }        
    }
}
