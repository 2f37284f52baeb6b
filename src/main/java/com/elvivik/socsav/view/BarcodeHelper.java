/*
 * Static helpers that fill barcode views and set barcode image visibility from a load state. Every
 * view argument may be null and is then skipped. The state method also forwards the state to an
 * optional LoadStateViewHolder after adjusting the image.
 */
package com.elvivik.socsav.view;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivik.socsav.util.http.LoadStateViewHolder;
import com.lanvenix.uberutils.StringUtils;
import com.lanvenix.util.view.ViewUtils;

public final class BarcodeHelper {

    private BarcodeHelper() {}

    public static void populateBarcodeIdView(String barcode, TextView barcodeIdView) {
        final String barcodeStr;
        // A blank barcode (null, empty or whitespace) shows as empty text.
        if (StringUtils.isNotBlank(barcode)) {
            barcodeStr = barcode;
        } else {
            barcodeStr = "";
        }
        if (barcodeIdView != null) {
            barcodeIdView.setText(barcodeStr);
        }
    }

    public static void populateBarcodeView(Bitmap barcodeImage, ImageView barcodeView) {
        // The bitmap is passed through as is, so a null bitmap clears the image.
        if (barcodeView != null) {
            barcodeView.setImageBitmap(barcodeImage);
        }
    }

    /** Populate the view with the appropriate ImageView visibility for the current LoadStateViewHolder.State.
     * Displays the barcode image if the state is "Loaded" and passes the state on to the LoadStateViewHolder. */
    public static void populateBarcodeState(LoadStateViewHolder.State state, ImageView barcodeView,
                                            LoadStateViewHolder loadStateViewHolder, boolean hideViewOnError) {
        // Switching on a null state throws NullPointerException. ERROR and LOADING both hide the
        // image: GONE frees its layout space, while INVISIBLE keeps the space so the layout does
        // not shift. The hideViewOnError flag governs the loading state as well.
        switch (state) {
            case LOADED:
                ViewUtils.setVisibility(barcodeView, View.VISIBLE);
                break;

            case ERROR:
                ViewUtils.setVisibility(barcodeView, hideViewOnError ? View.GONE : View.INVISIBLE);
                break;

            case LOADING:
                ViewUtils.setVisibility(barcodeView, hideViewOnError ? View.GONE : View.INVISIBLE);
                break;
        }

        // The holder receives the state after the image visibility is set.
        if (loadStateViewHolder != null) {
            loadStateViewHolder.setState(state);
        }
    }
}
