/*
 * Declares the two callbacks that an error dialog's retry and cancel buttons lead to in the
 * hosting activity.
 */
package com.lanvenix.http.dialog;

/**
 * Implemented by an activity that hosts the dialogs of {@link HttpErrorDialogFragmentFactory} or
 * {@link HttpErrorDialogFragmentCompatFactory}; it receives their button clicks.
 */
public interface HttpErrorDialogListener {

    void onRetryClicked();

    void onCancelClicked();
}
