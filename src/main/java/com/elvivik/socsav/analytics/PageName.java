/*
 * Collects the page names reported to analytics as constants, which are implicitly public, static
 * and final. Values are lowercase phrases, and BROWSE has the same value, "browse", as
 * OfferFindingMethods.BROWSE.
 */
package com.elvivik.socsav.analytics;

/**
 * All page names according to analytics
 */
public interface PageName {
    /*** App Page Named *******************/
    String HOME_PAGE = "home page";
    /**
     * These strings are the reported values, so changing one changes what analytics records.
     */
    String NOTIFICATIONS = "notifications";
    String ACTIVITY_FEED = "activity feed";
    String HELP_CENTER = "help center";
    String SETTINGS = "settings";

    /*** Offer Lists **********************/
    String MY_OFFER_LIST = "my offer list";
    String OFFER_DETAIL = "offer detail";
    String BADGES = "badges";
    String RESULTS = "results";
    String BROWSE = "browse";
    String FRIEND_OFFER_LIST = "friends offer list";
    String FEATURED = "featured";
    String LIST_FULL = "list full";
    String LIST_DETAIL = "list detail";

    /*** Offer states **********************/
    String EXPIRED_OFFER = "offer expired";
    String REDEEM = "redeem";
    String SEARCH = "search";
}
