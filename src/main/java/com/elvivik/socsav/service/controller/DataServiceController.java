/*
 * Sends backend calls to CartwheelAPIIntentService as explicit Intents and routes each reply to a
 * handler. Every reply arrives through one shared ResultReceiver. The handler updates the shared
 * Model and shared preferences, then passes the result on to the IReturnDataCall helper. Each
 * sender makes a random request ID, looks up a named RestService in the model, and attaches the
 * callback, a method-type string, its own extras and the model's stored header list. It then
 * starts the service and returns the ID at once, without waiting. The receiver reads the method
 * type back from the result bundle to choose a handler. Before that it stores the reply's headers
 * in the model on a 200 and clears them otherwise, so later requests repeat the headers of the
 * last successful reply. The pendingRequests map keeps the latest ID for some keys, and a handler
 * removes an entry only when the result bundle has a key equal to that method type.
 */
package com.elvivik.socsav.service.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.elvivik.socsav.model.AccomplishmentsResult;
import com.elvivik.socsav.model.Account;
import com.elvivik.socsav.model.Category;
import com.elvivik.socsav.model.CategoryOffersResponse;
import com.elvivik.socsav.model.CategoryResult;
import com.elvivik.socsav.model.ExpiredOffersResult;
import com.elvivik.socsav.model.Facepile;
import com.elvivik.socsav.model.Friend;
import com.elvivik.socsav.model.FriendDetails;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.InitEventsResponse;
import com.elvivik.socsav.model.Login;
import com.elvivik.socsav.model.LoginResponse;
import com.elvivik.socsav.model.MergeSignInResult;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.MyMilestonesResult;
import com.elvivik.socsav.model.MyOffersResult;
import com.elvivik.socsav.model.NewsItemsResult;
import com.elvivik.socsav.model.NotificationsResult;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.OfferListDetails;
import com.elvivik.socsav.model.OfferListResult;
import com.elvivik.socsav.model.OfferSearchResults;
import com.elvivik.socsav.model.RecommendedOffersResponse;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.model.Services;
import com.elvivik.socsav.model.SignUpTargetResponse;
import com.elvivik.socsav.model.UserMetaData;
import com.elvivik.socsav.model.UserStatus;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.helper.IReturnDataCall;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.ISO8601DateTimeUtil;
import com.elvivik.socsav.util.SharedPrefsUtil;
import com.elvivik.socsav.R;
import com.elvivik.socsav.util.http.SocsavEnvironment;
import com.lanvenix.uberutils.UberLog;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one Model reference, one lazily built result receiver and the pending-request map for as
 * long as the instance lives. Most senders take their RestService from model.getServiceByName,
 * reading the same model that handleRootServicesResponse fills through setRootServices.
 */
public class DataServiceController {
    /**
     * Root URL constants, one per server environment. getRootServices reads the active root from
     * string resources instead, and DEFAULT_URL_STRING is only the starting value of rootAPIUrl
     * before that call.
     */
    private static final String STAGE_ROOT_URL = "https://stage-secure.example/ssa/cwlservice/api/v6";
    private static final String H_PROD_ROOT_URL = "http://hosted-prod.example/api/v6";
    private static final String H_STAGE_ROOT_URL = "http://hosted-staging.example/api/v6";
    private static final String DEV_ROOT_URL = "https://dev-secure.example/ssa/cwlservice/api/v6";
    private static final String TEST_ROOT_URL = "https://test-secure.example/ssa/cwlservice/api/v6";
    private static final String DEFAULT_URL_STRING = "https://prod-secure.example/ssa/cwlservice/api/v6";
    private static final String PERF_ROOT_URL = "https://perf-secure.example/ssa/cwlservice/api/v6";
    private static final String STAGE_TOMCAT_URL = "https://origin-stage.example/ssa/cwlservice/api/v6";

    private static final String API_VERSION = "v6";
    /**
     * Value sent as the item type by getOfferByBarcode, so every barcode lookup from this class is
     * made as a UPC search.
     */
    private static final String BARCODE_TYPE_UPC = "UPC";

    /**
     * Parameter names for the item-search map built in getOfferByBarcode: the barcode goes under
     * itemId, the type under itemType and the stringified details flag under details.
     */
    private static final String ITEM_ID_PARAM_KEY = "itemId";
    private static final String ITEM_TYPE_PARAM_KEY = "itemType";
    private static final String DETAILS_PARAM_KEY = "details";

    /**
     * Gets every handler's outcome as (resultCode, resultData), plus an id for some calls. On a
     * 200, each handler that stores data does so before calling the helper, so the helper can read
     * the new values from the model.
     */
    private IReturnDataCall helper;
    private Context context;
    /**
     * Holds DEFAULT_URL_STRING until getRootServices replaces it with the resource value.
     * getRootServices sends it as the URL extra, and so does getFriendDetails, which therefore
     * uses the default root if it runs before any root call.
     */
    private String rootAPIUrl = DEFAULT_URL_STRING;
    /**
     * Used as the pendingRequests key for the root call and as the service name of the RestService
     * that getMyNewsItems(HttpRequest) builds by hand.
     */
    private String ROOT_SERVICES = "rootServices";
    /**
     * Built on first use by initServiceCallbackReceiver and reused after that. Every request from
     * this instance reports to the same receiver, which tells replies apart only by the method
     * type in the result bundle.
     */
    private CartwheelResultsReceiver serviceCallback;
    /**
     * Set once in the constructor from Model.getInstance(). Senders call getServiceByName on it
     * without a null check, even though they guard the header lookup with model != null.
     */
    private Model model;
    /**
     * Maps a method-type string, or ROOT_SERVICES, to the last request ID sent for it. HashMap.put
     * replaces the value, so sending the same type twice keeps only the newer ID.
     */
    private Map<String, Long> pendingRequests = new HashMap<String, Long>();
    /**
     * Shared-preferences wrapper built in the constructor. Some handlers use it, while others
     * create a fresh SharedPrefsUtil from the same context for their writes.
     */
    private SharedPrefsUtil sharedPrefsUtil;

    /**
     * initModel runs before any sender can be called, so model is bound when the first
     * model.getServiceByName lookup happens. Without it every sender would fail on a null model.
     */
    public DataServiceController(Context _context, IReturnDataCall _helper) {
        context = _context;
        initModel();
        helper = _helper;
        sharedPrefsUtil = new SharedPrefsUtil(context);
    }

    /**
     * The receiver is built with a null Handler, so onReceiveResult is not posted to any Looper.
     * It runs on whatever thread delivers the result, which means the handlers and the helper
     * callbacks may run off the main thread.
     */
    private void initServiceCallbackReceiver() {
        if (serviceCallback == null) {
            serviceCallback = new CartwheelResultsReceiver(null);
        }
    }

