/*
 * Runs the app's REST calls on the IntentService worker thread. Each queued Intent names an
 * operation under METHOD_TYPE_KEY, and onHandleIntent sends it to one handler. The handler builds
 * a URL from the extras, runs the request through one of the do*Request helpers, parses the JSON
 * reply into a model object and reports it to the caller's ResultReceiver through sendCallback.
 * Handlers, helpers and sendCallback share state through instance fields: methodStatusCode,
 * methodException, methodReqId, dataID and headerArray. Session cookies captured by the helpers go
 * back to the caller and return on later intents. An SSL peer failure or unknown host starts a
 * probe whose reply may produce a guest-login URL, reported with status 302.
 */
package com.elvivik.socsav.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.elvivik.socsav.model.AccomplishmentsResult;
import com.elvivik.socsav.model.BarcodeSearchResponse;
import com.elvivik.socsav.model.CategoryOffersResponse;
import com.elvivik.socsav.model.CategoryResult;
import com.elvivik.socsav.model.ErrorResponse;
import com.elvivik.socsav.model.ExpiredOffersResult;
import com.elvivik.socsav.model.Facepile;
import com.elvivik.socsav.model.FriendDetails;
import com.elvivik.socsav.model.GenericResponse;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.InitEventsResponse;
import com.elvivik.socsav.model.LoginResponse;
import com.elvivik.socsav.model.MergeSignInResult;
import com.elvivik.socsav.model.MyMilestonesResult;
import com.elvivik.socsav.model.MyOffersResult;
import com.elvivik.socsav.model.NewsItemsResult;
import com.elvivik.socsav.model.NotificationsResult;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.OfferListDetails;
import com.elvivik.socsav.model.OfferListResult;
import com.elvivik.socsav.model.OfferSearchResults;
import com.elvivik.socsav.model.RecommendedOffersResponse;
import com.elvivik.socsav.model.RemoveAllResult;
import com.elvivik.socsav.model.ResetPasswordResponse;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.model.SearchSuggestionResults;
import com.elvivik.socsav.model.Services;
import com.elvivik.socsav.model.SignUpTargetResponse;
import com.elvivik.socsav.model.UserMetaData;
import com.elvivik.socsav.model.UserStatus;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.CommonUIUtils;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.json.JSONValidator;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending IntentService means intents are handled one at a time on a single background thread,
 * in the order they were started, so the shared instance fields below are never touched by two
 * requests at once. The service stops itself once its queue is empty. A later intent then gets a
 * fresh instance with the constructor defaults, while intents queued together share one instance
 * and whatever its fields still hold.
 */
public class CartwheelAPIIntentService extends IntentService {

    /**
     * Extra key whose value selects the operation. onHandleIntent compares it with the
     * METHOD_TYPE_* strings below using equals, and sendCallback echoes the chosen type back under
     * this same key so the receiver can tell which kind of request a result answers.
     */
    public static String METHOD_TYPE_KEY = "methodTypeKey";

    /**
     * Operation names. Only their distinctness matters, because dispatch and the echoed result
     * both compare them by string equality. A value that matches none of them makes onHandleIntent
     * do nothing, and no result is ever sent for that intent.
     */
    public static String METHOD_TYPE_GET_ROOT = "methodTypeGetRoot";
    public static String METHOD_TYPE_ADD_OFFER_ACTION = "methodTypeAddOfferAction";
    /**
     * Deleting one offer and marking notifications read both read the service key as an
     * HttpRequest rather than a RestService. Deleting all offers appends a fixed path to a
     * RestService URL instead.
     */
    public static String METHOD_TYPE_DELETE_OFFER = "methodTypeDeleteOffer";
    public static String METHOD_TYPE_DELETE_ALL_OFFERS = "methodTypeDeleteAllOffers";
    public static String METHOD_TYPE_GET_MY_OFFERS = "methodTypeGetMyOffers";
    public static String METHOD_TYPE_GET_OFFER_DETAILS = "methodTypeGetOfferDetails";
    public static String METHOD_TYPE_GET_MY_PROFILE = "methodTypeGetMyProfile";
    public static String METHOD_TYPE_UPDATE_PROFILE = "methodTypeUpdateProfile";
    public static String METHOD_TYPE_GET_OFFER_BY_BARCODE = "methodTypeGetOfferByBarcode";
    /**
     * The three login operations share postSignIn and differ only in the credential body and the
     * type token in the login header. The FB and Google bodies come from the Credentials singleton
     * rather than from the intent.
     */
    public static String METHOD_TYPE_GET_ALTERNATIVE_LOGIN = "methodTypeGetAlternativeLogin";
    public static String METHOD_TYPE_GET_FB_LOGIN = "methodTypeGetFBLogin";
    public static String METHOD_TYPE_GET_GOOGLE_LOGIN = "methodTypeGetGoogleLogin";
    /**
     * The sign-out reply is checked only for its status. doGetRequest also refuses to store
     * session cookies from it, just as it does for the root call.
     */
    public static String METHOD_TYPE_SIGN_OUT = "methodTypeSignOut";
    public static String METHOD_TYPE_GET_FEATURED_LIST = "methodTypeGetFeaturedList";
	public static String METHOD_TYPE_GET_COLLECTION_LIST = "methodTypeGetCollectionList";
    public static String METHOD_TYPE_GET_SEARCH = "methodTypeGetSearch";
    public static String METHOD_TYPE_GET_SEARCH_SUGGEST = "methodTypeGetSearchSuggest";
	public static String METHOD_TYPE_GET_MY_FRIENDS = "methodTypeGetMyFriends";
	public static String METHOD_TYPE_GET_FRIEND_DETAILS = "methodTypeGetFriendDetails";
	/**
	 * This operation makes no API call. It only runs the guest-login probe, and it answers only
	 * when a redirect is found, so no result is sent when there is none.
	 */
	public static String METHOD_TYPE_CHECK_FOR_REDIRECT = "methodTypeCheckForRedirect";
    /**
     * Expired offers are fetched with doDeleteRequest, so this read-style operation reaches the
     * server as an HTTP DELETE.
     */
    public static String METHOD_TYPE_GET_EXPIRED_OFFERS = "methodTypeGetExpiredOffers";
    public static String METHOD_TYPE_GET_MY_MILESTONES = "methodTypeGetMyMilestones";
    public static String METHOD_TYPE_GET_MY_MILESTONE_ACCOMPLISHMENTS = "methodTypeGetMyMilestoneAccomplishments";
    public static String METHOD_TYPE_GET_MY_NOTIFICATIONS = "methodTypeGetMyNotifications";
    public static String METHOD_TYPE_GET_MY_UNREAD_NOTIFICATIONS = "methodTypeGetMyUnreadNotifications";
    public static String METHOD_TYPE_MARK_READ_NOTIFICATIONS = "methodTypeMarkReadNotifications";
    public static String METHOD_TYPE_GET_MY_NEWS_ITEMS = "methodTypeGetMyNewsItems";
    public static String METHOD_TYPE_GET_CATEGORY_LIST = "methodTypeGetCategoryList";
    public static String METHOD_TYPE_GET_CATEGORY_OFFERS = "methodTypeGetCategoryOffers";

    /**
     * The merge, account removal and account creation operations, like the sign-in ones, send a
     * parsed ErrorResponse as the error payload when the server replies with any status other than
     * 200.
     */
    public static String METHOD_TYPE_MERGE_SIGN_IN = "methodTypeMergeSignIn";
    public static String METHOD_TYPE_MERGE_ACCOUNT = "methodTypeMergeAccount";
    public static String METHOD_TYPE_REMOVE_ACCOUNT = "methodTypeRemoveAccount";
    public static String METHOD_TYPE_CREATE_TARGET_ACCOUNT = "methodTypeCreateTargetAccount";
    
    /**
     * Init events and reset password post JSON through doCreatePostRequest and return a parsed
     * ErrorResponse on failure. Recommended offers is a plain GET whose failures carry only the
     * error text.
     */
    public static String METHOD_TYPE_GET_RECOMMENDED_OFFERS = "methodTypeGetRecommendedOffers";
    public static String METHOD_TYPE_INIT_EVENTS = "methodTypeInitEvents";
    public static String METHOD_TYPE_RESET_PASSWORD = "methodTypeResetPassword";

    /**
     * Extra key for the ResultReceiver each intent carries. Every handler ends by sending exactly
     * one bundle to it; checkForRedirect is the exception and sends one only when a redirect is
     * found.
     */
    public static String CARTWHEEL_SERVICE_CALLBACK = "cartwheelServiceCallback";

    /**
     * Plain URL string. getRootServices and getMyFriends use it as the full request URL, while
     * getFriendDetails uses it as the root to which the friends path and ID are appended.
     */
    public static String INTENT_EXTRA_URL = "intentExtraUrl";
    /**
     * Holds a RestService for most handlers, which read its serviceRequest.url. addOfferAction,
     * deleteOffer and markReadNotifications read the same key as an HttpRequest and use its url
     * field directly, so the caller must store the type that the chosen operation expects.
     */
    public static String INTENT_EXTRA_SERVICE = "intentExtraService";
    /**
     * HttpRequest extra. getMyNewsItems, getCategoryOffers and getSearch pass it to
     * IntentServiceUtils URL builders. updateProfile, the two merge calls and removeAccount use
     * its url field, and removeAccount also reads its id, access_token and type parameters.
     */
    public static String INTENT_EXTRA_REQUEST = "intentExtraRequest";
    public static String INTENT_EXTRA_SESSION = "intentExtraSession";
    /**
     * Identifier extra. getOfferDetails, getFeaturedList and getFriendDetails read it to build
     * their URL and copy it into dataID. sendCallback then returns dataID under this same key, so
     * the receiver sees which item a result belongs to.
     */
    public static String INTENT_EXTRA_ID = "intentExtraId";
    /**
     * Read only by postResetPassword, which places it in the request body as the emailId member.
     */
    public static String INTENT_EXTRA_EMAIL = "intentExtraEmail";
    /**
     * The value type depends on the operation: a HashMap of query parameters for
     * getOfferByBarcode, a raw query string for getSearchSuggest, and a path suffix for
     * getMyMilestoneAccomplishments.
     */
    public static String INTENT_EXTRA_PARAMETERS = "intentExtraParameters";
    public static String INTENT_EXTRA_OFFSET = "intentExtraOffset";
    /**
     * Carries a ready request body for the TGT sign-in and both merge calls; those handlers post
     * it unchanged.
     */
    public static String INTENT_EXTRA_LOGIN = "intentExtraLogin";
    public static String INTENT_EXTRA_CREATE_TGT = "intentExtraCreateTgt";
    /**
     * Caller-chosen request number, 0 when absent. It is stored in methodReqId and returned
     * unchanged in both the success and the error bundle, so the receiver can match each result to
     * its request.
     */
    public static String INTENT_EXTRA_REQ_ID = "intentExtraReqId";
    public static String INTENT_EXTRA_PRIVATE = "intentExtraPrivate";
    public static String INTENT_EXTRA_FEATURED_LIST_ID = "intentExtraFeaturedListId";
    public static String INTENT_EXTRA_OFFER = "intentExtraOffer";
    public static String INTENT_EXTRA_UPDATED_OFFER = "intentExtraUpdatedOffer";
    public static String INTENT_EXTRA_PROFILE_UPDATE = "intentExtraProfileUpdate";
    /**
     * List of stored headers, each written as a header name and value joined by "!@". It arrives
     * in the request intent and leaves in the result bundle, together with any session cookies
     * captured during the call.
     */
    public static String INTENT_EXTRA_HEADER_ARRAY = "intentExtraHeaderArray";
    /**
     * Flag the caller may set on the request. It is copied into the result bundle only on success
     * and only when true.
     */
    public static String INTENT_EXTRA_RETURN_MESSAGE = "intentExtraReturnMessage";

