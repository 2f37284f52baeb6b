/*
 * Extends BroadcastReceiver, but its onReceive does nothing, so an instance has no effect on any
 * broadcast it gets. The class mostly gathers action strings, a few extra keys and one permission
 * name, all built from the private PACKAGE prefix. Nearly every action comes as a pair, one for a
 * finished request and one for a failed request. The strings are public, static and not final, so
 * any reassignment is seen by every later reader of that field.
 */
package com.elvivik.socsav.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Holds the broadcast action names and extra keys for data-service results. Each action is PACKAGE
 * plus a short name, so LOGIN_COMPLETE is "com.elvivik.socsav.loginComplete". Most requests have a
 * COMPLETE or SUCCESS action and a matching FAILED action. A sender and a receiver agree only if
 * both use the same field.
 */
public class DataServiceBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Ends with a dot so names join without a separator, e.g. PACKAGE +
	 * "permission.DATA_BROADCAST" gives "com.elvivik.socsav.permission.DATA_BROADCAST".
	 */
	private static final String PACKAGE = "com.elvivik.socsav.";

	/** The signature permission (in the manifest) a sender must hold for receivers registered with it. */
	public static final String PERMISSION = PACKAGE + "permission.DATA_BROADCAST";
	
	/**
	 * These fields are set once, when the class is initialized, and stay that way unless code
	 * assigns them. The order within a pair varies, and FAILED sometimes comes first; that has no
	 * effect because each string is distinct.
	 */
	public static String LOGIN_COMPLETE = PACKAGE + "loginComplete";
	public static String LOGIN_FAILED = PACKAGE + "loginFailed";

	/**
	 * Google and FB logins have actions of their own, so a receiver that only filters on
	 * LOGIN_COMPLETE does not see them.
	 */
	public static String LOGIN_GOOGLE_COMPLETE = PACKAGE + "loginGoogleComplete";
	public static String LOGIN_GOOGLE_FAILED = PACKAGE + "loginGoogleFailed";

	public static String LOGIN_FB_COMPLETE = PACKAGE + "loginFbComplete";
	public static String LOGIN_FB_FAILED = PACKAGE + "loginFbFailed";

	public static String CREATE_TARGET_COMPLETE = PACKAGE + "createTargetComplete";
	public static String CREATE_TARGET_FAILED = PACKAGE + "createTargetFailed";
	
	public static String REMOVE_OFFER_COMPLETE = PACKAGE + "removeOfferComplete";
	public static String REMOVE_OFFER_FAILED = PACKAGE + "removeOfferFailed";
	
	public static String ADD_OFFER_COMPLETE = PACKAGE + "addOfferComplete";
	public static String ADD_OFFER_FAILED = PACKAGE + "addOfferFailed";
	
	public static String REMOVE_ALL_OFFERS_COMPLETE = PACKAGE + "removeAllOffersComplete";
	public static String REMOVE_ALL_OFFERS_FAILED = PACKAGE + "removeAllOffersFailed";
	
	public static String GET_MY_OFFERS_FAILED = PACKAGE + "getMyOffersFailed";
	public static String GET_MY_OFFERS_COMPLETE = PACKAGE + "getMyOffersComplete";
	
	public static String GET_OFFER_DETAILS_COMPLETE = PACKAGE + "getOfferDetailsComplete";
	public static String GET_OFFER_DETAILS_FAILED = PACKAGE + "getOfferDetailsFailed";
	
	public static String GET_ROOT_SERVICES_FAILED = PACKAGE + "getRootServicesFailed";
	public static String GET_ROOT_SERVICES_COMPLETE = PACKAGE + "getRootServicesComplete";
	
	public static String GET_MY_PROFILE_FAILED = PACKAGE + "getMyProfileFailed";
	public static String GET_MY_PROFILE_COMPLETE = PACKAGE + "getMyProfileComplete";
	
	public static String UPDATE_PROFILE_FAILED = PACKAGE + "updateProfileFailed";
	public static String UPDATE_PROFILE_COMPLETE = PACKAGE + "updateProfileComplete";
	
	public static String GET_BARCODE_IMAGE_COMPLETE = PACKAGE + "getBarcodeImageComplete";
	public static String GET_BARCODE_IMAGE_FAILED = PACKAGE + "getBarcodeImageFailed";
	
	public static String GET_OFFER_BY_BARCODE_COMPLETE = PACKAGE + "getOfferByBarcodeComplete";
	public static String GET_OFFER_BY_BARCODE_FAILED = PACKAGE + "getOfferByBarcodeFailed";
	
	/**
	 * Unlike the actions, these four keys have no PACKAGE prefix; GET_OFFER_DETAILS_ID is just
	 * "getOfferDetailsId".
	 */
	public static String GET_OFFER_DETAILS_HASH = "getOfferDetailsHash";
	public static String GET_OFFER_DETAILS_ID = "getOfferDetailsId";
	public static String COLLECTION_HASH = "collectionHash";
	public static String COLLECTION_ID = "collectionId";
	
	public static String SIGN_OUT_COMPLETE = PACKAGE + "signOutComplete";
	public static String SIGN_OUT_FAILED = PACKAGE + "signOutFailed";
	
	/**
	 * This action has no matching COMPLETE or SUCCESS partner.
	 */
	public static String AUTHENTICATION_FAILED = PACKAGE +  "authenticationFailed";
	
	public static String GET_COLLECTION_COMPLETE = PACKAGE + "getCollectionComplete";
	public static String GET_COLLECTION_FAILED = PACKAGE + "getCollectionFailed";
	
	public static String GET_FRIEND_DETAILS_COMPLETE = PACKAGE + "getFriendDetailsComplete";
	public static String GET_FRIEND_DETAILS_FAILED = PACKAGE + "getFriendDetailsFailed";

	public static String WIFI_REDIRECT = PACKAGE + "wifiRedirect";
	/**
	 * This is a key, yet it carries the PACKAGE prefix, giving
	 * "com.elvivik.socsav.wifiRedirectDataKey", so readers must use the field rather than assume
	 * the bare-key form used above.
	 */
	public static String WIFI_REDIRECT_DATA_KEY = PACKAGE + "wifiRedirectDataKey";
	
	public static String GET_MY_EXPIRED_OFFERS_COMPLETE = PACKAGE + "getMyExpiredOffersComplete";;
	public static String GET_MY_EXPIRED_OFFERS_FAILED = PACKAGE + "getMyExpiredOffersFailed";;
	
	public static String GET_MY_MILESTONES_COMPLETE = PACKAGE + "getMyMilestonesComplete";;
	public static String GET_MY_MILESTONES_FAILED = PACKAGE + "getMyMilestonesFailed";
	
	public static String GET_MY_MILESTONE_ACCOMPLISHMENTS_COMPLETE = PACKAGE + "getMyMilestoneAccomplishmentsComplete";
	public static String GET_MY_MILESTONE_ACCOMPLISHMENTS_FAILED = PACKAGE + "getMyMilestoneAccomplishmentsFailed";
	
	public static String GET_MY_NOTIFICATIONS_COMPLETE = PACKAGE + "getMyNotificationsComplete";
	public static String GET_MY_NOTIFICATIONS_FAILED = PACKAGE + "getMyNotificationsFailed";
	
	public static String GET_MY_UNREAD_NOTIFICATIONS_COMPLETE = PACKAGE + "getMyUnreadNotificationsComplete";
	public static String GET_MY_UNREAD_NOTIFICATIONS_FAILED = PACKAGE + "getMyUnreadNotificationsFailed";
	
	public static String MARK_READ_NOTIFICATIONS_COMPLETE = PACKAGE + "markReadNotificationsComplete";
	public static String MARK_READ_NOTIFICATIONS_FAILED = PACKAGE + "markReadNotificationsFailed";
	
	public static String GET_COLLECTION_LIST_COMPLETE = PACKAGE + "getCollectionListComplete";
	public static String GET_COLLECTION_LIST_FAILED = PACKAGE + "getCollectionListFailed";
	
	public static String GET_SEARCH_COMPLETE = PACKAGE + "getSearchComplete";
	public static String GET_SEARCH_FAILED = PACKAGE + "getSearchFailed";
	
	public static String GET_SEARCH_SUGGEST_COMPLETE = PACKAGE + "getSearchSuggestComplete";
	public static String GET_SEARCH_SUGGEST_FAILED = PACKAGE + "getSearchSuggestFailed";
	
	public static String GET_MY_FRIENDS_COMPLETE = PACKAGE + "getMyFriendsComplete";
	public static String GET_MY_FRIENDS_FAILED = PACKAGE + "getMyFriendsFailed";
	
	/**
	 * These friend-detail keys do carry the prefix, unlike the offer and collection keys, so the
	 * two naming forms coexist.
	 */
	public static String GET_FRIEND_DETAILS_HASH = PACKAGE + "getFriendDetailsHash";
	public static String GET_FRIEND_DETAILS_ID = PACKAGE + "getFriendDetailsId";
	
	/**
	 * From here on, several pairs end in Success rather than Complete. The suffix is only part of
	 * the string, e.g. "com.elvivik.socsav.getCWImageSuccess", so nothing matches actions by
	 * pattern.
	 */
	public static String GET_CW_IMAGE_SUCCESS = PACKAGE + "getCWImageSuccess";
	public static String GET_CW_IMAGE_FAILED = PACKAGE + "getCWImageFailed";
	
	public static String GET_FB_IMAGE_SUCCESS = PACKAGE + "getFBImageSuccess";
	public static String GET_FB_IMAGE_FAILED = PACKAGE + "getFBImageFailed";
	
	public static String GET_MY_NEWS_ITEMS_SUCCESS = PACKAGE + "getMyNewsItemsSuccess";
	public static String GET_MY_NEWS_ITEMS_FAILED = PACKAGE + "getMyNewsItemsFailed";
	
	public static String GET_CATEGORY_LIST_SUCCESS = PACKAGE + "getCategoryListSuccess";
	public static String GET_CATEGORY_LIST_FAILED = PACKAGE + "getCategoryListFailed";
	
	public static String GET_CATEGORY_OFFERS_SUCCESS = PACKAGE + "getCategoryOffersSuccess";
	public static String GET_CATEGORY_OFFERS_FAILED = PACKAGE + "getCategoryOffersFailed";
	
	public static String POST_MERGE_SIGN_IN_SUCCESS = PACKAGE + "postMergeSignInSuccess";
	public static String POST_MERGE_SIGN_IN_FAILED = PACKAGE + "postMergeSignInFailed";
	
	public static String POST_MERGE_ACCOUNT_SUCCESS = PACKAGE + "postMergeAccountSuccess";
	public static String POST_MERGE_ACCOUNT_FAILED = PACKAGE + "postMergeAccountFailed";
	
	public static String POST_REMOVE_ACCOUNT_SUCCESS = PACKAGE + "postRemoveAccountSuccess";
	public static String POST_REMOVE_ACCOUNT_FAILED = PACKAGE + "postRemoveAccountFailed";

	public static String GET_RECOMMENDED_OFFERS_SUCCESS = PACKAGE + "getRecommendedOffersSuccess";
	public static String GET_RECOMMENDED_OFFERS_FAILED = PACKAGE + "getRecommendedOffersFailed";

	public static String POST_INIT_EVENTS_SUCCESS = PACKAGE + "postInitEventsSuccess";
	public static String POST_INIT_EVENTS_FAILED = PACKAGE + "postInitEventsFailed";

	public static String POST_RESET_PASSWORD_SUCCESS = PACKAGE + "postResetPasswordSuccess";
	public static String POST_RESET_PASSWORD_FAILED = PACKAGE + "postResetPasswordFailed";
	
	/**
	 * A public no-argument constructor is what the system needs to create a receiver by class name
	 * from a manifest entry.
	 */
	public DataServiceBroadcastReceiver() {}

	/**
	 * Empty body: every intent delivered here is dropped without any effect.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {}

}
