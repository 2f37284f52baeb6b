/*
 * Carries one routed message: a type, an optional identifier and two optional maps of data.
 * MessageRouter queues it under "message" + type + identifier, so a second message with the same
 * type and identifier sent before the queue drains replaces the first. Subscribers match by type
 * alone, or by type and identifier when both sides have an identifier. The constants are the
 * shared vocabulary of types that senders and subscribers use.
 */
package com.lanvenix.util.messaging;

import java.util.HashMap;

/** MessageObject
 *  Holds message content for the MessageRouter to route to subscribers of a certain type and identifier */
@SuppressWarnings("unused")
public class MessageObject {
	
	/** MessageTypes */
	public static final String NOTIFICATION_COUNT_UPDATE = "notificationCountUpdate";
	/**
	 * Values are compared with equals during routing, so a message type must match a subscriber's
	 * spelling and case exactly.
	 */
	public static final String SEARCH_RESULTS_COUNT = "searchResultsCount";
	public static final String SEARCH_RESULTS_QUERY = "searchResultsQuery";
	public static final String NAVIGATE = "navigate";
	public static final String NAVIGATE_WEB_VIEW = "navigateWebView";
	public static final String NAVIGATE_BADGES = "navigateBadges";
	public static final String NAVIGATE_BARCODE = "navigateBarcode";
	public static final String NAVIGATE_HELP = "navigateHelp";
	public static final String NAVIGATE_BROWSE = "navigateBrowse";
	public static final String NAVIGATE_SEARCH = "navigateSearch";
	public static final String NAVIGATE_LICENSE = "navigateLicense";
	public static final String NAVIGATE_OFFER_DETAIL = "navigateOfferDetail";
	public static final String NAVIGATE_BADGE_DETAIL = "navigateBadgeDetail";
	public static final String NAVIGATE_COLLECTION_DETAIL = "navigateCollectionDetail";
	public static final String NAVIGATE_FRIEND_DETAIL = "navigateFriendDetail";
	public static final String NAVIGATE_MERGE_ACCOUNTS = "navigateMergeAccounts";
	public static final String NAVIGATE_LOG_OUT = "navigateLogOut";
	public static final String CHANGE_MAIN_NAVIGATION = "changeMainNavigation";
	public static final String COLLECTION_ID = "collectionId";
	public static final String SHARE = "share";
	public static final String PAYLOAD_SHARE_TEXT = "payloadShareText";
	public static final String PAYLOAD_SHARE_IMAGE_URL = "payloadShareImage";
	public static final String PAYLOAD_SHARE_URL = "payloadShareUrl";
	public static final String PAYLOAD_OFFER_ID = "payloadOfferId";
	public static final String MY_CARTWHEEL_UPDATED = "myCartwheelUpdated";
	public static final String OFFER_LIST_FULL = "offerListFull";
	public static final String TUTORIAL_LAUNCH = "tutorialLaunch";
	public static final String ADD_OFFER_COMPLETE = "addOfferComplete";
	public static final String ADD_OFFER_FAILURE = "addOfferFailure";
	public static final String REMOVE_OFFER_COMPLETE = "removeOfferComplete";
	public static final String REMOVE_ALL_OFFER_COMPLETE = "removeAllOfferComplete";
	public static final String REMOVE_OFFER_FAILURE = "removeOfferFailure";
	public static final String REMOVE_ALL_OFFER_FAILURE = "removeAllOfferFailure";
	public static final String OFFER_CARD_COLLAPSE = "offerCardCollapse";
	public static final String SCOREBOARD_UPDATE = "scoreboardUpdate";
	public static final String SCOREBOARD_SEARCH_RESULTS_UPDATE = "scoreboardSearchResultsUpdate";
	public static final String SCOREBOARD_COLLECTION_UPDATE = "scoreboardCollectionUpdate";
	public static final String SCOREBOARD_BROWSE_UPDATE = "scoreboardBrowseUpdate";
	public static final String SCOREBOARD_CLEAR_CATEGORIES = "scoreboardClearCategories";
	public static final String CW_IMAGE_ERROR = "cwImageError";
	public static final String CW_IMAGE_LOADED = "cwImageLoaded";
	public static final String FB_IMAGE_ERROR = "fbImageError";
	public static final String FB_IMAGE_LOADED = "fbImageLoaded";
	public static final String OFFER_CHANGED_ALERT = "offerChangedAlert";
	public static final String PAYLOAD_DATA_KEY = "payloadDataKey";
	public static final String EXPAND_LIST_ITEM = "expandListItem";
	public static final String COLLAPSE_LIST_ITEM = "collapseListItem";
	public static final String OFFER_CARD_EXPAND = "offerCardExpand";
	public static final String TGT_LOGIN_COMPLETE = "tgtLoginComplete";
	public static final String GOOGLE_EXCEPTION_INTENT = "googleExceptionIntent";

    public static final String GOOGLE_SIGN_IN_AUTH_EXCEPTION = "googleSignInAuthException";

    //Facebook
	public static final String FB_LOGIN_COMPLETE = "fbLoginComplete";
	
	//Activity Callbacks
	public static final String ANIMATION_COMPLETE = "AnimationComplete";
	public static final String ROOT_REFRESHED = "rootRefreshed";
	/**
	 * Some values start with a capital letter, as here; "MyOfferTileItemSelected" and
	 * "myOfferTileItemSelected" would not match.
	 */
	public static final String MY_OFFER_TILE_ITEM_SELECTED = "MyOfferTileItemSelected";
	public static final String MY_OFFER_TILE_ITEM_REMOVE_SELECTED = "MyOfferTileItemRemoveSelected";
	public static final String REMOVE_CALL_ORIGIN_ACTION_CARD = "removeCallOriginActionCard";
	public static final String OFFER_LIST_BACK_TO_TOP = "offerListBackToTop";

	
	/**
	 * A null type matches no subscriber, since MessageRouter's matching needs a type on both
	 * sides.
	 */
	private String messageType;
	/** Identifier
	 * An optional piece of data used by the MessageRouter to associate a subscriber and a dispatched message.
	 * The default value is null. */
	private String identifier;
	/** Payload
	 * An optional payload object parameter used while a message is in dispatch queue.
	 *  The default value is null. */
	private HashMap<String, Object> payload;
	/**
	 * Kept apart from payload; setting one leaves the other untouched.
	 */
	private HashMap<String, String> stringPayload;
	
	
	/**
	 * Returns the stored map itself, or null if none was set.
	 */
	public HashMap<String, String> getStringPayload() {
		return stringPayload;
	}

	/**
	 * Stores the caller's map itself, not a copy; delivery runs later on the router's handler, so
	 * changes made after dispatch can reach subscribers.
	 */
	public void setStringPayload(HashMap<String, String> stringPayload) {
		this.stringPayload = stringPayload;
	}

	/**
	 * Leaves every field null; a type must be set before dispatching or nothing will match.
	 */
	public MessageObject() {
		
	}
	
	/**
	 * A null id makes routing fall back to matching on type only.
	 */
	public MessageObject(final String type, final String id) {
		messageType = type;
		identifier = id;
	}
	
	public String getMessageType() {
		return messageType;
	}
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public HashMap<String, Object> getPayload() {
		return payload;
	}
	/**
	 * Like setStringPayload, keeps the given map by reference.
	 */
	public void setPayload(HashMap<String, Object> payload) {
		this.payload = payload;
	}

}