    /**
     * Result bundle keys. RETURN_DATA_KEY holds the parsed model on success, RETURN_ERROR_KEY
     * holds a parsed ErrorResponse or other payload on failure, RETURN_USER_META_DATA_KEY holds
     * any user metadata in either case, and METHOD_EXCEPTION_KEY holds the error text on failure.
     */
    public static String RETURN_DATA_KEY = "returnDataKey";
    public static String RETURN_ERROR_KEY = "returnErrorKey";
    public static String RETURN_USER_META_DATA_KEY = "returnUserMetaDataKey";
    public static String METHOD_EXCEPTION_KEY = "methodExceptionKey";
    public static String REDIRECT_EXCEPTION_KEY = "redirectExceptionKey";

    private static final String LOG_TAG = "Services";
    private static final String EXCEPTION_LABEL = "METHOD EXCEPTTION: ";
    private static final String IO_EXCEPTION_LABEL = "IO EXCEPTTION: ";
    private static final String URL_LABEL = "URL: ";

    /**
     * Header values used by the POST helpers. doPostRequest sends the bare JSON type as
     * Content-Type plus a gzip Accept-Encoding. doCreatePostRequest and doSignInPostRequest send
     * the JSON type with a UTF-8 charset parameter and no Accept-Encoding header.
     */
    private static final String MIME_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_CHARSET_JSON = "application/json; charset=utf-8";
    private static final String ENCODING_GZIP = "gzip";

    private static final String HEADER_ACCEPT = "Accept";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String AUTH_HEADER = "Authorization";
    /**
     * Replaced by a new DefaultHttpClient on every request, so no connection or cookie state
     * carries over between calls through this field. Session continuity depends on headerArray
     * instead. hasRedirect builds its own local client and leaves this field alone.
     */
    private HttpClient httpClient;

    /**
     * Receiver taken from the intent now being handled. It is overwritten at the start of each
     * onHandleIntent, so a result always goes to the intent that produced it.
     */
    private ResultReceiver callback;
    /**
     * HTTP status of the current call, or a code the helpers set themselves. 500 is the starting
     * value and means failure until a status line says otherwise; 302 marks a detected guest-login
     * redirect. sendCallback counts only 200 with no error text as success and passes this value
     * as the ResultReceiver result code.
     */
    private int methodStatusCode;
    /**
     * Error text of the current call. It can be the server body of a non-200 reply, an exception
     * message, one of the fixed messages, or the parsed redirect URL. Any non-null value sends
     * sendCallback down its error branch, even when the status is 200.
     */
    private String methodException;
    /**
     * Operation name of the current intent. doGetRequest reads it to skip cookie capture for the
     * sign-out and root calls.
     */
    private String method;
    /**
     * Request number echoed in every result bundle. Each handler sets it from the intent before
     * making its request.
     */
    private long methodReqId;
    /**
     * Identifier echoed in the result. The four-letter string "null", not a null reference, is the
     * sentinel that sendCallback checks before adding it. It is assigned only when an ID extra is
     * present, so otherwise it keeps its value from construction or from an earlier intent on this
     * instance.
     */
    private String dataID;
    private Intent originalIntent;
    /**
     * Body of the last redirect probe. hasRedirect writes it and parseRedirectString reads it
     * while ignoring its own argument, so the probe must run before the parse for the parse to see
     * the right page.
     */
    private String responseString;
    private ArrayList<String> headerArray;
    /**
     * Set true once a probe finds the guest-login page. The shown code never sets it back to
     * false, so it stays true for the rest of this instance's life. Only getMyNewsItems and
     * getOfferDetails read it.
     */
    private boolean hasRedirect;
    /**
     * Copy of the caller's return-message flag for the current intent. It is refreshed at the
     * start of every onHandleIntent.
     */
    private boolean returnMessage;

    public CartwheelAPIIntentService() {
        // The name passed to super names the worker thread. The defaults set here match what each
        // handler resets at its start, except dataID and hasRedirect, which only change when an ID
        // extra arrives or a redirect is found.
        super("CartwheelAPIIntentService");
        methodException = null;
        methodStatusCode = 500;
        methodReqId = 0;
        dataID = "null";
        hasRedirect = false;
        returnMessage = false;
    }

    /**
     * MAIN TOUCH POINT between backend and UI. This method runs in a background
     * thread on the device. I look at the type of method that is called and
     * pass the intent. All REST calls and JSON parsing are done in the sub
     * methods. To add a new REST call add it to this if statement.
     */
    @Override
    protected void onHandleIntent(Intent _originalIntent) {

        // The intent, its receiver and its operation name are stored in fields before dispatching,
        // because the helpers and sendCallback read them from there rather than from parameters.
        originalIntent = _originalIntent;
        callback = originalIntent.getParcelableExtra(CARTWHEEL_SERVICE_CALLBACK);
        method = originalIntent.getStringExtra(METHOD_TYPE_KEY);
        boolean shouldReturnMessage = originalIntent.getBooleanExtra(INTENT_EXTRA_RETURN_MESSAGE, false);
        // per request: one instance handles every intent queued while it runs
        returnMessage = shouldReturnMessage;

        // Incoming stored headers replace the field only when the extra is present. sendCallback
        // nulls the field after every result, so an intent without this extra normally starts with
        // no stored headers and sends none.
        ArrayList<String> headers = originalIntent.getStringArrayListExtra(INTENT_EXTRA_HEADER_ARRAY);
        if (headers != null) {
            headerArray = headers;
        }

        // Each branch calls exactly one handler, and that handler always finishes by calling
        // sendCallback; checkForRedirect alone may send nothing. The chain compares the operation
        // name against each constant in turn.
        if (method.equals(METHOD_TYPE_GET_ROOT)) {
            getRootServices(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_ALTERNATIVE_LOGIN)) {
            // The TGT body is the login extra passed through unchanged. The FB and Google bodies
            // are JSON built from the Credentials singleton by the helpers below.
            postSignIn(originalIntent, method, getTgtCredsString(originalIntent));
        } else if (method.equals(METHOD_TYPE_GET_FB_LOGIN)) {
            postSignIn(originalIntent, method, getFbCredsString(originalIntent));
        } else if (method.equals(METHOD_TYPE_GET_GOOGLE_LOGIN)) {
            postSignIn(originalIntent, method, getGoogleCredsString(originalIntent));
        } else if (method.equals(METHOD_TYPE_SIGN_OUT)) {
            signOut(originalIntent);
        } else if (method.equals(METHOD_TYPE_ADD_OFFER_ACTION)) {
            addOfferAction(originalIntent);
        } else if (method.equals(METHOD_TYPE_DELETE_OFFER)) {
            deleteOffer(originalIntent);
        } else if (method.equals(METHOD_TYPE_DELETE_ALL_OFFERS)) {
            deleteAllOffers(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_MY_OFFERS)) {
            getMyOffers(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_OFFER_DETAILS)) {
            getOfferDetails(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_OFFER_BY_BARCODE)) {
            getOfferByBarcode(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_MY_PROFILE)) {
            getMyProfile(originalIntent);
        } else if (method.equals(METHOD_TYPE_UPDATE_PROFILE)) {
            updateProfile(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_FEATURED_LIST)) {
            getFeaturedList(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_COLLECTION_LIST)) {
    		getCollectionList(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_SEARCH)) {
            getSearch(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_SEARCH_SUGGEST)) {
            getSearchSuggest(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_FRIEND_DETAILS)) {
    		getFriendDetails(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_MY_FRIENDS)) {
    		getMyFriends(originalIntent);
        } else if (method.equals(METHOD_TYPE_CHECK_FOR_REDIRECT)) {
            checkForRedirect();
        } else if (method.equals(METHOD_TYPE_GET_EXPIRED_OFFERS)) {
            getMyExpiredOffers(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_MY_MILESTONES)) {
            getMyMilestones(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_MY_MILESTONE_ACCOMPLISHMENTS)) {
            getMyMilestoneAccomplishments(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_MY_NOTIFICATIONS)) {
            getMyNotifications(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_MY_UNREAD_NOTIFICATIONS)) {
            getMyUnreadNotifications(originalIntent);
        } else if (method.equals(METHOD_TYPE_MARK_READ_NOTIFICATIONS)) {
            markReadNotifications(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_MY_NEWS_ITEMS)) {
            getMyNewsItems(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_CATEGORY_LIST)) {
            getCategoryList(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_CATEGORY_OFFERS)) {
            getCategoryOffers(originalIntent);
        } else if (method.equals(METHOD_TYPE_MERGE_SIGN_IN)) {
            postMergeSignIn(originalIntent);
        } else if (method.equals(METHOD_TYPE_MERGE_ACCOUNT)) {
            postMergeAccount(originalIntent);
        } else if (method.equals(METHOD_TYPE_CREATE_TARGET_ACCOUNT)) {
            postCreateTargetAccount(originalIntent);
        } else if (method.equals(METHOD_TYPE_REMOVE_ACCOUNT)) {
            removeAccount(originalIntent);
        } else if (method.equals(METHOD_TYPE_GET_RECOMMENDED_OFFERS)) {
            getRecommendedOffers(originalIntent);
        } else if (method.equals(METHOD_TYPE_INIT_EVENTS)) {
            postInitEvents(originalIntent);
        } else if (method.equals(METHOD_TYPE_RESET_PASSWORD)) {
            postResetPassword(originalIntent);
        }

    }

