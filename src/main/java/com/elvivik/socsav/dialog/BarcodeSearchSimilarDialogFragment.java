/*
 * Offers a choice after a barcode lookup: browse similar offers or scan again. The intent given to
 * showIfNecessary travels in the arguments and is restored in onCreate. The positive button hands
 * it to the host's handleGetOfferByBarcodeResponse, and the negative button asks the host to
 * restart its preview. Both buttons cast getActivity() to CaptureActivity, so the host must be
 * one.
 */
package com.elvivik.socsav.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.google.zxing.client.android.CaptureActivity;
import com.elvivik.socsav.R;

public class BarcodeSearchSimilarDialogFragment extends DialogFragment {
    private static final String FRAG_TAG = "barcodeSearchSimilar";
    private static final String KEY_SIMILAR_OFFERS_INTENT = "keySimilarOffersIntent";

    /**
     * Holds the lookup result, which the positive button passes back to the host unchanged.
     */
    private Intent resultIntent = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultIntent = getArguments().getParcelable(KEY_SIMILAR_OFFERS_INTENT);

        // Without a result intent the positive button would have nothing to pass on, so the host
        // activity is finished instead.
        if (resultIntent == null) {
            getActivity().finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getString(R.string.barcode_search_similar_title);
        String message = getString(R.string.barcode_search_similar_body);
        String similarOffers = getString(R.string.barcode_search_similar_offers);
        String scanAgain = getString(R.string.barcode_search_scan_again);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User wants to browse similar offers
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    ((CaptureActivity) getActivity()).handleGetOfferByBarcodeResponse(resultIntent);
                    // Each branch dismisses only after calling the host, so the host acts while
                    // the dialog is still attached.
                    dismiss();
                }
                // User wants to scan something new
                else if (which == AlertDialog.BUTTON_NEGATIVE) {
                    ((CaptureActivity) getActivity()).restartPreviewAfterDelay(100);
                    dismiss();
                }
            }
        };

        // One listener serves both buttons and branches on which button was pressed.
        builder.setTitle(title).setMessage(message).setPositiveButton(similarOffers, listener).setNegativeButton(scanAgain, listener);

        return builder.create();
    }

    public static void showIfNecessary(FragmentManager fm, final Intent data) {
        BarcodeSearchSimilarDialogFragment frag = (BarcodeSearchSimilarDialogFragment) fm.findFragmentByTag(FRAG_TAG);
        // If a dialog with this tag is already present, the new data is not shown.
        if (frag == null) {
            frag = getInstance(data);
            frag.show(fm, FRAG_TAG);
        }
    }

    public static BarcodeSearchSimilarDialogFragment getInstance(final Intent intent) {
        BarcodeSearchSimilarDialogFragment frag = new BarcodeSearchSimilarDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_SIMILAR_OFFERS_INTENT, intent);

        frag.setArguments(args);

        return frag;
    }
}
