package com.elvivik.socsav.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.elvivik.socsav.R;

/**
 * Confirms removing every offer from the list. The target fragment does the removal.
 */
public class ClearCartwheelDialogFragment extends DialogFragment {

    /**
     * Implemented by the target fragment; called when the user confirms.
     */
    public static interface OnClearCartwheelListener {
        void onClearCartwheel();
    }

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        super.setTargetFragment(fragment, requestCode);

        if (!(fragment instanceof OnClearCartwheelListener)) {
            throw new IllegalArgumentException("Fragment must implement OnClearCartwheelListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button only dismisses.
                if (which == AlertDialog.BUTTON_POSITIVE && getTargetFragment() != null) {
                    ((OnClearCartwheelListener) getTargetFragment()).onClearCartwheel();
                }
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.clear_cartwheel_title)
                .setMessage(R.string.clear_cartwheel_message)
                .setPositiveButton(R.string.clear_cartwheel_positive_button, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
    }
}
