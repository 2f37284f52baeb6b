package com.elvivik.socsav.analytics;

/**
 * List of offer finding methods according to analytics
 */
public interface OfferFindingMethods {
    /*** Overall offer finding methods *****************/
    String NON_BROWSE = "non-browse";
    /**
     * These strings are sent to analytics as given, so changing one changes the reported value.
     * BROWSE has the same value as PageName.BROWSE.
     */
    String BROWSE = "browse";

    /*** Offer Finding Method List Selections ***************************************/
    String OFFER_LISTS = "offer lists";

    String INTERNAL_SEARCH = "internal search";
    String RECOMMENDED = "recommended";
    String RECENT_ACTIVITY = "recent activity";

    /*** Offer finding method children  ***************************************/
    String SPOTLIGHT_OFFERS = "spotlight offers";
    String INTERNAL_CAMPAIGN = "internal campaign";
    String FRIENDS_OFFERS_BROWSE = "friends offers - browse";
    String FRIENDS_OFFERS_NOTIFICATIONS = "friends offers - notifications";

    String FEATURED_LISTS = "featured lists";
    String EXTERNAL_CAMPAIGN = "external campaign";
}
