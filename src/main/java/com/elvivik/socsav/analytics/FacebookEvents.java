/*
 * Logs two standard app events through the Facebook SDK: adding an offer and scanning an offer's
 * barcode. Each event carries offer parameters built by getOfferParameters. The logger is created
 * once per instance with the app's application id. A null offer logs nothing.
 */
package com.elvivik.socsav.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AppEventsLogger;
import com.elvivik.socsav.facebook.ApplicationUtils;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.OfferCategory;

/**
 * Sends Facebook core events to facebook analytics
 */
public class FacebookEvents {
    private static final String EVENT_PARAM_OFFER_ID = "offerID";
    private static final String EVENT_PARAM_DISCOUNT_PERCENT = "discountPercentage";
    private static final String EVENT_PARAM_CATEGORY = "categoryName";
    private static final String EVENT_PARAM_SUBCATEGORY = "subCategoryName";

    private AppEventsLogger logger;

    public FacebookEvents(final Context context) {
        logger = AppEventsLogger.newLogger(context, ApplicationUtils.getApplicationId());
    }

    public void trackAddOffer(final Offer offer) {
        // Null offers are dropped here, so getOfferParameters only ever receives a non-null offer.
        if (offer != null) {
            logger.logEvent("fb_mobile_add_to_cart", getOfferParameters(offer));
        }
    }

    public void trackSuccessfulBarcodeScan(final Offer offer) {
        if (offer != null) {
            logger.logEvent("fb_mobile_search", getOfferParameters(offer));
        }
    }

    private Bundle getOfferParameters(final Offer offer) {
        String categoryString = "";
        String subcategoryString = "";
        // Only the first category is used. For example, a category "Yogurt" whose parent is
        // "Dairy" gives categoryName "Dairy" and subCategoryName "Yogurt". A category without a
        // parent gives only categoryName.
        if (offer != null && offer.details != null && offer.details.categories != null && offer.details.categories.size() > 0) {
            final OfferCategory category = offer.details.categories.get(0);
            if (category.parentCategory != null) {
                subcategoryString = category.name;
                categoryString = category.parentCategory.name;
            } else {
                categoryString = category.name;
            }
        }


        final Bundle parameters = new Bundle();
        // The discount value and the offer id are always included, and the id is sent as its
        // decimal string.
        parameters.putString(EVENT_PARAM_DISCOUNT_PERCENT, offer.getRawValue());
        parameters.putString(EVENT_PARAM_OFFER_ID, String.valueOf(offer.id));

        // Empty names are left out of the bundle, so an offer without categories sends no category
        // keys.
        if (!TextUtils.isEmpty(categoryString)) {
            parameters.putString(EVENT_PARAM_CATEGORY, categoryString);
        }
        if (!TextUtils.isEmpty(subcategoryString)) {
            parameters.putString(EVENT_PARAM_SUBCATEGORY, subcategoryString);
        }

        return parameters;
    }
}
