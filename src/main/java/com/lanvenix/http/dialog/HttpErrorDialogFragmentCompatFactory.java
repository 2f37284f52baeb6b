package com.lanvenix.http.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanvenix.http.R;

/**
 * Responsible for creating HTTP Error dialog fragments. This class uses the API compatible {@link DialogFragment} version.
 * 
 * <br>NOTE: An activity hosting the dialog returned from the factory methods in this class must implement {@link HttpErrorDialogListener} to make callbacks for the retry and cancel buttons.
 * <br>FOR HONEYCOMB AND UP: the fragment-based version of {@link DialogFragment} is easier to use.
 * 
 */
public class HttpErrorDialogFragmentCompatFactory {
    
    /**
     * The hosting activity must implement HttpErrorDialogListener, or onCreateDialog throws when
     * the dialog is created.
     */
    public static DialogFragment createNoDataDialog() {
        return HttpErrorDialogFragment.newInstance(R.string.no_data_error_msg);
    }
    
    public static DialogFragment createNoNetworkDialog() {
        return HttpErrorDialogFragment.newInstance(R.string.no_network_error_msg);
    }
    
    public static class HttpErrorDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
        
        /**
         * The message id is kept in the arguments bundle, so it is still there when the framework
         * recreates the fragment.
         */
        public static DialogFragment newInstance(final int messageId) {
            final Bundle args = new Bundle();
            args.putInt("message", messageId);
            final DialogFragment fragment = new HttpErrorDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Fails fast when the dialog is created, so the unchecked cast in onClick never meets
            // a host without the interface.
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
            // Button events are forwarded to the hosting activity, not to a listener stored on the
            // fragment; other button values are ignored.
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