    /**
     * Follows the pattern that nearly every sender repeats: make an ID, find the RestService, make
     * sure the receiver exists, and fill an explicit Intent with the callback, method type,
     * service and ID. Headers are added when the model has them, and then startService queues the
     * work. The returned ID is only a token for the caller, since the handlers never compare it
     * with anything.
     */
    public long getMyNewsItems() {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.myNewsItems);
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_MY_NEWS_ITEMS);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        // Attaches the header list only when the model holds one. After any non-200 reply the
        // receiver clears the model's headers, so requests sent next carry no header array until a
        // successful reply brings headers back.
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }


    /**
     * Builds its own RestService from the caller's request, named with ROOT_SERVICES, instead of
     * looking one up in the model. The request is sent twice: inside that service and again as
     * INTENT_EXTRA_REQUEST.
     */
    public long getMyNewsItems(HttpRequest request) {
        long requestID = generateRequestId();
        RestService service = new RestService(ROOT_SERVICES, request);
        String urlString = request.url;
        request.url = urlString;
        service.serviceRequest = request;
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_MY_NEWS_ITEMS);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQUEST, request);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Starts the root call that returns the service catalog. handleRootServicesResponse stores the
     * reply with setRootServices and sets the model's authenticated flag from the result code.
     */
    public long getRootServices() {
        UberLog.i("Services", "root services started");

        // Taken from the url resources for the current environment, as RootRequestHelper does.
        rootAPIUrl = SocsavEnvironment.getEnvironmentString(context, R.string.root_url);

        long requestID = generateRequestId();
        // Records this ID under the ROOT_SERVICES key. A second call made before the reply arrives
        // overwrites it.
        pendingRequests.put(ROOT_SERVICES, requestID);
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_ROOT);
        // Sends the resolved root URL instead of a RestService, because this call needs no catalog
        // entry from the model.
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_URL, rootAPIUrl);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * With refresh true, the cached collection is dropped from the model before sending, so the
     * cache is empty until handleGetCollectionResponse adds the new reply. With refresh false the
     * cache is kept, and the request is still sent.
     */
    public long getCollectionDetails(String collectionId, boolean refresh) {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.featuredLists);

        if (refresh) model.removeLoadedCollection(collectionId);

        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_FEATURED_LIST);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_ID, collectionId);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Fetches the collection list through the same featuredLists service that getCollectionDetails
     * uses; only the method type differs. The reply's offerlists are stored in the model.
     */
    public long getCollectionList(boolean refresh) {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.featuredLists);

        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_COLLECTION_LIST);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Requests the top-level categories. handleGetCategoryListResponse marks each category as
     * level one before storing them, and a 200 with no payload reaches the helper as 404.
     */
    public long getCategoryList() {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.categoryList);
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_CATEGORY_LIST);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Sends the caller's HttpRequest as INTENT_EXTRA_REQUEST together with the allCategoryOffers
     * service. A 200 whose payload is missing is passed to the helper as 404.
     */
    public long getCategoryOffers(HttpRequest categoryRequest) {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.allCategoryOffers);
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_CATEGORY_OFFERS);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQUEST, categoryRequest);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Sends the caller's search request. The handler tags any returned offers with list type and
     * page name "search" before storing them.
     */
    public long getSearch(HttpRequest searchRequest) {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.offersSearch);

        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_SEARCH);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQUEST, searchRequest);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Sends the raw search text under INTENT_EXTRA_PARAMETERS. The handler passes the reply to the
     * helper and stores nothing in the model.
     */
    public long getSearchSuggest(String toSearch) {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.searchSuggest);
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_SEARCH_SUGGEST);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_PARAMETERS, toSearch);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Builds the JSON body with the username and password fields. If accumulate throws
     * JSONException, the stack trace is printed and whatever fields were added before the failure
     * are still sent.
     */
    public long postSignIn(Login login) {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.signIn);
        JSONObject creds = new JSONObject();
        try {
            creds.accumulate("username", login.getUserName());
            creds.accumulate("password", login.getPassword());
        } catch(JSONException e){
            e.printStackTrace();
        }
        String finalCreds = creds.toString();
        pendingRequests.put(login.getUserName(), requestID);
        pendingRequests.put(login.getPassword(), requestID);
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        // Sends the request under the ALTERNATIVE_LOGIN method type. On a 200, handleLoginResponse
        // turns the reply into stored "TGT" credentials.
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_ALTERNATIVE_LOGIN);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_LOGIN, finalCreds);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Sends no credentials of its own; only the method type sets this call apart from
     * postSignInGoogle, which uses the same signIn service. The reply stores the FB user ID and
     * login type.
     */
    public long postSignInFB() {
        UberLog.i("Services", "fb sign in started");

        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.signIn);

        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_FB_LOGIN);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Sends the same signIn service as postSignInFB, with the Google method type. On a 200,
     * handleGoogleLoginResponse saves the returned token and user ID.
     */
    public long postSignInGoogle() {
        UberLog.i("Services", "Google sign in started");

        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.signIn);

        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_GOOGLE_LOGIN);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Sends the sign-out request. Its handler only passes the reply on, so any stored credentials
     * and model state stay as they were after sign-out.
     */
    public long signOut() {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.signOut);
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_SIGN_OUT);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * With refresh true, the cached offer is dropped first, so the model has no copy of it until
     * handleGetOfferDetailsResponse adds the returned offer. The lookup uses the allCategoryOffers
     * service with the offer ID as INTENT_EXTRA_ID.
     */
    public long getOfferById(String id, boolean refresh) {
        long requestID = generateRequestId();

        if (refresh) model.removeLoadedOffer(id);

        RestService service = model.getServiceByName(RestService.ServiceName.allCategoryOffers);
        pendingRequests.put(CartwheelAPIIntentService.METHOD_TYPE_GET_OFFER_DETAILS, requestID);
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_OFFER_DETAILS);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_ID, id);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Sends a request only when the cached offers are missing, stale or a refresh is forced.
     * Example: forceRefresh false with a cached, non-stale list skips the send; the ID is still
     * returned but never gets a reply, so the caller has to read the offers from the model.
     */
    public long getMyOffers(boolean forceRefresh) {
        long requestID = generateRequestId();
        boolean hasMyOffers = model.hasMyOffers();

        initServiceCallbackReceiver();

        boolean isStale = false;
        if (hasMyOffers) {
            // getMyOffers() is read only when hasMyOffers is true, so a missing list never has its
            // staleness checked.
            isStale = model.getMyOffers().isStale();
        }

        if (forceRefresh || !hasMyOffers || isStale) {
            pendingRequests.put(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_OFFERS, requestID);
            RestService service = model.getServiceByName(RestService.ServiceName.myOffers);
            Intent intent = new Intent(context, CartwheelAPIIntentService.class);
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
            intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_MY_OFFERS);
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
            intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
            if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
            context.startService(intent);
        }

        return requestID;
    }

    /**
     * Example: upc "012345" with details Boolean.TRUE sends itemId=012345, itemType=UPC and
     * details=true. A null details flag turns into the string "null", because
     * String.valueOf(Object) is used.
     */
    public long getOfferByBarcode(String upc, Boolean details) {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.itemSearch);
        HashMap<String,String> params = new HashMap<String,String>();
        params.put(ITEM_ID_PARAM_KEY, upc);
        params.put(ITEM_TYPE_PARAM_KEY, BARCODE_TYPE_UPC);
        params.put(DETAILS_PARAM_KEY, String.valueOf(details));
        pendingRequests.put(CartwheelAPIIntentService.METHOD_TYPE_GET_OFFER_BY_BARCODE, requestID);
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_OFFER_BY_BARCODE);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_PARAMETERS, params);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Requests the profile. The handler stores the barcode ID and, from the active account flagged
     * as the logged-in user, the login type.
     */
    public long getMyProfile() {
        long requestID = generateRequestId();
        initServiceCallbackReceiver();
        pendingRequests.put(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_PROFILE, requestID);
        RestService service = model.getServiceByName(RestService.ServiceName.myProfile);
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_MY_PROFILE);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Adds only the non-null arguments to the body. Example: preferredEmail null,
     * notificationsEnabled true and privateTotalSavings null give
     * {"inAppNotificationsEnabled":true}. The myProfile service is shared with getMyProfile, and
     * the UPDATE_PROFILE method type sets the two calls apart.
     */
    public long updateProfile(HttpRequest request, String preferredEmail, Boolean notificationsEnabled, Boolean privateTotalSavings) {
        long requestID = generateRequestId();
        JSONObject body = new JSONObject();
        try {
            if (preferredEmail != null) body.accumulate("preferredEmailId", preferredEmail);
            if (notificationsEnabled != null) body.accumulate("inAppNotificationsEnabled", notificationsEnabled);
            if (privateTotalSavings != null) body.accumulate("privateTotalSavings", privateTotalSavings);
        } catch(JSONException e){
            e.printStackTrace();
        }
        initServiceCallbackReceiver();
        pendingRequests.put(CartwheelAPIIntentService.METHOD_TYPE_UPDATE_PROFILE, requestID);
        RestService service = model.getServiceByName(RestService.ServiceName.myProfile);
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_UPDATE_PROFILE);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQUEST, request);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_PROFILE_UPDATE, body.toString());
        if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Requests all notifications. The handler stores them even when the payload is null and
     * updates user metadata only when it is present.
     */
    public long getMyNotifications() {
        long requestID = generateRequestId();
        initServiceCallbackReceiver();
        pendingRequests.put(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_NOTIFICATIONS, requestID);
        RestService service = model.getServiceByName(RestService.ServiceName.myNotifications);
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_MY_NOTIFICATIONS);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * With refresh false nothing is sent and the returned ID never gets a reply. Only the true
     * path starts the service.
     */
    public long getMyUnreadNotifications(boolean refresh) {
        long requestID = generateRequestId();
        if (refresh) {
            initServiceCallbackReceiver();
            pendingRequests.put(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_UNREAD_NOTIFICATIONS, requestID);
            RestService service = model.getServiceByName(RestService.ServiceName.myUnreadNotifications);
            Intent intent = new Intent(context, CartwheelAPIIntentService.class);
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
            intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_MY_UNREAD_NOTIFICATIONS);
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
            intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
            if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
            context.startService(intent);
        }
        return requestID;
    }

    /**
     * Sends the caller's HttpRequest under the service extra and looks up no RestService. No
     * pendingRequests entry is made for this call.
     */
    public long markNotificationRead(HttpRequest markReadRequest) {
        long requestID = generateRequestId();
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_MARK_READ_NOTIFICATIONS);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, markReadRequest);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Sends the caller's URL as INTENT_EXTRA_URL and no RestService. The handler stores the
     * friends list and also a savings-sorted copy that includes the user.
     */
    public long getMyFriends(String url) {
        long requestID = generateRequestId();
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_MY_FRIENDS);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_URL, url);
        if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Sends the friend ID together with the current rootAPIUrl, so the root in use depends on
     * whether getRootServices has already run.
     */
    public long getFriendDetails(String friendId) {
        long requestID = generateRequestId();
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_FRIEND_DETAILS);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_ID, friendId);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_URL, rootAPIUrl);
        if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Returns no request ID and records nothing in pendingRequests. The reply goes to the helper
     * unchanged.
     */
    public void checkForRedirect() {
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_CHECK_FOR_REDIRECT);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
    }

    /**
     * With refresh false nothing is sent, although the receiver is still created. The returned ID
     * gets a reply only when refresh is true.
     */
    public long getMyExpiredOffers(boolean refresh) {
        long requestID = generateRequestId();
        initServiceCallbackReceiver();
        if (refresh) {
            pendingRequests.put(CartwheelAPIIntentService.METHOD_TYPE_GET_EXPIRED_OFFERS, requestID);
            RestService service = model.getServiceByName(RestService.ServiceName.myExpiredOffers);
            Intent intent = new Intent(context, CartwheelAPIIntentService.class);
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
            intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_EXPIRED_OFFERS);
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
            intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
            if (model != null && model.getHeaders() != null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
            context.startService(intent);
        }
        return requestID;
    }

    /**
     * Always sends the request and records its ID under the milestones method type.
     */
    public long getMyMilestones(boolean refresh) {
        long requestID = generateRequestId();
        initServiceCallbackReceiver();
        pendingRequests.put(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_MILESTONES, requestID);
        RestService service = model.getServiceByName(RestService.ServiceName.myMilestones);
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_MY_MILESTONES);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Adds a since parameter built from the last stored accomplishment timestamp.
     * handleMyMilestoneAccomplishmentsResponse writes that timestamp, so each successful call
     * moves the window forward.
     */
    public long getMyMilestoneAccomplishments(boolean refresh) {
        long requestID = generateRequestId();
        initServiceCallbackReceiver();
        pendingRequests.put(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_MILESTONE_ACCOMPLISHMENTS, requestID);
        RestService service = model.getServiceByName(RestService.ServiceName.myMilestoneAccomplishments);
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        SharedPrefsUtil util = new SharedPrefsUtil(context);
        String lastAccomplishmentCheck = util.getStringFromSharedPrefs(SharedPrefsUtil.LAST_ACCOMPLISHMENTS_STRING);
        // Ask only for accomplishments since the last check, or since now if there was none
        String since = "?since=";
        // Example: with a stored value T the parameter becomes "?since=T". When nothing is stored
        // it is "?since=" followed by the current time from
        // ISO8601DateTimeUtil.createUTCDateString.
        if (lastAccomplishmentCheck != null) {
            since += lastAccomplishmentCheck;
        } else {
            Date now = new Date();
            since += ISO8601DateTimeUtil.createUTCDateString(now);
        }
        UberLog.i("LAST_ACCOMP_CHECK", since);
        // Sent as a ready-made query fragment. This class does not URL-encode the timestamp.
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_PARAMETERS, since);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_MY_MILESTONE_ACCOMPLISHMENTS);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Copies only the non-empty values of the five parameters id, access_token, username, password
     * and mergeType into the JSON body. The body is sent as the login extra, and the whole request
     * is sent as well.
     */
    public long postMergeSignIn(HttpRequest mergeSignInRequest) {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.mergeSignIn);
        JSONObject creds = new JSONObject();
        try {
            if (!CommonUIUtils.isNullOrEmpty(mergeSignInRequest.getParameter("id"))) {
                creds.accumulate("id", mergeSignInRequest.getParameter("id"));
            }
            if (!CommonUIUtils.isNullOrEmpty(mergeSignInRequest.getParameter("access_token"))) {
                creds.accumulate("access_token", mergeSignInRequest.getParameter("access_token"));
            }

            if (!CommonUIUtils.isNullOrEmpty(mergeSignInRequest.getParameter("username"))) {
                creds.accumulate("username", mergeSignInRequest.getParameter("username"));
            }

            if (!CommonUIUtils.isNullOrEmpty(mergeSignInRequest.getParameter("password"))) {
                creds.accumulate("password", mergeSignInRequest.getParameter("password"));
            }
            if (!CommonUIUtils.isNullOrEmpty(mergeSignInRequest.getParameter("mergeType"))){
                creds.accumulate("mergeType", mergeSignInRequest.getParameter("mergeType"));
            }

        } catch(JSONException e){
            e.printStackTrace();
        }
        String finalCreds = creds.toString();
        UberLog.v("Services", "Merge Sign In requested");
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_MERGE_SIGN_IN);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_LOGIN, finalCreds);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQUEST, mergeSignInRequest);
        if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Builds its body from id, access_token and mergeType only. It uses the same mergeSignIn
     * service as postMergeSignIn, but under the MERGE_ACCOUNT type, and its handler stores the
     * reply as the user's profile.
     */
    public long postMergeAccount(HttpRequest mergeAccountRequest) {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.mergeSignIn);

        JSONObject creds = new JSONObject();
        try {
            if (!CommonUIUtils.isNullOrEmpty(mergeAccountRequest.getParameter("id"))) {
                creds.accumulate("id", mergeAccountRequest.getParameter("id"));
            }
            if (!CommonUIUtils.isNullOrEmpty(mergeAccountRequest.getParameter("access_token"))) {
                creds.accumulate("access_token", mergeAccountRequest.getParameter("access_token"));
            }
            if (!CommonUIUtils.isNullOrEmpty(mergeAccountRequest.getParameter("mergeType"))){
                creds.accumulate("mergeType", mergeAccountRequest.getParameter("mergeType"));
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
        String finalCreds = creds.toString();
        UberLog.e("Services", "Merge Account requested");
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_MERGE_ACCOUNT);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_LOGIN, finalCreds);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQUEST, mergeAccountRequest);
        if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }


    /**
     * Sends the caller's request with the removeAccount service. A 200 with a profile payload
     * replaces the stored profile and barcode ID.
     */
    public long postRemoveAccount(HttpRequest removeAccountRequest) {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.removeAccount);
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_REMOVE_ACCOUNT);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQUEST, removeAccountRequest);
        if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Sends all five sign-up fields as given in a JSON body under INTENT_EXTRA_CREATE_TGT. On a
     * 200, the handler stores "TGT" credentials and always marks the user as a first-time login.
     */
    public long createTargetAccount(String first, String last, String id, String pass, String passConfirm){
        long requestId = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.signUpTarget);

        JSONObject body = new JSONObject();
        try{
            body.accumulate("firstName", first);
            body.accumulate("lastName", last);
            body.accumulate("logonId", id);
            body.accumulate("logonPassword", pass);
            body.accumulate("logonPasswordVerify", passConfirm);
        } catch (JSONException e){
            e.printStackTrace();
        }
        String bodyString = body.toString();

        UberLog.e("Services", "Signup Target requested");

        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_CREATE_TARGET_ACCOUNT);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_CREATE_TGT, bodyString);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestId);
        if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestId;
    }

    /**
     * Requests recommended offers. A 200 is passed to the helper as 200 even when the payload is
     * null.
     */
    public long getRecommendedOffers() {
        long requestID = generateRequestId();
        initServiceCallbackReceiver();
        pendingRequests.put(CartwheelAPIIntentService.METHOD_TYPE_GET_RECOMMENDED_OFFERS, requestID);
        RestService service = model.getServiceByName(RestService.ServiceName.offerRecommendation);
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_GET_RECOMMENDED_OFFERS);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        if(model != null && model.getHeaders()!=null) intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        context.startService(intent);
        return requestID;
    }

    /**
     * Sends the init-events call. Its reply can carry merge-suggestion text and a refreshed TGT
     * token, and handlePostInitEvents stores both.
     */
    public long postInitEvents() {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.initEvents);
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_INIT_EVENTS);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        if (model != null && model.getHeaders() != null) {
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        }
        context.startService(intent);
        return requestID;
    }

    /**
     * Sends the email address as INTENT_EXTRA_EMAIL. The reply goes to the helper with no other
     * handling.
     */
    public long postResetPassword(String email) {
        long requestID = generateRequestId();
        RestService service = model.getServiceByName(RestService.ServiceName.resetPassword);
        initServiceCallbackReceiver();
        Intent intent = new Intent(context, CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK, serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY, CartwheelAPIIntentService.METHOD_TYPE_RESET_PASSWORD);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_EMAIL, email);

        if (model != null && model.getHeaders() != null) {
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        }
        context.startService(intent);
        return requestID;
    }



    /**
     * Drops the pending entry for a type. HashMap.remove does nothing when the key is absent, so
     * calling this twice is harmless.
     */
    private void removeRequest(String reqType) {
        pendingRequests.remove(reqType);
    }

    /**
     * On a 200 the notifications are stored even if null, and user metadata is stored only when
     * present. Any other code reaches the helper unchanged.
     */
    private void handleGetMyNotificationsResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            NotificationsResult notifications = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            UserMetaData userData = resultData.getParcelable(CartwheelAPIIntentService.RETURN_USER_META_DATA_KEY);
            model.setNotifications(notifications);
            if (userData != null) {
                model.setUserMetaData(userData);
            }
            helper.returnMyNotifications(resultCode, resultData);
        } else {
            helper.returnMyNotifications(resultCode, resultData);
        }
        // The method type was read from METHOD_TYPE_KEY, but the entry is removed only if the
        // bundle also has a key named after the type itself. When the service does not add that
        // key, the pending entry stays until the next send overwrites it.
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_NOTIFICATIONS)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_NOTIFICATIONS);
        }
    }

    /**
     * Mirrors the full-notifications handler but writes to the unread slot in the model, so the
     * two lists are cached separately.
     */
    private void handleGetMyUnreadNotificationsResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            NotificationsResult notifications = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            UserMetaData userData = resultData.getParcelable(CartwheelAPIIntentService.RETURN_USER_META_DATA_KEY);
            model.setUnreadNotifications(notifications);
            if (userData != null) {
                model.setUserMetaData(userData);
            }
            helper.returnMyUnreadNotifications(resultCode, resultData);
        } else {
            helper.returnMyUnreadNotifications(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_UNREAD_NOTIFICATIONS)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_UNREAD_NOTIFICATIONS);
        }
    }

    /**
     * Stores nothing; both branches pass the result code through to the helper.
     */
    private void handleMarkReadNotfications(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            helper.returnMarkReadNotifications(resultCode, resultData);
        } else {
            helper.returnMarkReadNotifications(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_MARK_READ_NOTIFICATIONS)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_MARK_READ_NOTIFICATIONS);
        }
    }

    /**
     * Stores the milestones on a 200 even when the payload is null, which replaces any earlier
     * value.
     */
    private void handleMyMilestonesResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            MyMilestonesResult milestones = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            model.setMilestones(milestones);
            helper.returnMyMilestones(resultCode, resultData);
        } else {
            helper.returnMyMilestones(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_MILESTONES)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_MILESTONES);
        }
    }

    /**
     * A 200 with no payload is reported to the helper as 500, so callers see a failure instead of
     * an empty success. The stored timestamp is left unchanged in that case.
     */
    private void handleMyMilestoneAccomplishmentsResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            AccomplishmentsResult accomplishments = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            UserMetaData userData = resultData.getParcelable(CartwheelAPIIntentService.RETURN_USER_META_DATA_KEY);
            if (accomplishments != null) {
                model.setAccomplishments(accomplishments);
                if (userData != null) {
                    model.setUserMetaData(userData);
                }
                // Saves the reply's timestamp so the next getMyMilestoneAccomplishments asks only
                // for newer entries. A null timestamp keeps the previous value, and the next call
                // asks from that point again.
                String lastCheck = accomplishments.timestamp;
                if (lastCheck != null) {
                    SharedPrefsUtil util = new SharedPrefsUtil(context);
                    util.addStringToSharedPrefs(SharedPrefsUtil.LAST_ACCOMPLISHMENTS_STRING, lastCheck);
                }
                helper.returnMyMilestoneAccomplishments(resultCode, resultData);
            } else {
                helper.returnMyMilestoneAccomplishments(500, resultData);
            }
        } else {
            helper.returnMyMilestoneAccomplishments(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_MILESTONE_ACCOMPLISHMENTS)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_MILESTONE_ACCOMPLISHMENTS);
        }
    }

    /**
     * Stores the expired offers on a 200, even if null, and updates user metadata only when
     * present.
     */
    private void handleMyExpiredOffersResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            ExpiredOffersResult expiredOffers = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            UserMetaData userData = resultData.getParcelable(CartwheelAPIIntentService.RETURN_USER_META_DATA_KEY);
            model.setExpiredOffers(expiredOffers);
            if (userData != null) {
                model.setUserMetaData(userData);
            }
            helper.returnMyExpiredOffers(resultCode, resultData);
        } else {
            helper.returnMyExpiredOffers(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_EXPIRED_OFFERS)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_EXPIRED_OFFERS);
        }
    }

    /**
     * On a 200 the catalog is stored and the model is marked authenticated before the helper runs.
     * On failure the helper is called first and the flag is cleared afterwards, so code inside the
     * callback still sees the previous flag.
     */
    private void handleRootServicesResponse(int resultCode, Bundle resultData) {
        UberLog.i("Services", "root services complete");

        if (resultCode == 200) {
            Services services = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            model.setRootServices(services);
            model.setIsAuthenticated(true);
            helper.returnRootServices(resultCode, resultData);
        } else {
            helper.returnRootServices(resultCode, resultData);
            model.setIsAuthenticated(false);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_ROOT)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_ROOT);
        }
    }

    private void handleGetCollectionResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            OfferListDetails offerlistdetails = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            // Caches the details only when the payload has an offerList. A payload with offers but
            // no offerList is passed to the helper with id 0 and is not stored.
            if (offerlistdetails != null && offerlistdetails.offerList != null) {
                if (offerlistdetails != null && offerlistdetails.offers != null) {
                    String listID = "unknown";
                    if (offerlistdetails.offerList != null) {
                        // Uses the list's analyticsId as the offers' list type. Example:
                        // analyticsId 42 gives offerListType "42" and pageName "list detail" on
                        // every offer in the list.
                        listID = String.valueOf(offerlistdetails.offerList.analyticsId);
                    }

                    offerlistdetails.offers = setListTypeAndPageNameOnOffers(listID, "list detail", offerlistdetails.offers);
                }

                model.addLoadedCollection(offerlistdetails);
            }

            // Passes the list ID so the caller can find the cached collection. A missing list or
            // an id of 0 is reported as 0.
            if (offerlistdetails != null && offerlistdetails.offerList != null && offerlistdetails.offerList.id != 0) {
                helper.returnCollection(resultCode, resultData, offerlistdetails.offerList.id);
            } else {
                helper.returnCollection(resultCode, resultData, 0);
            }
        } else {
            helper.returnCollection(resultCode, resultData, 0);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_FEATURED_LIST)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_FEATURED_LIST);
        }
    }

    /**
     * Stores the offerlists only when the payload exists. A null payload still reaches the helper
     * as 200.
     */
    private void handleGetCollectionListResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            OfferListResult collectionList = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (collectionList != null) {
                model.setCollectionList(collectionList.offerlists);
            }
            helper.returnCollectionList(resultCode, resultData);
        } else {
            helper.returnCollectionList(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_COLLECTION_LIST)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_COLLECTION_LIST);
        }
    }

    /**
     * Stores the search results even when they are null, which clears earlier results. Offers are
     * tagged "search" for both list type and page name.
     */
    private void handleGetSearchResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            OfferSearchResults searchResults = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (searchResults != null && searchResults.offers != null) {
                searchResults.offers = setListTypeAndPageNameOnOffers("search", "search", searchResults.offers);
            }
            model.setSearchResults(searchResults);
            // With no payload the fragment gets the failure, as a category with no offers does.
            helper.returnSearch(searchResults != null ? resultCode : 404, resultData);
        } else {
            helper.returnSearch(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_SEARCH)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_SEARCH);
        }
    }

    /**
     * Passes suggestions straight to the helper; the model is not touched.
     */
    private void handleGetSearchSuggestResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            helper.returnSearchSuggest(resultCode, resultData);
        } else {
            helper.returnSearchSuggest(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_SEARCH_SUGGEST)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_SEARCH_SUGGEST);
        }
    }

    /**
     * Bundle.get is cast to LoginResponse, so a payload of any other type throws
     * ClassCastException here. On success the token and user ID go both to the Credentials
     * singleton and to shared preferences, and the static LOGIN_TYPE becomes "TGT".
     */
    private void handleLoginResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            Credentials creds = Credentials.getInstance();
            LoginResponse response = (LoginResponse) resultData.get(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (response != null && creds!= null) {
                creds.setTgtAccessToken(response.accessToken);
                creds.setTgtId(response.userID);
                Credentials.LOGIN_TYPE = "TGT";

                SharedPrefsUtil prefsUtil = new SharedPrefsUtil(context);
                prefsUtil.addStringToSharedPrefs(SharedPrefsUtil.TGT_AUTH_TOKEN, response.accessToken);
                prefsUtil.addStringToSharedPrefs(SharedPrefsUtil.TGT_USER_ID, response.userID);
                prefsUtil.addStringToSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY, "TGT");

                // The first-time flag is only ever set to true here. A later non-first login does
                // not clear the value stored in the model or preferences.
                if (response.isfirstTimeLogin) {
                    model.setIsFirstTimeLoggedIn(true);
                    sharedPrefsUtil.addBooleanToSharedPrefs(SharedPrefsUtil.IS_FIRST_TIME_LOGIN_KEY, true);
                }
            }
            helper.returnSignIn(resultCode, resultData);
        } else {
            helper.returnSignIn(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_ALTERNATIVE_LOGIN)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_ALTERNATIVE_LOGIN);
        }
    }

    /**
     * Stores the FB user ID and sets the login type to "FB", without touching Credentials. Unlike
     * the other login handlers, it removes the pending entry only on a 200, and it does so before
     * calling the helper.
     */
    private void handleLoginFBResponse(int resultCode, Bundle resultData) {
        UberLog.i("Services", "fb sign in complete");

        if (resultCode == 200) {
            LoginResponse response = (LoginResponse) resultData.get(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (response!= null) {
                SharedPrefsUtil prefsUtil = new SharedPrefsUtil(context);
                prefsUtil.addStringToSharedPrefs(SharedPrefsUtil.FB_USER_ID, response.userID);
                prefsUtil.addStringToSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY, "FB");

                if (response.isfirstTimeLogin) {
                    model.setIsFirstTimeLoggedIn(true);
                    sharedPrefsUtil.addBooleanToSharedPrefs(SharedPrefsUtil.IS_FIRST_TIME_LOGIN_KEY, true);
                }
            }
            if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_FB_LOGIN)) {
                removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_FB_LOGIN);
            }
            helper.returnSignInFb(resultCode, resultData);
        } else {
            helper.returnSignInFb(resultCode, resultData);
        }

    }

    /**
     * Sets the static LOGIN_TYPE to "GGL" and saves the Google token and user ID in preferences.
     * The user ID is also put into Credentials as the Google ID. Nothing changes unless both the
     * reply and Credentials.getInstance() are non-null.
     */
    private void handleGoogleLoginResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            Credentials creds = Credentials.getInstance();
            LoginResponse response = (LoginResponse) resultData.get(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (response!= null && creds!= null) {
                Credentials.LOGIN_TYPE = "GGL";

                SharedPrefsUtil prefsUtil = new SharedPrefsUtil(context);
                prefsUtil.addStringToSharedPrefs(SharedPrefsUtil.GOOGLE_AUTH_TOKEN, response.accessToken);
                prefsUtil.addStringToSharedPrefs(SharedPrefsUtil.GOOGLE_USER_ID, response.userID);
                prefsUtil.addStringToSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY, "GGL");

                creds.setGoogleCartwheelId(response.userID);

                if (response.isfirstTimeLogin) {
                    model.setIsFirstTimeLoggedIn(true);
                    sharedPrefsUtil.addBooleanToSharedPrefs(SharedPrefsUtil.IS_FIRST_TIME_LOGIN_KEY, true);
                }
            }
            helper.returnSignInGoogle(resultCode, resultData);
        } else {
            helper.returnSignInGoogle(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_GOOGLE_LOGIN)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_GOOGLE_LOGIN);
        }
    }

    /**
     * Passes the sign-out result through unchanged in both branches.
     */
    private void handleSignOutResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            helper.returnSignOut(resultCode, resultData);
        } else {
            helper.returnSignOut(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_SIGN_OUT)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_SIGN_OUT);
        }
    }

    /**
     * Clears the stale flag before storing, so the next getMyOffers(false) uses the cache until
     * something marks it stale again. Offers are tagged "my offer list" for both list type and
     * page name.
     */
    private void handleGetMyOffersResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            MyOffersResult result = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            UserMetaData userData = resultData.getParcelable(CartwheelAPIIntentService.RETURN_USER_META_DATA_KEY);
            if (result != null) {
                result.setStale(false);
                if (result.offers != null) {
                    result.offers = setListTypeAndPageNameOnOffers("my offer list", "my offer list", result.offers);
                }
                model.setMyOffers(result);

                if (userData != null) {
                    model.setUserMetaData(userData);
                }
            }
            helper.returnMyOffers(resultCode, resultData);
        } else {
            helper.returnMyOffers(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_OFFERS)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_OFFERS);
        }
    }

    /**
     * Stores nothing for barcode lookups; the result goes straight to the helper.
     */
    private void handleGetOfferByBarcodeResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {

            helper.returnOfferByBarcode(resultCode, resultData);
        } else {
            helper.returnOfferByBarcode(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_OFFER_BY_BARCODE)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_OFFER_BY_BARCODE);
        }
    }

    /**
     * Caches a returned offer and passes its ID, or 0 when the payload is missing or the call
     * failed, so the caller can fetch the offer from the model.
     */
    private void handleGetOfferDetailsResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            Offer offer = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (offer != null) {
                model.addLoadedOffer(offer);
            }
            helper.returnOfferDetails(resultCode, resultData, offer != null ? offer.id : 0);
        } else {
            helper.returnOfferDetails(resultCode, resultData, 0);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_OFFER_DETAILS)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_OFFER_DETAILS);
        }
    }

    private void handleMyProfileResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            UserStatus profile = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (profile != null) {
                model.setMyProfile(profile);
                sharedPrefsUtil.addStringToSharedPrefs(SharedPrefsUtil.BARCODE_NUMBER_KEY, profile.barcodeId);

                if (profile.activeAccounts != null) {
                    // Writes the type of each account flagged as the logged-in user. If several
                    // accounts are flagged, the last one in the list decides the stored login
                    // type.
                    for (Account a : profile.activeAccounts) {
                        if (a.loggedInUser) {
                            sharedPrefsUtil.addStringToSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY, a.type);
                        }
                    }
                }
            }
            helper.returnMyProfile(resultCode, resultData);
        } else {
            helper.returnMyProfile(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_PROFILE)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_PROFILE);
        }
    }

    /**
     * Stores the updated profile and barcode ID. Unlike handleMyProfileResponse, it leaves the
     * stored login type unchanged.
     */
    private void handleUpdateProfileResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            UserStatus profile = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (profile != null) {
                model.setMyProfile(profile);
                sharedPrefsUtil.addStringToSharedPrefs(SharedPrefsUtil.BARCODE_NUMBER_KEY, profile.barcodeId);
            }
            helper.returnUpdateProfile(resultCode, resultData);
        } else {
            helper.returnUpdateProfile(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_UPDATE_PROFILE)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_UPDATE_PROFILE);
        }
    }

    /**
     * Caches the friend details, then tags their offers "friends offer list". The friend's id, or
     * null when there is no payload or the call failed, goes to the helper.
     */
    private void handleGetFriendDetailsResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            FriendDetails result = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (result != null) {
                model.addLoadedFriend(result);
                if (result.offers != null) {
                    result.offers = setListTypeAndPageNameOnOffers("friends offer list", "friends offer list", result.offers);
                }
                helper.returnFriendDetails(resultCode, resultData, result.id);
            } else {
                helper.returnFriendDetails(resultCode, resultData, null);
            }
        } else {
            helper.returnFriendDetails(resultCode, resultData, null);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_FRIEND_DETAILS)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_FRIEND_DETAILS);
        }
    }

    private void handleGetMyFriendsResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            Facepile result = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            // A null payload or null friends list becomes an empty list, so the sorted list still
            // holds the "YOU" entry.
            List<Friend> list = (result == null || result.friends == null) ? new ArrayList<Friend>() : result.friends;
            // Stores the raw payload even when it is null, next to the sorted list built from it.
            model.setMyFriends(result);
            model.setMySortedFriends(groupFriendsForDisplay(list));
            helper.returnMyFriends(resultCode, resultData);
        } else {
            helper.returnMyFriends(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_FRIENDS)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_FRIENDS);
        }
    }

    /**
     * Expects position + 1 to be a valid index. Example: a list of 3 with position 2 throws
     * IndexOutOfBoundsException, and position -1 returns the first friend.
     */
    public Friend getNextFriend(List<Friend> friends, int position) {
        Friend nextFriend;
        nextFriend = friends.get(position + 1);
        return nextFriend;
    }

    /**
     * Looks up Model.getInstance() into a local variable that shadows the field. A 200 without a
     * payload is reported as 404, and no pendingRequests entry is touched, because getMyNewsItems
     * never adds one.
     */
    private void handleGetMyNewsItemsResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            Model model = Model.getInstance();
            NewsItemsResult result = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);

            UserMetaData userData = resultData.getParcelable(CartwheelAPIIntentService.RETURN_USER_META_DATA_KEY);

            if(result != null) {

                if (userData != null) {
                    model.setUserMetaData(userData);
                }

                model.setMyNewsItems(result);
                helper.returnMyNewsItems(resultCode, resultData);
            } else {
                // no news items
                helper.returnMyNewsItems(404, resultData);
            }
        } else {
            helper.returnMyNewsItems(resultCode, resultData);
        }
    }

    /**
     * Marks every category as level one and returns a new list holding the same objects, so the
     * input's elements are changed in place. The input must not be null; the caller checks it
     * first.
     */
    private List<Category> addParentTag(List<Category> _categories) {
        List<Category> categories = new ArrayList<Category>();
        for (Category cat : _categories) {
            cat.isL1 = true;
            categories.add(cat);
        }
        return categories;
    }

    /**
     * Tags and stores the categories on a 200 with a payload. A 200 with no payload becomes 404,
     * and no pending entry is removed here.
     */
    private void handleGetCategoryListResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            CategoryResult result = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if(result != null) {
                if (result.categories != null) {
                    result.categories = addParentTag(result.categories);
                }
                model.setCategories(result);
                helper.returnCategoryList(resultCode, resultData);
            } else {
                // no categories
                helper.returnCategoryList(404, resultData);
            }
        } else {
            helper.returnCategoryList(resultCode, resultData);
        }
    }

    /**
     * Stores the category offers on a 200 with a payload. A null payload is reported as 404 so the
     * caller treats it as no results.
     */
    private void handleGetCategoryOffersResponse(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            CategoryOffersResponse result = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if(result != null) {
                model.setCategoryOffers(result);
                helper.returnCategoryOffers(resultCode, resultData);
            } else {
                // no offers
                helper.returnCategoryOffers(404, resultData);
            }
        } else {
            helper.returnCategoryOffers(resultCode, resultData);
        }
    }

    /**
     * Casts the payload with Bundle.get and stores it only when non-null. The helper always gets
     * the original result code.
     */
    private void handlePostMergeSignIn(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            MergeSignInResult response = (MergeSignInResult) resultData.get(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (response!= null) {
                model.setMergeSignInResult(response);
            }
            helper.returnMergeSignIn(resultCode, resultData);
        } else {
            helper.returnMergeSignIn(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_MERGE_SIGN_IN)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_MERGE_SIGN_IN);
        }
    }

    /**
     * Treats the merge-account reply as a profile and saves its barcode ID, in the same way as the
     * profile update.
     */
    private void handlePostMergeAccount(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            UserStatus profile = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (profile != null) {
                model.setMyProfile(profile);
                sharedPrefsUtil.addStringToSharedPrefs(SharedPrefsUtil.BARCODE_NUMBER_KEY, profile.barcodeId);
            }
            helper.returnMergeAccount(resultCode, resultData);
        } else {
            helper.returnMergeAccount(resultCode, resultData);
        }
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_MERGE_ACCOUNT)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_MERGE_ACCOUNT);
        }
    }

    /**
     * Calls the helper once after the optional profile update, whatever the code, instead of once
     * in each branch.
     */
    private void handlePostRemoveAccount(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            UserStatus profile = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (profile != null) {
                model.setMyProfile(profile);
                sharedPrefsUtil.addStringToSharedPrefs(SharedPrefsUtil.BARCODE_NUMBER_KEY, profile.barcodeId);
            }
        }
        helper.returnRemoveAccount(resultCode, resultData);
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_REMOVE_ACCOUNT)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_REMOVE_ACCOUNT);
        }
    }

    /**
     * Stores the new account's "TGT" token and user ID in Credentials and preferences, and marks
     * the user as a first-time login. The helper is called once, whatever the result code.
     */
    private void handlePostCreateTargetAccount(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            Credentials creds = Credentials.getInstance();
            SignUpTargetResponse response = (SignUpTargetResponse) resultData.get(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (response!= null && creds!= null) {
                creds.setTgtAccessToken(response.accessToken);
                creds.setTgtId(response.userID);
                Credentials.LOGIN_TYPE = "TGT";

                SharedPrefsUtil prefsUtil = new SharedPrefsUtil(context);
                prefsUtil.addStringToSharedPrefs(SharedPrefsUtil.TGT_AUTH_TOKEN, response.accessToken);
                prefsUtil.addStringToSharedPrefs(SharedPrefsUtil.TGT_USER_ID, response.userID);
                prefsUtil.addStringToSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY, "TGT");
                model.setIsFirstTimeLoggedIn(true);
                sharedPrefsUtil.addBooleanToSharedPrefs(SharedPrefsUtil.IS_FIRST_TIME_LOGIN_KEY, true);
            }
        }
        helper.returnCreateTargetAccount(resultCode, resultData);
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_CREATE_TARGET_ACCOUNT)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_CREATE_TARGET_ACCOUNT);
        }
    }

    /**
     * Stores recommendations only when present, and reports a null payload with the original 200.
     */
    private void handleGetRecommendedOffers(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            RecommendedOffersResponse result = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if(result != null) {
                model.setRecommendedOffers(result);
                helper.returnRecommendedOffers(resultCode, resultData);
            } else {
                // no offers
                helper.returnRecommendedOffers(resultCode, resultData);
            }
        } else {
            helper.returnRecommendedOffers(resultCode, resultData);
        }
    }

    /**
     * Updates the merge suggestion only when both its text and its title are non-empty. Example: a
     * title with empty text leaves both stored values unchanged.
     */
    private void handlePostInitEvents(int resultCode, Bundle resultData) {
        if (resultCode == 200) {
            InitEventsResponse result = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (result!= null) {

                if (!CommonUIUtils.isNullOrEmpty(result.mergeSuggestText) && !CommonUIUtils.isNullOrEmpty(result.mergeSuggestTitle)) {
                    model.setMergeSuggestText(result.mergeSuggestText);
                    model.setMergeSuggestTitle(result.mergeSuggestTitle);
                }
                // Replaces the stored TGT token only when the reply says it was updated and gives
                // a non-empty token. It also switches LOGIN_TYPE to "TGT", but leaves the saved
                // login-type preference as it was.
                if (result.isTokenUpdated && !CommonUIUtils.isNullOrEmpty(result.refreshedToken)) {
                    Credentials creds = Credentials.getInstance();
                    creds.setTgtAccessToken(result.refreshedToken);
                    Credentials.LOGIN_TYPE = "TGT";

                    SharedPrefsUtil prefsUtil = new SharedPrefsUtil(context);
                    prefsUtil.addStringToSharedPrefs(SharedPrefsUtil.TGT_AUTH_TOKEN, result.refreshedToken);
                }

                helper.returnInitEvents(resultCode, resultData);
            } else {
                helper.returnInitEvents(resultCode, resultData);
            }
        } else {
            helper.returnInitEvents(resultCode, resultData);
        }
    }

    /**
     * Passes the reset-password result straight to the helper.
     */
    private void handleResetPassword(int resultCode, Bundle resultData) {
        helper.returnResetPassword(resultCode, resultData);
    }


    /**
     * Passes the redirect-check result straight to the helper.
     */
    private void handleCheckForRedirect(int resultCode, Bundle resultData) {
        helper.returnCheckForRedirect(resultCode, resultData);
    }

    /**
     * Takes the low 64 bits of a random UUID. The UUID variant sets the top bits of that half, so
     * the ID is always negative and holds 62 random bits.
     */
    private long generateRequestId() {
        long requestId = UUID.randomUUID().getLeastSignificantBits();
        return requestId;
    }

    /**
     * Binds the singleton only once; later calls leave the existing reference in place.
     */
    private void initModel() {
        if (model == null) {
            model = Model.getInstance();
        }
    }

    /**
     * Changes each offer in place and returns the same list. A null listType or pageName leaves
     * that field unchanged, and offers must not be null.
     */
    private List<Offer> setListTypeAndPageNameOnOffers(String listType, String pageName, List<Offer> offers) {
        for (Offer offer : offers) {
            if (listType != null) {
                offer.offerListType = listType;
            }
            if (pageName != null) {
                offer.pageName = pageName;
            }
        }
        return offers;
    }

    /**
     * Adds a "YOU" entry with the user's own saving and sorts from highest to lowest saving.
     * Example: A 10.0, B 25.5 and YOU 15.0 come out as B, YOU, A. model.getMyProfile() must
     * already hold a profile.
     */
    private List<Friend> groupFriendsForDisplay(List<Friend> friends) {
        ArrayList<Friend> groups = new ArrayList<Friend>();

        groups.addAll(friends);
        groups.add(new Friend("YOU", model.getMyProfile().userSaving));
        Collections.sort(groups, Collections.reverseOrder(new SavingsComparator()));
        return groups;
    }


    /**
     * Savings reach the comparator as boxed Double. Double.equals treats NaN as equal to NaN, so
     * the Double.NaN entry is what matches a missing saving.
     */
    private static final List<?> special = Arrays.asList(Double.NaN, Float.NaN, null);

    // Orders friends by savings; NaN or missing savings compare as lowest
    private static class SavingsComparator implements Comparator<Friend> {
        /**
         * Checks the first value's NaN before the second's. Otherwise it compares exact BigDecimal
         * values. Example: 12.5 against 3.0 returns 1, and reverseOrder then puts 12.5 first.
         */
        @Override
        public int compare(Friend f1, Friend f2) {
            double friend1 = f1.getFriendSavings();
            double friend2 = f2.getFriendSavings();
            if (special.contains(friend1)) return -1;
            if (special.contains(friend2)) return 1;

            BigDecimal first = asBigDecimal(friend1);
            BigDecimal second = asBigDecimal(friend2);
            return first.compareTo(second);
        }
    }

    /**
     * Converts by runtime type; here the argument is always a boxed Double. new BigDecimal(double)
     * keeps the exact binary value, so 0.1 becomes
     * 0.1000000000000000055511151231257827021181583404541015625, which still orders correctly. Any
     * other Number subtype gives null.
     */
    private static BigDecimal asBigDecimal(Number n) {
        return (n instanceof Byte) ? new BigDecimal(((Byte) n).byteValue())
                : (n instanceof Integer) ? new BigDecimal(((Integer) n).intValue())
                : (n instanceof Short) ? new BigDecimal(((Short) n).shortValue())
                : (n instanceof Long) ? new BigDecimal(((Long) n).longValue())
                : (n instanceof Float) ? new BigDecimal(((Float) n).floatValue())
                : (n instanceof Double) ? new BigDecimal(((Double) n).doubleValue())
                : (n instanceof BigInteger) ? new BigDecimal((BigInteger) n)
                : (n instanceof BigDecimal) ? (BigDecimal) n
                : null;
    }

    /**
     * Receives every reply for this controller. It is an inner class, so its handlers reach model,
     * helper and pendingRequests of the enclosing instance.
     */
    private class CartwheelResultsReceiver extends ResultReceiver {

        public CartwheelResultsReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The service must put METHOD_TYPE_KEY in every result; a missing type makes
            // type.equals throw NullPointerException before any handler runs.
            String type = resultData.getString(CartwheelAPIIntentService.METHOD_TYPE_KEY);
            ArrayList<String> headers = resultData.getStringArrayList(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY);
            Model model = Model.getInstance();
            // Saves the reply's headers only on a 200 that carries them. Any other reply clears
            // the stored headers, so the next request is sent without them.
            if(headers!=null && resultCode ==200){
                model.setHeaders(headers);
            } else {
                model.clearHeaders();
            }

            // Matches the method type against each known constant in turn. An unknown type falls
            // through, so its helper is never called.
            if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_ROOT)) {
                handleRootServicesResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_ALTERNATIVE_LOGIN)) {
                handleLoginResponse(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_FB_LOGIN)) {
                handleLoginFBResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_SIGN_OUT)) {
                handleSignOutResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_OFFER_BY_BARCODE)) {
                handleGetOfferByBarcodeResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_OFFERS)) {
                handleGetMyOffersResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_OFFER_DETAILS)) {
                handleGetOfferDetailsResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_PROFILE)) {
                handleMyProfileResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_UPDATE_PROFILE)) {
                handleUpdateProfileResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_FEATURED_LIST)) {
                handleGetCollectionResponse(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_COLLECTION_LIST)) {
                handleGetCollectionListResponse(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_SEARCH)) {
                handleGetSearchResponse(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_SEARCH_SUGGEST)) {
                handleGetSearchSuggestResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_FRIEND_DETAILS)) {
                handleGetFriendDetailsResponse(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_FRIENDS)) {
                handleGetMyFriendsResponse(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_CHECK_FOR_REDIRECT)) {
                handleCheckForRedirect(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_EXPIRED_OFFERS)) {
                handleMyExpiredOffersResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_MILESTONES)) {
                handleMyMilestonesResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_MILESTONE_ACCOMPLISHMENTS)) {
                handleMyMilestoneAccomplishmentsResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_NOTIFICATIONS)) {
                handleGetMyNotificationsResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_UNREAD_NOTIFICATIONS)) {
                handleGetMyUnreadNotificationsResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_MARK_READ_NOTIFICATIONS)) {
                handleMarkReadNotfications(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_MY_NEWS_ITEMS)) {
                handleGetMyNewsItemsResponse(resultCode, resultData);

            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_CATEGORY_LIST)) {
                handleGetCategoryListResponse(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_CATEGORY_OFFERS)) {
                handleGetCategoryOffersResponse(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_MERGE_SIGN_IN)) {
                handlePostMergeSignIn(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_MERGE_ACCOUNT)) {
                handlePostMergeAccount(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_CREATE_TARGET_ACCOUNT)) {
                handlePostCreateTargetAccount(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_GOOGLE_LOGIN)) {
                handleGoogleLoginResponse(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_REMOVE_ACCOUNT)) {
                handlePostRemoveAccount(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_GET_RECOMMENDED_OFFERS)) {
                handleGetRecommendedOffers(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_INIT_EVENTS)) {
                handlePostInitEvents(resultCode, resultData);
            } else if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_RESET_PASSWORD)) {
                handleResetPassword(resultCode,resultData);
            }

        }
    }
}
