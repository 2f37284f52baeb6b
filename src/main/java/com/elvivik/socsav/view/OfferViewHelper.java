/*
 * Static drawing helpers for offer cards: the first row (value, divider, special messaging), the
 * added corner mark, a short expiration string and the special messaging color. The first-row
 * method works out each part's visibility first and lets the divider depend on both neighbours.
 */
package com.elvivik.socsav.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.model.Offer;
import com.lanvenix.uberutils.StringUtils;

public final class OfferViewHelper {

    private OfferViewHelper() {}

    /**
     * The divider appears only between two visible items. For example, an offer with a value but
     * no special messaging shows the value, hides the divider and hides the message.
     */
    public static void drawCardFirstRow(Resources res, Offer offer, TextView value, View messagingDivider,
                                        TextView message) {
        boolean isValueVisible = drawValue(offer, value);
        boolean isSpecialMessagingVisible = !StringUtils.isEmpty(offer.specialMessaging);
        drawMessagingDivider(messagingDivider, isValueVisible, isSpecialMessagingVisible);
        drawMessage(res, offer, message, isSpecialMessagingVisible);
    }

    public static void drawCornerTreatment(Offer offer, ImageView cornerTreatment,
                                           int checkedResId, int starredResId) {
        // Only checkedResId is applied for added offers; anything not added hides the corner view.
        if (offer.added) {
            cornerTreatment.setVisibility(View.VISIBLE);
            int drawable = checkedResId;
            cornerTreatment.setImageResource(drawable);
        } else {
            cornerTreatment.setVisibility(View.GONE);
        }
    }

    /**
     * A null expiration date gives the literal text None; any other value is returned unchanged.
     */
    public static String formatShortExpirationDate(Offer offer) {
        String expirationDate;
        if (offer.details.expirationDate == null) {
            expirationDate = "None";
        } else {
            expirationDate = offer.details.expirationDate;
        }
        return expirationDate;
    }

    private static void drawMessage(Resources res, Offer offer, TextView viewHolder,
                                    boolean isSpecialMessagingVisible) {
        if (isSpecialMessagingVisible) {
            viewHolder.setVisibility(View.VISIBLE);
            viewHolder.setText(offer.specialMessaging);

            int resId = getSpecialMessagingColor(res, offer);
            // The value here is a resolved color, not a resource id.
            viewHolder.setTextColor(resId);
        } else {
            viewHolder.setVisibility(View.GONE);
        }
    }


    private static void drawMessagingDivider(View messagingDivider, boolean isValueVisible,
                                             boolean isSpecialMessagingVisible) {
        boolean visible = isValueVisible && isSpecialMessagingVisible;
        messagingDivider.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    private static boolean drawValue(Offer offer, TextView viewHolder) {
        boolean visible = !StringUtils.isEmpty(offer.value);
        if (visible) {
            viewHolder.setVisibility(View.VISIBLE);
            viewHolder.setText(offer.value);
        } else {
            // INVISIBLE rather than GONE keeps the value's space, so the row layout stays aligned
            // when it is empty.
            viewHolder.setVisibility(View.INVISIBLE);
        }
        return visible;
    }
    /**
     * Zero means no color was given and selects the default. Any other value is treated as RGB,
     * and its alpha byte is forced to opaque: 0x336699 becomes 0xFF336699.
     */
    private static int getSpecialMessagingColor(Resources res, Offer offer) {
        int color;
        if (offer.specialMessagingTextColor == 0) {
            color = getDefaultSpecialMessagingColor(res);
        } else {
            int alpha = 0xff << 24;
            color = alpha | offer.specialMessagingTextColor;
        }
        return color;
    }

    private static int getDefaultSpecialMessagingColor(Resources res) {
        return res.getColor(R.color.default_text_color);
    }
}