    /**
     * Fetches news items. The URL comes from IntentServiceUtils.buildNewsItemsURL when a request
     * extra is present and from the plain service URL otherwise. The reply must be a JSON array
     * whose first object becomes a NewsItemsResult, and that result's userData is sent along with
     * it.
     */
    private void getMyNewsItems(Intent intent) {
        // Both status fields are reset first because the previous intent on this instance may have
        // left a 302 or an error text that would otherwise leak into this result. Every handler
        // below begins the same way.
        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        final HttpRequest req = intent.getParcelableExtra(INTENT_EXTRA_REQUEST);
        NewsItemsResult newsItemResponse = null;
        UserMetaData userMetaData = null;

        if (req != null) {
            urlString = IntentServiceUtils.buildNewsItemsURL(req);
        } else {
            if (service != null) {
                urlString = service.serviceRequest.url;
            }
        }

        // The request number is read before the request, so every outcome, failures included,
        // reports the caller's number.
        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);
                // A helper returns a non-null response with methodStatusCode already at 302 when
                // it replaced a failed request with the redirect probe. This check keeps the probe
                // page from being parsed as news items.
                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            // Only element 0 is used. An empty array makes getJSONObject throw
                            // JSONException, which is caught below, so a 200 reply of [] ends as
                            // an error result carrying status 200 and the parser's message.
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);
                            newsItemResponse = new NewsItemsResult(json, jsonValidator);
                            userMetaData = newsItemResponse.userData;
                        } else {
                            // A non-200 reply carries no model; its raw body becomes
                            // methodException. For example, a 404 with body Not found reaches the
                            // receiver as result code 404 with that text under
                            // METHOD_EXCEPTION_KEY.
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    // When hasRedirect is set, the redirect URL is parsed again from the stored
                    // probe body and the status is forced to 302, so the receiver gets the
                    // guest-login URL as the error text together with the redirect code.
                    if (hasRedirect) {
                        methodException = parseRedirectString(response);
                        methodStatusCode = 302;
                    } else {
                        methodException = "Incomplete response from server";
                    }

                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException e) {
            methodException = e.getMessage();
        } catch (IllegalStateException e) {
            methodException = e.getMessage();
        } catch (JSONException e) {
            methodException = e.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getMyNewsItems()");
        }
        // On success the bundle carries newsItemResponse under RETURN_DATA_KEY and its userData
        // under RETURN_USER_META_DATA_KEY. On failure both stay null, so sendCallback attaches no
        // payload.
        sendCallback(METHOD_TYPE_GET_MY_NEWS_ITEMS, newsItemResponse, userMetaData);

    }


    /**
     * Gets detail info for current offer. Expects an offerid, fetches json and
     * populates model object
     */
    private void getOfferDetails(Intent intent) {

        // Fetches one offer by appending "/" and the ID extra to the service URL; for example,
        // base/offers with ID 123 gives base/offers/123. The first object of the reply array
        // becomes an Offer, and no user metadata is returned.
        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService myOffers = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        if (myOffers != null) {
            urlString = myOffers.serviceRequest.url;
        }

        // The ID is copied into dataID so the result bundle names the offer it answers. This lets
        // the receiver tell apart the results of several detail requests in flight.
        String currentOffer = intent.getStringExtra(INTENT_EXTRA_ID);
        if (currentOffer != null) {
            dataID = currentOffer;
        }

        urlString += "/" + currentOffer;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);
        Offer myOffer = null;

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);
                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);

                            myOffer = new Offer(json, jsonValidator);
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    // As in getMyNewsItems, a set hasRedirect flag re-parses the stored probe body
                    // and reports status 302 with the guest-login URL.
                    if (hasRedirect) {
                        methodException = parseRedirectString(response);
                        methodStatusCode = 302;
                    } else {
                        methodException = "Incomplete response from server";
                    }

                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }
        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getMyOffersDetails()");
        }

        // Offer details never carry user metadata, so the third argument is null.
        sendCallback(METHOD_TYPE_GET_OFFER_DETAILS, myOffer, null);

    }

    /**
     * Looks up an offer by barcode. The service URL is parsed into a Uri.Builder, and every entry
     * of the parameter map is appended as a query parameter, which Uri.Builder encodes. The first
     * reply object becomes a BarcodeSearchResponse.
     */
    private void getOfferByBarcode(Intent intent) {

        methodException = null;
        methodStatusCode = 500;
        String urlString = null;
        Uri.Builder builder = null;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        // The unchecked cast requires the caller to have stored a HashMap under the parameters
        // key. Generic types are erased, so only the HashMap class itself is checked at run time.
        final HashMap<String, String> params = (HashMap<String, String>) intent
                .getSerializableExtra(INTENT_EXTRA_PARAMETERS);

        if (service != null && service.serviceRequest != null) {
            urlString = service.serviceRequest.url;
            builder = Uri.parse(urlString).buildUpon();
        }

        // Parameters are applied only when there is a service URL to build on. HashMap iteration
        // order is unspecified, so the query order can vary; a map of upc=1 and store=2 may give
        // ?upc=1&store=2 or ?store=2&upc=1.
        if (params != null && builder != null) {

            for (Map.Entry<String, String> pairs : params.entrySet()) {
                final String key = pairs.getKey();
                final String value = pairs.getValue();
                builder.appendQueryParameter(key, value);
            }

            urlString = builder.build().toString();

        }

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);
        BarcodeSearchResponse barcode = null;

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();
                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);

                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");

                            barcode = new BarcodeSearchResponse(json, jsonValidator);
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);

                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    // Here and in most handlers, a null or redirected response is reported as
                    // "Incomplete response from server" only when the status is not 302. With 302
                    // the redirect URL that the helper stored in methodException is kept.
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }
        // Here the callback is sent before the error is logged. The order affects only the log,
        // not the bundle.
        sendCallback(METHOD_TYPE_GET_OFFER_BY_BARCODE, barcode, null);
        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getOfferByBarcode()");
        }

    }

    /**
     * Fetches the root service catalogue from the URL extra and turns the JSON object reply into a
     * Services instance through RootServicesProcessor. doGetRequest stores no session cookies for
     * this operation.
     */
    private void getRootServices(Intent intent) {

        methodException = null;
        methodStatusCode = 500;

        final String urlString = intent.getStringExtra(INTENT_EXTRA_URL);
        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);
        Services intentServices = null;

        try {
            if (urlString != null && urlString.length() > 0) {
                UberLog.e("LOGIN_FLOW", "getRoot " + urlString);
                final HttpResponse response = doGetRequest(urlString);
                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();
                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            // The root reply is a single JSON object rather than an array, so it
                            // goes through getObjectFromString instead of getArrayFromString.
                            final RootServicesProcessor rootServicesProcessor = new RootServicesProcessor();
                            final JSONObject json = IntentServiceUtils.getObjectFromString(responseBody);
                            intentServices = rootServicesProcessor.processServicesFromJson(json);

                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }
        sendCallback(METHOD_TYPE_GET_ROOT, intentServices, null);
        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getRootServices()");
        }

    }

    /**
     * Returns the login extra unchanged as the TGT sign-in body. When the extra is absent, the
     * null makes postSignIn skip the request and report "No url specified".
     */
    private String getTgtCredsString(Intent intent) {
        String gatewayID = intent.getStringExtra(INTENT_EXTRA_LOGIN);
        return gatewayID;
    }

    /**
     * Builds the FB sign-in body as a JSON object with id and access_token taken from the
     * Credentials singleton. If either is null the object stays empty and the text {} is returned;
     * postSignIn still sends that, because it is not empty.
     */
    private String getFbCredsString(Intent intent) {
        JSONObject facebookCreds = new JSONObject();

        final Credentials credentials = Credentials.getInstance();
        String usrID = credentials.getFbId();
        String usrToken = credentials.getAccessToken();
        UberLog.v(LOG_TAG, "This is the FB ID: ", usrID);
        UberLog.v(LOG_TAG, "FB token present: ", String.valueOf(usrToken != null));
        if (usrID != null && usrToken != null) {
            try {
                // accumulate on a fresh object stores plain values. It would turn a value into an
                // array only if the key already existed.
                facebookCreds.accumulate("id", usrID);
                facebookCreds.accumulate("access_token", usrToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return facebookCreds.toString();
    }

    /**
     * Builds the Google sign-in body like the FB one, but returns null when the ID or the token is
     * null or empty. postSignIn then sends no request and reports "No url specified".
     */
    private String getGoogleCredsString(Intent intent) {
        String finalCreds = null;

        JSONObject googleCreds = new JSONObject();

        final Credentials credentials = Credentials.getInstance();
        String usrID = credentials.getGoogleId();
        String usrToken = credentials.getAccessToken();

        if (usrID == null || usrToken == null || usrID.isEmpty() || usrToken.isEmpty()) {
            return null;
        }

        try {
            // The token is handed to Credentials.setGoogleInvalidateToken before the body is
            // built, so it is recorded whenever a Google sign-in body is prepared, even if the
            // request later fails.
            credentials.setGoogleInvalidateToken(usrToken);
            googleCreds.accumulate("id", usrID);
            googleCreds.accumulate("access_token", usrToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finalCreds = googleCreds.toString();
        return finalCreds;
    }

    /**
     * Posts the credential body through doSignInPostRequest, which sends a login Authorization
     * header carrying the login type in place of the standard one. A 200 reply object becomes a
     * LoginResponse. Any other status has its body parsed as an ErrorResponse, and the result for
     * the status is sent as the payload.
     */
    private void postSignIn(Intent intent, String methodType, String creds) {

        methodException = null;
        methodStatusCode = 500;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        String urlString = null;
        LoginResponse signInResponse = null;
        ErrorResponse errorResponse = null;

        String loginType;
        // Maps the operation to the type token placed in the login header: TGT, FB or GGL.
        // onHandleIntent calls this only with the three sign-in types, so the exception branch is
        // not reached from the dispatcher.
        if (methodType.equals(METHOD_TYPE_GET_ALTERNATIVE_LOGIN)) {
            loginType = "TGT";
        } else if (methodType.equals(METHOD_TYPE_GET_FB_LOGIN)) {
            loginType = "FB";
        } else if (methodType.equals(METHOD_TYPE_GET_GOOGLE_LOGIN)) {
            loginType = "GGL";
        } else {
            throw new IllegalArgumentException("Unknown postSignIn methodType");
        }

        if (service != null) {
            urlString = service.serviceRequest.url;
        } else {
            UberLog.e("TRACING_SERVICE_METHODS", "NEW " + loginType + " sign in service null");
        }

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            // Requires both a URL and a non-empty credential body. A missing body, as when
            // getGoogleCredsString returns null, is reported with the same "No url specified" text
            // as a missing URL.
            if (urlString != null && urlString.length() > 0 && creds != null && creds.length() > 0) {
                final HttpResponse response = doSignInPostRequest(urlString, creds, loginType);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            UberLog.v(LOG_TAG, "SignIn RESPONSE (" + loginType + ") received");
                            final JSONObject json = IntentServiceUtils.getObjectFromString(responseBody);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            signInResponse = new LoginResponse(json, jsonValidator);

                        } else {
                            // The error body is kept as methodException and also parsed as JSON.
                            // If parsing throws JSONException, the catch below replaces
                            // methodException with the parser's message and errorResponse stays
                            // null.
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONObject json = IntentServiceUtils.getObjectFromString(methodException);
                            errorResponse = new ErrorResponse(json, jsonValidator);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "postSignIn() - " + loginType);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "methodStatusCode: " + Integer.toString(methodStatusCode));
        }

        // The payload is chosen by status alone. With 200 the LoginResponse goes to sendCallback,
        // which puts it under RETURN_DATA_KEY when no error text is set; with any other status the
        // ErrorResponse goes under RETURN_ERROR_KEY.
        if (methodStatusCode == 200) {
            sendCallback(methodType, signInResponse, null);
        } else {
            sendCallback(methodType, errorResponse, null);
        }
    }

    /**
     * Calls the sign-out URL with GET and reports only the status; no body is parsed on success.
     * doGetRequest does not store session cookies set by this reply.
     */
    private void signOut(Intent intent) {

        methodException = null;
        methodStatusCode = 500;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        String urlString = null;

        if (service != null) {
            urlString = service.serviceRequest.url;
        }

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);
                // This handler has no 302 guard, so if doGetRequest returned a redirect probe
                // response, that response's own status line overwrites the 302 set by the helper.
                if (response != null) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();
                        if (methodStatusCode != 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }

                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        }

        // Sign-out has no payload. Success or failure is carried only by the result code and, on
        // failure, the error text.
        sendCallback(METHOD_TYPE_SIGN_OUT, null, null);

        if (methodException != null) {
            UberLog.e(LOG_TAG, "HTTP Code: " + Integer.toString(methodStatusCode));
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "signOut()");
        }

    }

    /**
     * Posts the private-input JSON to the offer action URL with doPostRequest. The reply object is
     * wrapped by GenericResponse using UpdatedOfferConverter, and its updatedOffer and userData
     * are returned.
     */
    private void addOfferAction(Intent intent) {

        methodException = null;
        methodStatusCode = 500;

        // This operation stores an HttpRequest, not a RestService, under the service key, and its
        // url field is used directly without any path added.
        final HttpRequest service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        String urlString = null;

        if (service != null) {
            urlString = service.url;
        }

        Offer updatedOffer = null;
        String privateInput = intent.getStringExtra(INTENT_EXTRA_PRIVATE);
        UserMetaData userMetaData = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            // Both a URL and a non-empty body are required. Without a body the request is not
            // sent, and the error text is "No url specified".
            if (urlString != null && urlString.length() > 0 && privateInput != null && privateInput.length() > 0) {
                final HttpResponse response = doPostRequest(urlString, privateInput);
                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();
                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONObject json = IntentServiceUtils.getObjectFromString(responseBody);
                            final GenericResponse<Offer> updatedOfferResponse = new GenericResponse<Offer>(
                                    json,
                                    jsonValidator,
                                    GenericResponse.UpdatedOfferConverter.INSTANCE);
                            updatedOffer = updatedOfferResponse.updatedOffer;
                            userMetaData = updatedOfferResponse.userData;
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException e) {
            methodException = e.getMessage();
        } catch (IllegalStateException e) {
            methodException = e.getMessage();
        } catch (JSONException e) {
            methodException = e.getMessage();
        }
        sendCallback(METHOD_TYPE_ADD_OFFER_ACTION, updatedOffer, userMetaData);

        if (methodException != null) {
            UberLog.e(LOG_TAG, "HTTP Code: " + methodStatusCode);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "addOfferAction()");
            UberLog.e(LOG_TAG, "URL String = " + urlString);
        }
    }

    /**
     * Sends DELETE to the offer URL from the HttpRequest extra and parses the reply object the
     * same way as addOfferAction, returning the offer as the server now reports it along with the
     * user metadata.
     */
    private void deleteOffer(Intent intent) {

        methodException = null;
        methodStatusCode = 500;

        final HttpRequest service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);

        String urlString = null;

        if (service != null) {
            urlString = service.url;
        }

        Offer deletedOffer = null;
        UserMetaData userMetaData = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doDeleteRequest(urlString);

                // Only a null response is checked here, so a redirect probe response has its
                // status line read like a real reply.
                if (response != null) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONObject json = IntentServiceUtils.getObjectFromString(responseBody);

                            final GenericResponse<Offer> updatedOfferResponse = new GenericResponse<Offer>(
                                    json,
                                    jsonValidator,
                                    GenericResponse.UpdatedOfferConverter.INSTANCE);
                            deletedOffer = updatedOfferResponse.updatedOffer;
                            userMetaData = updatedOfferResponse.userData;

                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException e) {
            methodException = e.getMessage();
        } catch (IllegalStateException e) {
            methodException = e.getMessage();
        } catch (JSONException e) {
            methodException = e.getMessage();
        }
        sendCallback(METHOD_TYPE_DELETE_OFFER, deletedOffer, userMetaData);

        if (methodException != null) {
            UberLog.e(LOG_TAG, "HTTP Code: " + methodStatusCode);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "deleteOffer()");
        }
    }

    /**
     * Removes all offers with a DELETE on the service URL plus "/removeAll"; a base of
     * base/myoffers goes to base/myoffers/removeAll. The reply object becomes a RemoveAllResult,
     * whose userData is returned as well.
     */
    private void deleteAllOffers(Intent intent) {

        methodException = null;
        methodStatusCode = 500;
        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);
        // The suffix starts with a slash, so the service URL must not end with one or the path
        // would contain a double slash.
        String urlNameString = "/removeAll";

        String urlString = null;
        RemoveAllResult removeAllResult = null;
        UserMetaData userMetaData = null;

        if (service != null) {
            urlString = service.serviceRequest.url + urlNameString;
        }

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doDeleteRequest(urlString);
                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();
                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONObject json = IntentServiceUtils.getObjectFromString(responseBody);
                            removeAllResult = new RemoveAllResult(json, jsonValidator);
                            userMetaData = removeAllResult.userData;
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException e) {
            methodException = e.getMessage();
        } catch (IllegalStateException e) {
            methodException = e.getMessage();
        } catch (JSONException e) {
            methodException = e.getMessage();
        }
        sendCallback(METHOD_TYPE_DELETE_ALL_OFFERS, removeAllResult, userMetaData);

        if (methodException != null) {
            UberLog.e(LOG_TAG, "HTTP Code: " + methodStatusCode);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "deleteAllOffers()");
        }
    }

    /**
     * GETs the user's offers. The reply is an array whose first object becomes a MyOffersResult,
     * and that result's userData is returned as the user metadata.
     */
    private void getMyOffers(Intent intent) {

        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService offerServiceRequest = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);

        if (offerServiceRequest != null) {
            urlString = offerServiceRequest.serviceRequest.url;
        }

        MyOffersResult myOffersResult = null;
        UserMetaData userMetaData = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();
                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);
                            myOffersResult = new MyOffersResult(json, jsonValidator);
                            userMetaData = myOffersResult.userData;
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException e) {
            methodException = e.getMessage();
        } catch (IllegalStateException e) {
            methodException = e.getMessage();
        } catch (JSONException e) {
            methodException = e.getMessage();
        }

        sendCallback(METHOD_TYPE_GET_MY_OFFERS, myOffersResult, userMetaData);

        if (methodException != null) {
            UberLog.e(LOG_TAG, "HTTP Code: " + methodStatusCode);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getMyOffers()");
        }
    }

    /**
     * GETs the profile and turns the first object of the reply array into a UserStatus; no user
     * metadata is sent.
     */
    private void getMyProfile(Intent intent) {
        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        if (service != null) {
            urlString = service.serviceRequest.url;
        }

        UserStatus userStatus = null;
        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);
                if (response != null && methodStatusCode != 302) {

                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);
                            userStatus = new UserStatus(json, jsonValidator);

                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }

        sendCallback(METHOD_TYPE_GET_MY_PROFILE, userStatus, null);

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
        }
    }

    /**
     * Posts the profile update body from the update extra with doPostRequest to the URL of the
     * HttpRequest extra. The reply is a JSON object, and its updatedObject member becomes the
     * returned UserStatus.
     */
    private void updateProfile(Intent intent) {
        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final HttpRequest updateRequest = intent.getParcelableExtra(INTENT_EXTRA_REQUEST);
        if (updateRequest != null) {
            urlString = updateRequest.url;
        }

        String requestBody = intent.getStringExtra(INTENT_EXTRA_PROFILE_UPDATE);
        UserStatus updatedUserStatus = null;
        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doPostRequest(urlString, requestBody);
                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();
                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONObject obj = IntentServiceUtils.getObjectFromString(responseBody);
                            // getJSONObject throws JSONException when updatedObject is missing or
                            // is not an object, so such a reply ends as an error result with
                            // status 200.
                            final JSONObject json = obj.getJSONObject("updatedObject");
                            updatedUserStatus = new UserStatus(json, jsonValidator);

                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException e) {
            methodException = e.getMessage();
        } catch (IllegalStateException e) {
            methodException = e.getMessage();
        } catch (JSONException e) {
            methodException = e.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "updatePreferredEmail()");
        }

        sendCallback(METHOD_TYPE_UPDATE_PROFILE, updatedUserStatus, null);
    }

    /**
     * GETs notifications and parses the first array element into a NotificationsResult, returning
     * its userData as well. getMyUnreadNotifications below has the same flow, so the service URL
     * the caller supplies decides which set is fetched.
     */
    private void getMyNotifications(Intent intent) {

        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        if (service != null) {
            urlString = service.serviceRequest.url;
        }

        NotificationsResult notificationsResult = null;
        UserMetaData userMetaData = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();
                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);
                            notificationsResult = new NotificationsResult(json, jsonValidator);
                            userMetaData = notificationsResult.userData;
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException e) {
            methodException = e.getMessage();
        } catch (IllegalStateException e) {
            methodException = e.getMessage();
        } catch (JSONException e) {
            methodException = e.getMessage();
        }

        sendCallback(METHOD_TYPE_GET_MY_NOTIFICATIONS, notificationsResult, userMetaData);

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getMyNotifications()");
        }
    }

    /**
     * Same flow as getMyNotifications; only the operation name echoed in the result differs, so
     * the receiver can tell the two responses apart.
     */
    private void getMyUnreadNotifications(Intent intent) {

        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        if (service != null) {
            urlString = service.serviceRequest.url;
        }

        NotificationsResult notificationsResult = null;
        UserMetaData userMetaData = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();
                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);
                            notificationsResult = new NotificationsResult(json, jsonValidator);
                            userMetaData = notificationsResult.userData;
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException e) {
            methodException = e.getMessage();
        } catch (IllegalStateException e) {
            methodException = e.getMessage();
        } catch (JSONException e) {
            methodException = e.getMessage();
        }

        sendCallback(METHOD_TYPE_GET_MY_UNREAD_NOTIFICATIONS, notificationsResult, userMetaData);

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getMyUnreadNotifications()");
        }
    }

    /**
     * Marks notifications read by sending DELETE to the HttpRequest URL. Only the status matters,
     * and no payload is returned.
     */
    private void markReadNotifications(Intent intent) {

        methodException = null;
        methodStatusCode = 500;

        final HttpRequest service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        String urlString = null;

        if (service != null) {
            urlString = service.url;
        }

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {

                final HttpResponse response = doDeleteRequest(urlString);

                if (response != null) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();
                        if (methodStatusCode != 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }

                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        }

        sendCallback(METHOD_TYPE_MARK_READ_NOTIFICATIONS, null, null);

        if (methodException != null) {
            UberLog.e(LOG_TAG, "HTTP Code: " + methodStatusCode);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "markReadNotifications()");
        }
    }

    /**
     * Gets detail info for a featured offer list
     */
    private void getFeaturedList(Intent intent) {

        // Builds the list URL by replacing every occurrence of featured in the service URL with
        // the ID extra, so base/lists/featured with ID 55 becomes base/lists/55. A URL containing
        // the word twice has both occurrences replaced. The first reply object becomes an
        // OfferListDetails.
        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);

        if (service != null) {
            urlString = service.serviceRequest.url;
        }

        OfferListDetails offerListDetails = null;

        // The list ID is copied into dataID so the result names the list it belongs to.
        String featuredOfferList = intent.getStringExtra(INTENT_EXTRA_ID);
        if (featuredOfferList != null) {
            dataID = featuredOfferList;
        }

        if (urlString != null) {
            urlString = urlString.replace("featured", featuredOfferList);
        }

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);

                            offerListDetails = new OfferListDetails(json, jsonValidator);
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getFeaturedList()");
        }
        sendCallback(METHOD_TYPE_GET_FEATURED_LIST, offerListDetails, null);
    }

	/**
	 * Gets list of collections from Rest call, fetches json and puts into
     * OfferListResult model
	 */
	private void getCollectionList(Intent intent) {
		// The whole reply array is passed to OfferListResult rather than only its first element,
		// so this handler itself does not reject an empty array.
		methodException = null;
		methodStatusCode = 500;
        String urlString = null;

	    final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
            if (service != null) {
                urlString = service.serviceRequest.url;
            }
	    OfferListResult result = null;

	    methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

	    try {
	        if (urlString != null && urlString.length() > 0) {
	            final HttpResponse response = doGetRequest(urlString);

				if (response != null && methodStatusCode != 302) {
					final StatusLine statusLine = response.getStatusLine();
					if (statusLine != null) {
						methodStatusCode = statusLine.getStatusCode();

						if (methodStatusCode == 200) {
				    		final HttpEntity httpEntity = response.getEntity();
				    		final String responseBody = IntentServiceUtils.entityToString(httpEntity);
				    		final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            result = new OfferListResult(jarray, jsonValidator);
						} else {
					    	final HttpEntity httpEntity = response.getEntity();
					    	methodException = IntentServiceUtils.entityToString(httpEntity);
						}
					} else {
						methodException = "Incomplete response from server";
					}
				} else {
					if (methodStatusCode != 302) {
						methodException = "Incomplete response from server";
					}
					UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
				}

            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getCollectionList()");
        }

        sendCallback(METHOD_TYPE_GET_COLLECTION_LIST, result, null);

    }

	/**
	 * Gets category list from Rest call, fetches json and puts into
     * CategoryResult model
	 */
    private void getCategoryList(Intent intent) {
        // GETs the category list and parses the first array element into a CategoryResult. An
        // empty array turns into a JSONException error result.
        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        if (service != null) {
            urlString = service.serviceRequest.url;
        }
        CategoryResult result = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);
                            result = new CategoryResult(json, jsonValidator);
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getCategoryList()");
        }

        sendCallback(METHOD_TYPE_GET_CATEGORY_LIST, result, null);

    }

    /**
     * Prefers a URL built by IntentServiceUtils.buildCategoryRequestURL from the request extra and
     * falls back to the plain service URL only when no request was given. The first reply object
     * becomes a CategoryOffersResponse.
     */
    private void getCategoryOffers(Intent intent) {

        methodException = null;
        methodStatusCode = 500;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        final HttpRequest categoryRequest = intent.getParcelableExtra(INTENT_EXTRA_REQUEST);
        String urlString = null;
        
        if (categoryRequest != null) {
            urlString = IntentServiceUtils.buildCategoryRequestURL(categoryRequest);
        } else {
            if (service != null) {
                urlString = service.serviceRequest.url;
            }
        }

        CategoryOffersResponse result = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);
                            result = new CategoryOffersResponse(json, jsonValidator);
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }
        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getCategoryOffers()");
        }

        sendCallback(METHOD_TYPE_GET_CATEGORY_OFFERS, result, null);
    }

    /**
     * Sends request url to builder constructs the finished url string executes
     * a Rest call with that string parses the json response and sends the
     * results back to the caller
     */
    private void getSearch(Intent intent) {

        // Unlike the category and news calls, there is no fallback URL: without a request extra
        // the result is "No url specified".
        methodException = null;
        methodStatusCode = 500;

        final HttpRequest searchRequest = intent.getParcelableExtra(INTENT_EXTRA_REQUEST);
        String urlString = null;
        
        if (searchRequest != null) {
            urlString = IntentServiceUtils.buildSearchRequestURL(searchRequest);
        }
        OfferSearchResults offerSearchResults = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {

                final HttpResponse response = doGetRequest(urlString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            // Only the first array element is parsed; an empty array becomes a
                            // JSONException error.
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);

                            offerSearchResults = new OfferSearchResults(json, jsonValidator);
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getSearch()");
        }
        sendCallback(METHOD_TYPE_GET_SEARCH, offerSearchResults, null);
    }

    /**
     * Appends the url-encoded query to the service url, executes a Rest call
     * with that string, parses the json response and sends the results back
     * to the caller
     */
    private void getSearchSuggest(Intent intent) {
        // Requires the query extra. When it is null no request is made, and the error text is "No
        // url specified", the same as for a missing URL.
        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        String queryParams = intent.getStringExtra(INTENT_EXTRA_PARAMETERS);
        if (service != null) {
            urlString = service.serviceRequest.url;
        }

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);
        SearchSuggestionResults searchSuggest = null;

        try {
            if (urlString != null && urlString.length() > 0 && queryParams != null) {
                // All spaces are removed before encoding, so the query red shoes is sent as
                // redshoes. Characters such as & are then percent-encoded, turning a&b into a%26b.
                // The query is added with ?q=, so the service URL must not already carry a query
                // string.
                String finalParams = queryParams.replace(" ", "");
                // The charset name is matched case-insensitively. UnsupportedEncodingException is
                // an IOException and would be caught below.
                finalParams = URLEncoder.encode(finalParams, "utf-8");
                urlString += "?q=" + finalParams;
                final HttpResponse response = doGetRequest(urlString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);

                            // The whole array is passed on rather than just element 0.
                            searchSuggest = new SearchSuggestionResults(jarray, jsonValidator);
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getSearchSuggest()");
        }
        sendCallback(METHOD_TYPE_GET_SEARCH_SUGGEST, searchSuggest, null);
    }

	/**
	 * Gets details from Deep Link Friend Results 
	 */
	private void getFriendDetails(Intent intent) {
	    // Builds the URL from the root URL extra, then /friends/, then the ID extra, so root R
	    // with ID 42 gives R/friends/42. Both parts must be non-empty or the call reports "No url
	    // specified". The first reply object becomes FriendDetails.
	    methodException = null;
	    methodStatusCode = 500;

	    final String root = intent.getStringExtra(INTENT_EXTRA_URL);
                final String deepLinkID = intent.getStringExtra(INTENT_EXTRA_ID);
            String urlString = root;
            final String friendsURLName = "/friends/";
        FriendDetails friendDetails = null;
        
        // The ID is recorded in dataID before the checks, so even a failed lookup reports which ID
        // it was for.
        if (deepLinkID != null) {
            dataID = deepLinkID;
        }
	    
	    methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

	    try {
			    if (urlString != null && urlString.length() > 0 && deepLinkID != null && deepLinkID.length() > 0){

                    urlString = urlString + friendsURLName + deepLinkID;
                    UberLog.v(LOG_TAG, "Deep Link URL String: " + urlString);

		                final HttpResponse response = doGetRequest(urlString);

					if (response != null && methodStatusCode != 302) {
						final StatusLine statusLine = response.getStatusLine();
						if (statusLine != null) {
							methodStatusCode = statusLine.getStatusCode();

							if (methodStatusCode == 200) {
					    		final HttpEntity httpEntity = response.getEntity();
					    		final String responseBody = IntentServiceUtils.entityToString(httpEntity);
					    		final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
	                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
	                            final JSONObject json = jarray.getJSONObject(0);
	                            friendDetails = new FriendDetails(json, jsonValidator);
							} else {
						    	final HttpEntity httpEntity = response.getEntity();
						    	methodException = IntentServiceUtils.entityToString(httpEntity);
							}
						} else {
							methodException = "Incomplete response from server";
						}
					} else {
						if (methodStatusCode != 302) {
							methodException = "Incomplete response from server";
						}
						UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
					}

	            } else {
	                methodException = "No url specified";
	            }
	        } catch (IOException ioe) {
	            methodException = ioe.getMessage();
	        } catch (IllegalStateException ise) {
	            methodException = ise.getMessage();
	        } catch (JSONException je) {
	            methodException = je.getMessage();
	        }
	
	        sendCallback(METHOD_TYPE_GET_FRIEND_DETAILS, friendDetails, null);

	        if (methodException != null) {
	            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
	            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getFriendDetails()");
	        }
	}


	/**
	 * Gets list of friends from Rest call, fetches json and puts into
	 * Facepile model
	 */
    private void getMyFriends(Intent intent) {

        // Uses the URL extra as is, with no service object involved.
        methodException = null;
        methodStatusCode = 500;

        final String urlString = intent.getStringExtra(INTENT_EXTRA_URL);
        Facepile facePile = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);

                            // Guards against an empty array, unlike most handlers: facePile stays
                            // null and the call still succeeds, sending a success bundle with no
                            // RETURN_DATA_KEY.
                            if (jarray.length() > 0) {
                                final JSONObject json = jarray.getJSONObject(0);
                                facePile = new Facepile(json, jsonValidator);
                            }

                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }

        sendCallback(METHOD_TYPE_GET_MY_FRIENDS, facePile, null);

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "getMyFriends()");
        }
    }

    /**
     * Fetches expired offers with doDeleteRequest, so the server receives a DELETE on the service
     * URL. The first reply object becomes an ExpiredOffersResult, whose userData is returned too.
     */
    private void getMyExpiredOffers(Intent intent) {

        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        if (service != null) {
            urlString = service.serviceRequest.url;
        }

        ExpiredOffersResult expiredOffersResult = null;
        UserMetaData userMetaData = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doDeleteRequest(urlString);
                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {

                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);
                            expiredOffersResult = new ExpiredOffersResult(json, jsonValidator);
                            userMetaData = expiredOffersResult.userData;
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException e) {
            methodException = e.getMessage();
        } catch (IllegalStateException e) {
            methodException = e.getMessage();
        } catch (JSONException e) {
            methodException = e.getMessage();
        }

        sendCallback(METHOD_TYPE_GET_EXPIRED_OFFERS, expiredOffersResult, userMetaData);

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
        }
    }

    /**
     * GETs milestones and passes the whole reply array to MyMilestonesResult; no user metadata is
     * returned.
     */
    private void getMyMilestones(Intent intent) {

        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        if (service != null) {
            urlString = service.serviceRequest.url;
        }

        MyMilestonesResult milestoneResults = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();

                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);

                            milestoneResults = new MyMilestonesResult(jarray, jsonValidator);
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {

                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }

        sendCallback(METHOD_TYPE_GET_MY_MILESTONES, milestoneResults, null);

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
        }
    }

    /**
     * GETs accomplishments and parses the first array element into an AccomplishmentsResult,
     * returning its userData as well.
     */
    private void getMyMilestoneAccomplishments(Intent intent) {

        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        if (service != null) {
            urlString = service.serviceRequest.url;
        }

        AccomplishmentsResult accomplishmentsResult = null;
        UserMetaData userMetaData = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0) {

                // The parameters extra is a path suffix appended as is, so base/milestones with /7
                // gives base/milestones/7. No separator is added, so the caller must include any
                // leading slash.
                final String customUrlPath = intent.getStringExtra(INTENT_EXTRA_PARAMETERS);

                if (customUrlPath != null) {
                    urlString += customUrlPath;
                }

                final HttpResponse response = doGetRequest(urlString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);
                            accomplishmentsResult = new AccomplishmentsResult(json, jsonValidator);
                            userMetaData = accomplishmentsResult.userData;
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException e) {
            methodException = e.getMessage();
        } catch (IllegalStateException e) {
            methodException = e.getMessage();
        } catch (JSONException e) {
            methodException = e.getMessage();
        }

        sendCallback(METHOD_TYPE_GET_MY_MILESTONE_ACCOMPLISHMENTS, accomplishmentsResult, userMetaData);

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
        }
    }

    /**
     * Posts the login extra to the URL from the request extra with doPostRequest. A 200 reply
     * object becomes a MergeSignInResult, and any other status becomes an ErrorResponse parsed
     * from the body.
     */
    private void postMergeSignIn(Intent intent) {

        methodException = null;
        methodStatusCode = 500;

        final String loginInput = intent.getStringExtra(INTENT_EXTRA_LOGIN);
        final HttpRequest service = intent.getParcelableExtra(INTENT_EXTRA_REQUEST);
        MergeSignInResult mergeSignInResult = null;
        String urlString = null;
        ErrorResponse errorResponse = null;

        if (service != null) {
            urlString = service.url;
        }

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            // An empty login body blocks the request just as a missing URL does, with the same
            // error text.
            if (urlString != null && urlString.length() > 0 && !CommonUIUtils.isNullOrEmpty(loginInput)) {
                final HttpResponse response = doPostRequest(urlString, loginInput);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONObject json = IntentServiceUtils.getObjectFromString(responseBody);
                            mergeSignInResult = new MergeSignInResult(json, jsonValidator);
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONObject json = IntentServiceUtils.getObjectFromString(methodException);
                            errorResponse = new ErrorResponse(json, jsonValidator);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "postMergeSignIn()");
        }

        // As in postSignIn, the payload is picked by status only; sendCallback decides which key
        // it goes under.
        if (methodStatusCode == 200) {
            sendCallback(METHOD_TYPE_MERGE_SIGN_IN, mergeSignInResult, null);

        } else {
            sendCallback(METHOD_TYPE_MERGE_SIGN_IN, errorResponse, null);
        }

    }

    /**
     * Same request as postMergeSignIn, but a successful reply is an array whose first object
     * becomes the merged profile as a UserStatus. Failures yield an ErrorResponse parsed from the
     * body.
     */
    private void postMergeAccount(Intent intent) {

        methodException = null;
        methodStatusCode = 500;

        final String loginInput = intent.getStringExtra(INTENT_EXTRA_LOGIN);
        final HttpRequest service = intent.getParcelableExtra(INTENT_EXTRA_REQUEST);
        UserStatus updatedProfile = null;
        String urlString = null;
        ErrorResponse errorResponse = null;

        if (service != null) {
            urlString = service.url;
        }

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0 && !CommonUIUtils.isNullOrEmpty(loginInput)) {
                final HttpResponse response = doPostRequest(urlString, loginInput);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);
                            updatedProfile = new UserStatus(json, jsonValidator);
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONObject json = IntentServiceUtils.getObjectFromString(methodException);
                            errorResponse = new ErrorResponse(json, jsonValidator);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    // This handler and the account handlers below log redirects under the Services
                    // tag, which equals LOG_TAG, rather than LOGIN_FLOW.
                    UberLog.e("Services", "redirect detected " + methodException);
                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException e) {
            methodException = e.getMessage();
        } catch (IllegalStateException e) {
            methodException = e.getMessage();
        } catch (JSONException e) {
            methodException = e.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "postMergeAccount()");
        }

        if (methodStatusCode == 200) {
            sendCallback(METHOD_TYPE_MERGE_ACCOUNT, updatedProfile, null);
        } else {
            sendCallback(METHOD_TYPE_MERGE_ACCOUNT, errorResponse, null);
        }

    }

    /**
     * Builds a JSON body from the id, access_token and type parameters of the request extra,
     * leaving out any that are null or empty, and posts it with doCreatePostRequest. The first
     * object of a 200 reply array becomes the updated UserStatus; other statuses yield an
     * ErrorResponse.
     */
    private void removeAccount(Intent intent) {

        methodException = null;
        methodStatusCode = 500;

        final HttpRequest service = intent.getParcelableExtra(INTENT_EXTRA_REQUEST);
        UserStatus updatedProfile = null;
        String urlString = null;

        // With no usable parameters, or with no request at all, the body is still the text {}
        // produced by an empty JSONObject.
        JSONObject jobjectCreds = new JSONObject();

        if (service != null) {
            urlString = service.url;
            String id = service.getParameter("id");
            String token = service.getParameter("access_token");
            String type = service.getParameter("type");
            try {
                if (!CommonUIUtils.isNullOrEmpty(id)) {
                    jobjectCreds.accumulate("id", id);
                }
                if (!CommonUIUtils.isNullOrEmpty(token)) {
                    jobjectCreds.accumulate("access_token", token);
                }
                if (!CommonUIUtils.isNullOrEmpty(type)) {
                    jobjectCreds.accumulate("type", type);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final String finalCreds = jobjectCreds.toString();
        // Only a fixed message is logged; the credential body is not.
        UberLog.v(LOG_TAG, "Remove Account request");

        ErrorResponse errorResponse = null;
        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0 && !CommonUIUtils.isNullOrEmpty(finalCreds)) {
                final HttpResponse response = doCreatePostRequest(urlString, finalCreds);
                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();
                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            // A null body text on a 200 reply leaves updatedProfile null, and
                            // sendCallback then leaves it out of the success bundle.
                            if (responseBody != null) {
                                final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                                final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                                final JSONObject json = jarray.getJSONObject(0);
                                updatedProfile = new UserStatus(json, jsonValidator);
                            }
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONObject json = IntentServiceUtils.getObjectFromString(methodException);
                            errorResponse = new ErrorResponse(json, jsonValidator);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("Services", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException e) {
            methodException = e.getMessage();
        } catch (IllegalStateException e) {
            methodException = e.getMessage();
        } catch (JSONException e) {
            methodException = e.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "postRemoveAccount()");
        }

        if (methodStatusCode == 200) {
            sendCallback(METHOD_TYPE_REMOVE_ACCOUNT, updatedProfile, null);
        } else {
            sendCallback(METHOD_TYPE_REMOVE_ACCOUNT, errorResponse, null);
        }
    }

    /**
     * Posts the sign-up JSON from the create extra with doCreatePostRequest. A 200 reply gives a
     * SignUpTargetResponse object, and other statuses give an ErrorResponse.
     */
    private void postCreateTargetAccount(Intent intent) {

        methodException = null;
        methodStatusCode = 500;

        final String signupString = intent.getStringExtra(INTENT_EXTRA_CREATE_TGT);
        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        // The static Credentials.LOGIN_TYPE is set to TGT before any request is made, so it
        // changes even when the sign-up fails or is never sent.
        Credentials.LOGIN_TYPE = "TGT";
        String urlString = null;
        SignUpTargetResponse signupResponse = null;
        ErrorResponse errorResponse = null;

        if (service != null) {
            urlString = service.serviceRequest.url;
        }

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);

        try {
            if (urlString != null && urlString.length() > 0 && !CommonUIUtils.isNullOrEmpty(signupString)) {
                final HttpResponse response = doCreatePostRequest(urlString, signupString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONObject json = IntentServiceUtils.getObjectFromString(responseBody);
                            signupResponse = new SignUpTargetResponse(json, jsonValidator);
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONObject json = IntentServiceUtils.getObjectFromString(methodException);
                            errorResponse = new ErrorResponse(json, jsonValidator);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("Services", "redirect detected " + methodException);
                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "postCreateTargetAccount()");
        }

        if (methodStatusCode == 200) {
            sendCallback(METHOD_TYPE_CREATE_TARGET_ACCOUNT, signupResponse, null);
        } else {
            sendCallback(METHOD_TYPE_CREATE_TARGET_ACCOUNT, errorResponse, null);
        }

    }
 
	/**
	 * GETs recommended offers and parses the first array element into a RecommendedOffersResponse.
	 * Failures carry only the error text, with no ErrorResponse.
	 */
	private void getRecommendedOffers(Intent intent) {
    	methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        if (service != null) {
            urlString = service.serviceRequest.url;
        }
        RecommendedOffersResponse result = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);
        try {
            if (urlString != null && urlString.length() > 0) {
                final HttpResponse response = doGetRequest(urlString);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONArray jarray = IntentServiceUtils.getArrayFromString(responseBody);
                            final JSONObject json = jarray.getJSONObject(0);
                            result = new RecommendedOffersResponse(json, jsonValidator);
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("LOGIN_FLOW", "redirect detected " + methodException);
                }

            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }

        sendCallback(METHOD_TYPE_GET_RECOMMENDED_OFFERS, result, null);

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
        }
	};
    
    /**
     * Posts the body built by Credentials.getInitEventsPostBody with doCreatePostRequest. A 200
     * reply with a non-empty body becomes an InitEventsResponse; a 200 with an empty body still
     * succeeds, but with no payload.
     */
    private void postInitEvents(Intent intent) {
        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        if (service != null) {
            urlString = service.serviceRequest.url;
        }
        InitEventsResponse initEventsResponse = null;
        ErrorResponse errorResponse = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);
        // The body comes from the Credentials singleton, not from the intent, so it reflects
        // whatever that object holds when the intent is handled.
        JSONObject initEventsBody = Credentials.getInstance().getInitEventsPostBody();
        String urlBody = initEventsBody.toString();
        try {
            if (urlString != null && urlString.length() > 0 && !CommonUIUtils.isNullOrEmpty(urlBody)) {
                final HttpResponse response = doCreatePostRequest(urlString, urlBody);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            if (!CommonUIUtils.isNullOrEmpty(responseBody)) {
                                final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                                final JSONObject json = IntentServiceUtils.getObjectFromString(responseBody);
                                initEventsResponse = new InitEventsResponse(json, jsonValidator);
                            }
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONObject json = IntentServiceUtils.getObjectFromString(methodException);
                            errorResponse = new ErrorResponse(json, jsonValidator);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("Services", "redirect detected " + methodException);
                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException ioe) {
            methodException = ioe.getMessage();
        } catch (IllegalStateException ise) {
            methodException = ise.getMessage();
        } catch (JSONException je) {
            methodException = je.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "postInitEvents()");
        }

        if (methodStatusCode == 200) {
            sendCallback(METHOD_TYPE_INIT_EVENTS, initEventsResponse, null);
        } else {
            sendCallback(METHOD_TYPE_INIT_EVENTS, errorResponse, null);
        }

    }

    /**
     * Posts a JSON object whose emailId member is the email extra, using doCreatePostRequest. A
     * 200 reply with a body becomes a ResetPasswordResponse, and other statuses are parsed as an
     * ErrorResponse.
     */
    private void postResetPassword(Intent intent) {

        methodException = null;
        methodStatusCode = 500;
        String urlString = null;

        final RestService service = intent.getParcelableExtra(INTENT_EXTRA_SERVICE);
        if (service != null) {
            urlString = service.serviceRequest.url;
        }
        String username = intent.getStringExtra(INTENT_EXTRA_EMAIL);
        ResetPasswordResponse resetResponse = null;
        ErrorResponse errorResponse = null;

        methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);
        // accumulate on a fresh object stores a single value, giving a body of exactly one member.
        JSONObject resetBody = new JSONObject();
        try {
            resetBody.accumulate("emailId", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String urlBody = resetBody.toString();
        try {
            if (urlString != null && urlString.length() > 0 && !CommonUIUtils.isNullOrEmpty(urlBody)) {
                final HttpResponse response = doCreatePostRequest(urlString, urlBody);

                if (response != null && methodStatusCode != 302) {
                    final StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        methodStatusCode = statusLine.getStatusCode();

                        if (methodStatusCode == 200) {
                            final HttpEntity httpEntity = response.getEntity();
                            final String responseBody = IntentServiceUtils.entityToString(httpEntity);
                            if (!CommonUIUtils.isNullOrEmpty(responseBody)) {
                                final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                                final JSONObject json = IntentServiceUtils.getObjectFromString(responseBody);
                                resetResponse = new ResetPasswordResponse(json, jsonValidator);
                            }
                        } else {
                            final HttpEntity httpEntity = response.getEntity();
                            methodException = IntentServiceUtils.entityToString(httpEntity);
                            final JSONValidator jsonValidator = new JSONValidator("SocialSavings");
                            final JSONObject json = IntentServiceUtils.getObjectFromString(methodException);
                            errorResponse = new ErrorResponse(json, jsonValidator);
                        }
                    } else {
                        methodException = "Incomplete response from server";
                    }
                } else {
                    if (methodStatusCode != 302) {
                        methodException = "Incomplete response from server";
                    }
                    UberLog.e("Services", "redirect detected " + methodException);
                }
            } else {
                methodException = "No url specified";
            }
        } catch (IOException e) {
            methodException = e.getMessage();
        } catch (IllegalStateException e) {
            methodException = e.getMessage();
        } catch (JSONException e) {
            methodException = e.getMessage();
        }

        if (methodException != null) {
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
            UberLog.e(LOG_TAG, EXCEPTION_LABEL + "postResetPassword()");
        }

        if (methodStatusCode == 200) {
            sendCallback(METHOD_TYPE_RESET_PASSWORD, resetResponse, null);
        } else {
            sendCallback(METHOD_TYPE_RESET_PASSWORD, errorResponse, null);
        }
    }

    // <---------HTTP Implementations------------>
    /**
     * Performs an HTTP GET with the auth header and any stored session
     * headers. Used by most calls.
     */
    private HttpResponse doGetRequest(String requestUrl) throws ClientProtocolException, IOException {

        // Each call builds a new DefaultHttpClient with 60-second connect and read timeouts (60000
        // ms), so a stalled server fails the call after about a minute for each phase. The
        // response is returned unread for the handler to consume.
        HttpResponse response = null;
        try {
            UberLog.e("TRACING_SERVICE_METHODS", "NEW " + requestUrl);
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);
            httpClient = new DefaultHttpClient(httpParams);

            if (httpClient.getParams() != null) {
                // Sends the platform's default http.agent system property as the user agent.
                httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
            }

            final HttpGet httpRequest = new HttpGet(requestUrl);

            // SENDS AUTH HEADER
            httpRequest.addHeader(AUTH_HEADER, IntentServiceUtils.getHeaderValueString());

            // sends stored session headers, each stored as "name!@value"
            if (headerArray != null) {
                for (final String header : headerArray) {
                    // split takes a regular expression, but ! and @ have no special meaning, so
                    // this splits on the literal pair. Cookie!@a=1 gives the header Cookie: a=1.
                    // Cookie!@ yields one part because trailing empty strings are dropped, and a
                    // value containing !@ yields three; both are skipped.
                    String[] splitHeader = header.split("!@");
                    if (splitHeader != null && splitHeader.length == 2) {
                        httpRequest.addHeader(splitHeader[0], splitHeader[1]);
                        UberLog.e("TRACING_SERVICE_METHODS", "request header: " + splitHeader[0]);
                    }
                }
            }
            UberLog.v(LOG_TAG, URL_LABEL + requestUrl);
            response = httpClient.execute(httpRequest);

            if (response != null) {
                // The status is only logged here; handlers read it again from the returned
                // response.
                final StatusLine s = response.getStatusLine();
                int resp = s.getStatusCode();
                UberLog.e("TRACING_SERVICE_METHODS", "response " + String.valueOf(resp));
            }


            // Session capture scans every header for a Set-Cookie whose value contains
            // CWLJSESSION. Sign-out and root replies are ignored, so they never add cookies to the
            // stored list.
            Header[] responseHeaders = response.getAllHeaders();
            boolean setSession = false;

            for (int i = 0; i < responseHeaders.length; i++) {
                Header h = responseHeaders[i];
                String headerName = h.getName();
                UberLog.e("Cookie", headerName);

                if (h.getName().equals("Set-Cookie")) {
                    if (h.getValue().contains("CWLJSESSION")) {
                        if (!method.equals(METHOD_TYPE_SIGN_OUT) && !method.equals(METHOD_TYPE_GET_ROOT)) {
                            setSession = true;
                        }
                    }
                }
            }

            if (setSession) {

                if (headerArray == null) {
                    headerArray = new ArrayList<>();
                }

                // When such a cookie is found, every Set-Cookie header of the reply is stored as
                // Cookie!@value, not only the matching one. The list is appended to rather than
                // replaced, and sendCallback returns it and clears it.
                for (int i = 0; i < responseHeaders.length; i++) {
                    Header h = responseHeaders[i];
                    if (h.getName().equals("Set-Cookie")) {
                        String name = "Cookie";
                        headerArray.add(name + "!@" + h.getValue());
                        UberLog.e("TRACING_SERVICE_METHODS", "response header: " + h.getName());
                    }
                }
            }

        } catch (final ConnectTimeoutException e) {
            // Timeouts are caught before the general IOException handler, which they extend
            // through InterruptedIOException, and are not rethrown. The method returns null with
            // status 500, and the handler reports "Incomplete response from server".
            methodStatusCode = 500;
            UberLog.e(LOG_TAG, "Timeout", e);
        } catch (final SocketTimeoutException e) {
            methodStatusCode = 500;
            UberLog.e(LOG_TAG, " Socket timeout", e);
        } catch (final IOException ioe) {
            // An SSL peer verification failure or an unknown host starts the redirect probe. If
            // the probe finds the guest-login page, its response is returned with hasRedirect set,
            // status 302 and the parsed URL as methodException. Otherwise null is returned and the
            // status stays as the handler set it, normally 500.
            if (ioe instanceof SSLPeerUnverifiedException || ioe instanceof UnknownHostException) {
                response = hasRedirect();
                if (response != null) {
                    hasRedirect = true;
                    methodStatusCode = 302;
                    methodException = parseRedirectString(response);
                }
            } else {
                // Any other IOException sets status 500 and is rethrown, so the handler's catch
                // stores its message as the error text.
                methodStatusCode = 500;
                UberLog.e(LOG_TAG, IO_EXCEPTION_LABEL + ioe);
                throw ioe;
            }
        }
        return response;
    }


	/**
	 * Performs an HTTP POST with a JSON body and the auth header. Used by the
	 * offer action, profile update and merge calls.
	 */
    private HttpResponse doPostRequest(String requestUrl, String post) throws ClientProtocolException, IOException {

        // Same client setup and cookie capture as doGetRequest, but with JSON Accept and
        // Content-Type headers, a gzip Accept-Encoding and the body sent as a UTF-8 entity. It
        // sets no user agent and captures cookies for every operation.
        HttpResponse response = null;
        try {
            UberLog.e("TRACING_SERVICE_METHODS", "NEW " + requestUrl);
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);
            httpClient = new DefaultHttpClient(httpParams);

            final HttpPost httpRequest = new HttpPost(requestUrl);
            httpRequest.addHeader(HEADER_ACCEPT, MIME_TYPE_JSON);
            httpRequest.addHeader(CONTENT_TYPE_HEADER, MIME_TYPE_JSON);
            httpRequest.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
            httpRequest.addHeader(AUTH_HEADER, IntentServiceUtils.getHeaderValueString());
            httpRequest.setEntity(new StringEntity(post, "UTF-8"));

            if (headerArray != null) {
                for (final String header : headerArray) {
                    String[] splitHeader = header.split("!@");
                    if (splitHeader != null && splitHeader.length == 2) {
                        httpRequest.addHeader(splitHeader[0], splitHeader[1]);
                    }
                }
            }

            UberLog.v(LOG_TAG, URL_LABEL + requestUrl);
            UberLog.v(LOG_TAG, "Post Body length: " + post.length());
            // Only header names are logged, never their values.
            Header[] allHeaders = httpRequest.getAllHeaders();
            for (Header h : allHeaders) {
                UberLog.v(LOG_TAG, "Header Name: "  + h.getName());
            }

            response = httpClient.execute(httpRequest);

            if (response != null) {
                final StatusLine s = response.getStatusLine();
                int resp = s.getStatusCode();
                UberLog.e("TRACING_SERVICE_METHODS", "response " + String.valueOf(resp));
            }

            Header[] responseHeaders = response.getAllHeaders();
            boolean setSession = false;

            for (int i = 0; i < responseHeaders.length; i++) {
                Header h = responseHeaders[i];
                if (h.getName().equals("Set-Cookie")) {
                    if (h.getValue().contains("CWLJSESSION")) {
                        setSession = true;
                    }
                }
            }

            if (setSession) {
                if (headerArray == null) {
                    headerArray = new ArrayList<>();
                }

                for (int i = 0; i < responseHeaders.length; i++) {
                    Header h = responseHeaders[i];
                    if (h.getName().equals("Set-Cookie")) {
                        String name = "Cookie";
                        headerArray.add(name + "!@" + h.getValue());
                        UberLog.e("TRACING_SERVICE_METHODS", "response header: " + h.getName());
                    }
                }
            }
        } catch (final IOException ioe) {
            // There is no separate timeout catch here. Timeouts fall into this catch as plain
            // IOExceptions, set 500 and are rethrown, so the handler reports the exception message
            // rather than "Incomplete response from server".
            if (ioe instanceof SSLPeerUnverifiedException || ioe instanceof UnknownHostException) {
                response = hasRedirect();
                if (response != null) {
                    hasRedirect = true;
                    methodStatusCode = 302;
                    methodException = parseRedirectString(response);

                }
            } else {
                methodStatusCode = 500;
                UberLog.e(LOG_TAG, IO_EXCEPTION_LABEL + ioe);
                throw ioe;
            }
        }
        return response;
    }
    

    private HttpResponse doCreatePostRequest(String requestUrl, String post) throws ClientProtocolException, IOException {

        // Differs from doPostRequest only in sending Content-Type with a UTF-8 charset and
        // omitting Accept-Encoding. Account creation, account removal, init events and password
        // reset use it.
        HttpResponse response = null;
        try {
            UberLog.e("TRACING_SERVICE_METHODS", "NEW " + requestUrl);
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);
            httpClient = new DefaultHttpClient(httpParams);

            final HttpPost httpRequest = new HttpPost(requestUrl);
            httpRequest.addHeader(HEADER_ACCEPT, MIME_TYPE_JSON);
            httpRequest.addHeader(CONTENT_TYPE_HEADER, CONTENT_TYPE_CHARSET_JSON);
            
            httpRequest.addHeader(AUTH_HEADER, IntentServiceUtils.getHeaderValueString());
            httpRequest.setEntity(new StringEntity(post, "UTF-8"));

            if (headerArray != null) {
                for (final String header : headerArray) {
                    String[] splitHeader = header.split("!@");
                    if (splitHeader != null && splitHeader.length == 2) {
                        httpRequest.addHeader(splitHeader[0], splitHeader[1]);
                    }
                }
            }

            UberLog.v(LOG_TAG, URL_LABEL + requestUrl);
            UberLog.v(LOG_TAG, "Post Body length: " + post.length());
            Header[] allHeaders = httpRequest.getAllHeaders();
            for (Header h : allHeaders) {
                UberLog.v(LOG_TAG, "Header Name: "  + h.getName());
            }

            response = httpClient.execute(httpRequest);

            if (response != null) {
                final StatusLine s = response.getStatusLine();
                int resp = s.getStatusCode();
                UberLog.e("TRACING_SERVICE_METHODS", "response " + String.valueOf(resp));
            }

            Header[] responseHeaders = response.getAllHeaders();
            boolean setSession = false;

            for (int i = 0; i < responseHeaders.length; i++) {
                Header h = responseHeaders[i];
                if (h.getName().equals("Set-Cookie")) {
                    if (h.getValue().contains("CWLJSESSION")) {
                        setSession = true;
                    }
                }
            }

            if (setSession) {
                if (headerArray == null) {
                    headerArray = new ArrayList<>();
                }

                for (int i = 0; i < responseHeaders.length; i++) {
                    Header h = responseHeaders[i];
                    if (h.getName().equals("Set-Cookie")) {
                        String name = "Cookie";
                        headerArray.add(name + "!@" + h.getValue());
                        UberLog.e("TRACING_SERVICE_METHODS", "response header: " + h.getName());
                    }
                }
            }
        } catch (final IOException ioe) {
            // Same redirect handling as doGetRequest: SSL peer and unknown-host failures go to the
            // probe, and everything else is rethrown with status 500.
            if (ioe instanceof SSLPeerUnverifiedException || ioe instanceof UnknownHostException) {
                response = hasRedirect();
                if (response != null) {
                    hasRedirect = true;
                    methodStatusCode = 302;
                    methodException = parseRedirectString(response);

                }
            } else {
                methodStatusCode = 500;
                UberLog.e(LOG_TAG, IO_EXCEPTION_LABEL + ioe);
                throw ioe;
            }
        }
        return response;
    }
    

    /**
     * notifies the caller with the results through its ResultReceiver
     * 
     * @param methodTypeString the method type the results belong to
     * @param returnData the parsed result, or the error response on failure
     * @param userMetaData user meta data returned with the result, if any
     */
    private void sendCallback(String methodTypeString, Parcelable returnData, Parcelable userMetaData) {

        // Success requires both no error text and status 200. A 200 whose JSON failed to parse, or
        // a 302 whose parsed URL is null, takes the error branch. Both branches pass
        // methodStatusCode as the result code, so the receiver can tell a redirect (302) from
        // other failures.
        if (methodException == null && methodStatusCode == 200) {
            final Bundle bundle = new Bundle();
            // Null payloads are left out, so receivers must treat a missing RETURN_DATA_KEY as no
            // data.
            if (returnData != null) {
                bundle.putParcelable(RETURN_DATA_KEY, returnData);
            }
            if (returnMessage) {
                bundle.putBoolean(INTENT_EXTRA_RETURN_MESSAGE, returnMessage);
            }
            if (userMetaData != null) {
                bundle.putParcelable(RETURN_USER_META_DATA_KEY, userMetaData);
            }
            bundle.putString(METHOD_TYPE_KEY, methodTypeString);
            // The request number is always included, so even a payload-free success can be matched
            // to its request.
            bundle.putLong(INTENT_EXTRA_REQ_ID, methodReqId);
            // dataID is compared with its sentinel string, so no ID is sent for an intent that
            // never supplied one, unless an earlier intent on this instance set it.
            if (!dataID.equals("null")) {
                bundle.putString(INTENT_EXTRA_ID, dataID);
            }
            // The stored headers, including cookies captured during this call, go back to the
            // caller. The field is then cleared, so they are not resent on the next intent unless
            // the caller passes them in again.
            if (headerArray != null) {
                bundle.putStringArrayList(INTENT_EXTRA_HEADER_ARRAY, headerArray);
                headerArray = null;
            }

            // ResultReceiver.send delivers the code and bundle to the receiver's onReceiveResult,
            // on the Handler it was created with if it has one.
            callback.send(methodStatusCode, bundle);
        } else {
            // The error bundle carries the error text and any payload under RETURN_ERROR_KEY, but
            // not the returnMessage flag.
            final Bundle bundle = new Bundle();
            bundle.putLong(INTENT_EXTRA_REQ_ID, methodReqId);
            bundle.putString(METHOD_TYPE_KEY, methodTypeString);
            bundle.putString(METHOD_EXCEPTION_KEY, methodException);
            if (!dataID.equals("null")) {
                bundle.putString(INTENT_EXTRA_ID, dataID);
            }
            if (returnData != null) {
                bundle.putParcelable(RETURN_ERROR_KEY, returnData);
            }
            if (userMetaData != null) {
                bundle.putParcelable(RETURN_USER_META_DATA_KEY, userMetaData);
            }
            if (headerArray != null) {
                bundle.putStringArrayList(INTENT_EXTRA_HEADER_ARRAY, headerArray);
                headerArray = null;
            }
            callback.send(methodStatusCode, bundle);
        }

    }

	/**
	 * Performs the sign-in POST, sending the login auth header with the
	 * login type instead of the standard auth header.
	 */
    private HttpResponse doSignInPostRequest(String urlString, String creds, String type) throws ClientProtocolException, IOException {
        // Sets the user agent and a JSON Content-Type with charset, and adds stored headers after
        // the login header. Every IOException, including the SSL and unknown-host failures that
        // the other helpers send to the redirect probe, sets 500 and is rethrown, so this helper
        // never returns a probe response.
        HttpResponse response = null;
        try {
            UberLog.e("TRACING_SERVICE_METHODS", "NEW " + urlString);
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);
            httpClient = new DefaultHttpClient(httpParams);

            if (httpClient.getParams() != null) {
                httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
            }

            final HttpPost httpRequest = new HttpPost(urlString);
            httpRequest.addHeader(CONTENT_TYPE_HEADER, CONTENT_TYPE_CHARSET_JSON);
            // login auth header
            httpRequest.addHeader(AUTH_HEADER, "TSSLogin key=YOUR_API_KEY type=" + type);
            httpRequest.setEntity(new StringEntity(creds, "UTF-8"));

            if (headerArray != null) {
                for (final String header : headerArray) {
                    String[] splitHeader = header.split("!@");
                    if (splitHeader != null && splitHeader.length == 2) {
                        httpRequest.addHeader(splitHeader[0], splitHeader[1]);
                    }
                }
            }

            UberLog.v(LOG_TAG, URL_LABEL + urlString);
            UberLog.v(LOG_TAG, "Post Body length: " + creds.length());
            Header[] allHeaders = httpRequest.getAllHeaders();
            for (Header h : allHeaders) {
                UberLog.v(LOG_TAG, "Header Name: "  + h.getName());
            }

            response = httpClient.execute(httpRequest);

            if (response != null) {
                final StatusLine s = response.getStatusLine();
                int resp = s.getStatusCode();
                UberLog.e("TRACING_SERVICE_METHODS", "response " + String.valueOf(resp));
            } else {
                UberLog.e("TRACING_SERVICE_METHODS", "response " + methodException);
            }

            // Cookie capture here excludes no operation, so a session cookie set by a sign-in
            // reply is stored and returned to the caller with the result.
            Header[] responseHeaders = response.getAllHeaders();
            boolean setSession = false;

            for (int i = 0; i < responseHeaders.length; i++) {
                Header h = responseHeaders[i];
                if (h.getName().equals("Set-Cookie")) {
                    if (h.getValue().contains("CWLJSESSION")) {
                        setSession = true;
                    }
                }
            }

            if (setSession) {
                if (headerArray == null) {
                    headerArray = new ArrayList<>();
                }

                for (int i = 0; i < responseHeaders.length; i++) {
                    Header h = responseHeaders[i];
                    if (h.getName().equals("Set-Cookie")) {
                        String name = "Cookie";
                        headerArray.add(name + "!@" + h.getValue());
                        UberLog.e("TRACING_SERVICE_METHODS", "response header: " + h.getName());
                    }
                }
            }
        } catch (final IOException ioe) {
            methodStatusCode = 500;
            UberLog.e(LOG_TAG, IO_EXCEPTION_LABEL + "doSignInPostRequest()- " + type);
            UberLog.e(LOG_TAG, IO_EXCEPTION_LABEL + ioe);
            throw ioe;
        }
        return response;
    }

    /**
     * Same as doGetRequest but with DELETE and without the separate timeout catches. Timeouts
     * therefore set 500 and are rethrown, and the handler reports the exception message.
     */
    private HttpResponse doDeleteRequest(String requestUrl) throws ClientProtocolException, IOException {
        HttpResponse response = null;
        try {
            UberLog.e("TRACING_SERVICE_METHODS", "NEW " + requestUrl);
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);
            httpClient = new DefaultHttpClient(httpParams);

            if (httpClient.getParams() != null) {
                httpClient.getParams().setParameter("http.useragent", System.getProperty("http.agent"));
            }

            final HttpDelete httpRequest = new HttpDelete(requestUrl);
            httpRequest.addHeader(AUTH_HEADER, IntentServiceUtils.getHeaderValueString());

            // sends stored session headers, each stored as "name!@value"
            if (headerArray != null) {
                for (final String header : headerArray) {
                    String[] splitHeader = header.split("!@");
                    if (splitHeader != null && splitHeader.length == 2) {
                        httpRequest.addHeader(splitHeader[0], splitHeader[1]);
                    }
                }
            }

            UberLog.v(LOG_TAG, URL_LABEL + requestUrl);
            response = httpClient.execute(httpRequest);

            // Cookie capture applies to every DELETE operation, including expired offers and
            // marking notifications read.
            Header[] responseHeaders = response.getAllHeaders();
            boolean setSession = false;
            for (int i = 0; i < responseHeaders.length; i++) {
                Header h = responseHeaders[i];
                if (h.getName().equals("Set-Cookie")) {
                    if (h.getValue().contains("CWLJSESSION")) {
                        setSession = true;
                    }
                }
            }

            if (setSession) {
                if (headerArray == null) {
                    headerArray = new ArrayList<>();
                }
                for (int i = 0; i < responseHeaders.length; i++) {
                    Header h = responseHeaders[i];
                    if (h.getName().equals("Set-Cookie")) {
                        String name = "Cookie";
                        headerArray.add(name + "!@" + h.getValue());
                        UberLog.e("TRACING_SERVICE_METHODS", "response header: " + h.getName());
                    }
                }
            }
        } catch (final IOException ioe) {

            if (ioe instanceof SSLPeerUnverifiedException || ioe instanceof UnknownHostException) {
                response = hasRedirect();
                if (response != null) {
                    hasRedirect = true;
                    methodStatusCode = 302;
                    methodException = parseRedirectString(response);

                }
            } else {
                methodStatusCode = 500;
                UberLog.e(LOG_TAG, IO_EXCEPTION_LABEL + ioe);
                throw ioe;
            }
        }
        return response;
    }

    /**
     * Checks for a guest login redirect and, if one is found, reports it to
     * the caller.
     */
    private void checkForRedirect() {
        // Sends a callback only when a redirect is found; otherwise the intent ends with no result
        // at all, so the caller must not wait for one.
        HttpResponse response = hasRedirect();
        if (response != null) {
            hasRedirect = true;
            methodStatusCode = 302;
            methodException = parseRedirectString(response);
            sendCallback(METHOD_TYPE_CHECK_FOR_REDIRECT, null, null);
        }
    }

    /**
     * executes a simple HTTP get to Google and stores the response body for
     * parseRedirectString. Independent of exception / error methods in the
     * class
     */
    private HttpResponse hasRedirect() {

        // Builds its own client with the same 60-second timeouts and redirect following enabled,
        // so the body read is that of the final page after any redirects.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpClientParams.setRedirecting(httpClient.getParams(), true);

        // Requests a fixed public page. The body is stored in responseString, and the response is
        // returned only when that body contains the guest-login URL marker; any other body yields
        // null.
        HttpGet httpRequest = new HttpGet("http://www.google.com");

        HttpResponse response = null;

        try {
            response = httpClient.execute(httpRequest);

            if (response != null) {
                final StatusLine s = response.getStatusLine();
                int resp = s.getStatusCode();
                // Reading the entity consumes it, so the returned response has no readable body
                // left; parseRedirectString works from responseString instead.
                responseString = EntityUtils.toString(response.getEntity());
                UberLog.e("TRACING_SERVICE_METHODS", "response " + String.valueOf(resp));
                if (!responseString.contains("http://guestlogin.example")) {
                    response = null;
                }
            }
        } catch (ClientProtocolException e) {
            // Failures here are logged and not rethrown, so callers see only the returned value.
            e.printStackTrace();
        } catch (IOException e) {
            UberLog.e("LOGIN_FLOW", "IO exception trying to get redirect " + e.getMessage());
            e.printStackTrace();
        }
        return response;
    }

    /**
     * extracts the guest login url from the stored redirect response body,
     * or returns null if none is found
     */
    private String parseRedirectString(HttpResponse response) {
        // Reads responseString, not its argument. The URL runs from the marker's start to two
        // characters before the next >. With the marker at index 10 and > at index 40, endIndex is
        // 39 and substring(10, 39) keeps indexes 10 to 38, dropping the character just before >,
        // such as a closing quote.
        String parsedString = null;

        try {

            if (responseString != null && responseString.contains("http://guestlogin.example")) {

                int beginIndex = responseString.indexOf("http://guestlogin.example");
                int endIndex = responseString.indexOf(">", beginIndex) - 1;

                // With no > after the marker, indexOf returns -1 and endIndex becomes -2, below
                // beginIndex, so null is returned rather than substring throwing.
                if (endIndex >= beginIndex) {
                    parsedString = responseString.substring(beginIndex, endIndex);
                }
            }
        } catch (ParseException e) {
            UberLog.e(LOG_TAG, "Problem parsing redirect string" + e);
        }

        return parsedString;
    }

} // end class
