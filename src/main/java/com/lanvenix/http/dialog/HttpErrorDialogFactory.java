package com.lanvenix.http.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanvenix.http.R;

/**
 * Responsible for creating HTTP Error dialogs.
 * 
 */
public class HttpErrorDialogFactory {

    /**
     * Creates a dialog to notify the user that a failure occurred trying to retrieve data from the server.
     * 
     * @param context the <tt>Context</tt>
     * @param listener the listener for the positive and negative buttons
     * @return a <tt>{@link Dialog}</tt> instance containing the dialog to create
     */
    public static Dialog createNoDataDialog(final Context context, final HttpErrorDialogListener listener) {
        // Returns a new dialog that is not yet shown; the caller must show it.
        return createDialog(context, R.string.no_data_error_msg, listener);
    }

    /**
     * Creates a dialog to notify the user the device is not connected to a network.
     * 
     * @param context the <tt>Context</tt>
     * @param listener the listener for the positive and negative buttons
     * @return a <tt>{@link Dialog}</tt> instance containing the dialog to create
     */
    public static Dialog createNoNetworkDialog(final Context context, final HttpErrorDialogListener listener) {
        return createDialog(context, R.string.no_network_error_msg, listener);
    }

    /**
     * Creates the dialog with the specified message value.
     * 
     * @param context the <tt>Context</tt>
     * @param msgId the message to set
     * @param listener the listener for the positive and negative buttons
     * @return the created dialog
     */
    public static Dialog createDialog(final Context context, final int msgId, final HttpErrorDialogListener listener) {
        // The same listener handles both buttons and tells them apart by the which argument in
        // onClick.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.retry_label, listener);
        builder.setNegativeButton(R.string.cancel_label, listener);
        // Only the dialog is built here; showing and dismissing it are left to the caller.
        return builder.create();
    }

    /**
     * Provides a default implementation of the HTTP error dialog callbacks by:
     * <ul>
     * <li>Implementing the {@link #onClick(DialogInterface, int)} method to call {@link #onRetryClicked()} or {@link #onCancelClicked()} depending on which button was
     * clicked.</li>
     * <li>Provides simple no-op implementations of {@link #onRetryClicked()} and {@link #onCancelClicked()}</li>
     * </ul>
     * 
     * @see HttpErrorDialogFactory#createNoDataDialog(Context, HttpErrorDialogListener)
     * @see HttpErrorDialogFactory#createNoNetworkDialog(Context, HttpErrorDialogListener)
     */
    public static class HttpErrorDialogListener implements DialogInterface.OnClickListener {

        /**
         * {@inheritDoc}
         * 
         * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
         */
        @Override
        public final void onClick(final DialogInterface dialog, final int which) {
            // onClick is final, so subclasses override onRetryClicked and onCancelClicked instead.
            // Any other button value, such as neutral, is ignored; the dialogs built here have no
            // neutral button.
            switch (which) {
            case AlertDialog.BUTTON_POSITIVE:
                onRetryClicked();
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                onCancelClicked();
                break;
            }
        }

        /**
         * Called when the retry button of the default dialog is clicked.
         */
        public void onRetryClicked() {
            // no op
        }

        /**
         * Called when the cancel button of the default dialog is clicked.
         */
        public void onCancelClicked() {
            // no op
        }
    }
}
