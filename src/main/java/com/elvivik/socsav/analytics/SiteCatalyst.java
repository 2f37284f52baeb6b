/*
 * Builds and sends analytics hits through the ADMS_Measurement library, using one lazily created
 * shared instance. Each public track method first loads the common variables (platform, app
 * section, login status and barcode id), then adds its page, link or search props, evars, events
 * and products. It ends by calling doTrack for a page view or doLinkTrack for a link hit; both
 * send only while the app is connected and then clear the variables, so the next hit starts empty.
 * State kept between hits is the pending deep-link parameters, used by the next view of
 * deeplinkPageName, and the model's viewed-offer ids, sent as list variable 1 with the next page
 * view that flushes them.
 */
package com.elvivik.socsav.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.facebook.SessionUtils;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.SharedPrefsUtil;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.util.DeepLinkParserUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton class which handles all of the omniture tracking for Cartwheel
 *
 */
public class SiteCatalyst {

    /**
     * Same value as the event4 included in every page-view hit built here, exposed for callers
     * outside this class.
     */
    public static final String EVENT_UNAUTH = "event4";

    /**
     * Tag for the debug and warning log lines written by this class.
     */
    private static String LOG_TAG = "SITE_CAT_LOG";

    /**
     * Shared instance, created on the first getInstance call and dropped by reset.
     */
    private static SiteCatalyst instance = null;

    /**
     * Selects the secure tracking server; in the constructor a custom developer server overrides
     * this and turns SSL off.
     */
    private static final boolean SSL_ENABLED = true;

    /**
     * Number of categories appended so far by getCategoryString; it is set back to zero at the
     * start of each call.
     */
    private static int count;

    private Credentials creds = null;
    /**
     * Source of the first-login flag and of the viewed-offer ids that page views flush.
     */
    private Model model = null;

    /**
     * Page whose next view receives the deep-link variables; once they are applied it returns to
     * the home page.
     */
    private String deeplinkPageName = PageNames.HOME_PAGE;
    /**
     * Holds the joined viewed-offer ids only while setOfferList sends them, then is set back to
     * null.
     */
    private String finalOfferString;
    /**
     * Resolved once, when the class loads, from SSL_ENABLED.
     */
    private static final String TRACKING_SERVER  = (SSL_ENABLED ? Constants.SERVER_SSL_ENABLED : Constants.SERVER_SSL_DISABLED);

    /**
     * Report suite id given to configureMeasurement.
     */
    private static final String TRACKING_RSID = Constants.ENV_PROD;

    /**
     * Library object that every variable is written to and every hit is sent from; its variables
     * persist until clearVars.
     */
    private final ADMS_Measurement measurement;
    private Context appContext;

    /**
     * Reads the stored barcode number reported for logged-in users.
     */
    private SharedPrefsUtil sharedPrefsUtil;
    /**
     * Only stored and returned here; no track method reads it.
     */
    private String currentPageName;

    // parameters of the deep link that opened the app, applied on the next view of deeplinkPageName
    private HashMap<String, String> deeplinkParams;

    /**
     * Lazily builds the instance from the application context. It is synchronized so concurrent
     * first calls create only one instance; the developer server settings are read only at this
     * point.
     */
    public static synchronized SiteCatalyst getInstance() {
        if (instance == null) {
            instance = new SiteCatalyst(SocialSavingsApplication.getContext());
        }
        return instance;
    }

    /**
     * This synchronized method will reset the singleton instance. Subsequent calls to
     * getInstance() will generate a new SiteCatalyst object.
     */
    public static synchronized void reset() {
        // The measurement configuration is built in the constructor, so changed developer server
        // settings take effect only after a reset and a new getInstance.
        SiteCatalyst.instance = null;
    }

    /**
     * Configures the shared measurement object: UTF-8 charset, SSL, report suite and server,
     * offline tracking on and debug logging off.
     */
    private SiteCatalyst(Context context) {
        this.creds = Credentials.getInstance();
        this.model = Model.getInstance();
        this.appContext = context;
        this.sharedPrefsUtil = new SharedPrefsUtil(context);
        this.measurement = ADMS_Measurement.sharedInstance(context);

        // The developer settings can send tracking to a custom (Bloodhound) proxy, without SSL.
        SharedPreferences devPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A custom server is used only when the developer toggle is on and the stored address is
        // not blank; trimToNull turns an empty or whitespace-only value into null, which falls
        // back to the standard server.
        String customServer = devPrefs.getBoolean(context.getString(R.string.developer_settings_key_use_custom_omniture_server), false)
                ? StringUtils.trimToNull(devPrefs.getString(context.getString(R.string.developer_settings_key_custom_omniture_server), null)) : null;

        this.measurement.setCharSet(Constants.CHARSET_UTF_8);
        // A custom server always goes without SSL; otherwise SSL follows SSL_ENABLED.
        this.measurement.setSSL(customServer == null && SSL_ENABLED);
        this.measurement.configureMeasurement(TRACKING_RSID, customServer != null ? customServer : TRACKING_SERVER);
        this.measurement.setOfflineTrackingEnabled(true);
        this.measurement.setDebugLogging(false);
    }

    /**
     * Adds the platform prefix, so "home page" becomes the app state "android:home page".
     */
    public void setPageName(String pageName) {
        this.measurement.setAppState(Constants.PLATFORM + ":" + pageName);
    }

    /**
     * The channel uses the same "android:" prefix as the page name.
     */
    public void setChannel(String pageName) {
        this.measurement.setChannel(Constants.PLATFORM + ":" + pageName);
    }

    /**
     * Fills the standard props for a plain page: the flat and ad-creative props carry the bare
     * page, and the browse and geo hierarchy props carry it with the platform prefix.
     */
    private void setPageProps(String page) {
        measurement.setProp(Props.PLATFORM, Constants.PLATFORM);
        measurement.setProp(Props.BROWSE_FULL, Constants.PLATFORM + ":" + page);
        measurement.setProp(Props.GEO_FULL, Constants.PLATFORM + ":" + page);
        measurement.setProp(Props.AD_CREATIVE, page);
        measurement.setProp(Props.BROWSE_FLAT, page);
    }

    /**
     * Category form of setPageProps that also sets the page name and the browse evars. With page
     * "browse" and category {"toys","lego"}, the browse prop is "android:browse:toys", the geo
     * prop and page name are "android:browse:toys:lego", and the one-level evar is "browse:toys".
     * An empty array falls back to the bare page everywhere, and the search-term evar is always
     * "non-search" here.
     */
    private void setCategoryVars(String page, String[] category, String offerFindingMethod) {
        measurement.setProp(Props.PLATFORM, Constants.PLATFORM);
        if (category.length > 0) {
            // category is non-null because every caller checks it, and its length is above zero
            // here, so category[0] exists.
            String fullResult = getCategoryString(category);
            String oneLevelDeep = category[0];
            measurement.setProp(Props.BROWSE_FULL, Constants.PLATFORM + ":" + page + ":" + oneLevelDeep);
            measurement.setProp(Props.GEO_FULL, Constants.PLATFORM + ":" + page + ":" + fullResult);
            measurement.setProp(Props.AD_CREATIVE, page + ":" + fullResult);
            measurement.setEvar(Evars.CATEGORY_ONE_LEVEL_DEEP, page + ":" + oneLevelDeep);
            setPageName(page + ":" + fullResult);
        } else {
            measurement.setProp(Props.BROWSE_FULL, Constants.PLATFORM + ":" + page);
            measurement.setProp(Props.GEO_FULL, Constants.PLATFORM + ":" + page);
            measurement.setProp(Props.AD_CREATIVE, page);
            measurement.setEvar(Evars.CATEGORY_ONE_LEVEL_DEEP, page);
            setPageName(page);
        }
        measurement.setProp(Props.BROWSE_FLAT, page);
        measurement.setEvar(Evars.BROWSE_FULL, page);
        measurement.setEvar(Evars.SEARCH_TERM, Constants.NON_SEARCH);
        measurement.setEvar(Evars.SURF_PATH, page);
        measurement.setEvar(Evars.OFFER_FINDING_METHOD, offerFindingMethod);
    }

    /**
     * Link props record the page both as the flat browse value and as the first finding-method
     * level, with the link name as the second level.
     */
    private void setLinkProps(String page, String linkName) {
        measurement.setProp(Props.PLATFORM, Constants.PLATFORM);
        measurement.setProp(Props.BROWSE_FLAT, page);
        measurement.setProp(Props.OFFER_FINDING_METHOD, page);
        measurement.setProp(Props.OFFER_FINDING_METHOD_L2, linkName);
    }

    /**
     * Evars that match setLinkProps for link hits.
     */
    private void setLinkEvars(String page, String linkName) {
        measurement.setEvar(Evars.SURF_PATH, page);
        measurement.setEvar(Evars.LINK_NAME, linkName);
        measurement.setEvar(Evars.BROWSE_FULL_L2, page);
    }

    /**
     * events is the comma-and-space joined list built by getEventsString.
     */
    private void setEvents(String events) {
        measurement.setEvents(events);
    }

    /**
     * Logged-in users get their stored barcode id; guests always get the fixed no-barcode value in
     * both the prop and the evar.
     */
    private void setLogInStatus() {
        if (SessionUtils.isActiveSessionLoggedIn()) {
            measurement.setEvar(Evars.LOGIN_STATUS, Constants.LOGGED_IN);

            measurement.setProp(Props.LOGIN_STATUS, Constants.LOGGED_IN);
            setBarcodeId();
        } else {
            measurement.setEvar(Evars.LOGIN_STATUS, Constants.GUEST_NOT_LOGGED_IN);
            measurement.setProp(Props.LOGIN_STATUS, Constants.GUEST_NOT_LOGGED_IN);
            measurement.setProp(Props.BARCODE_ID, Constants.NO_BARCODE_ID);
            measurement.setEvar(Evars.BARCODE_ID, Constants.NO_BARCODE_ID);
        }
    }

    /**
     * A missing or empty stored barcode number is reported as the no-barcode value, so the prop
     * and evar are never left blank.
     */
    private void setBarcodeId() {

        String barcodeNumber = sharedPrefsUtil.getStringFromSharedPrefs(SharedPrefsUtil.BARCODE_NUMBER_KEY);
        if (barcodeNumber == null || barcodeNumber.isEmpty()) {

            //this is the value if there is no cartwheel account
            measurement.setProp(Props.BARCODE_ID, Constants.NO_BARCODE_ID);
            measurement.setEvar(Evars.BARCODE_ID, Constants.NO_BARCODE_ID);
        } else {
            measurement.setProp(Props.BARCODE_ID, barcodeNumber);
            measurement.setEvar(Evars.BARCODE_ID, barcodeNumber);
        }
    }

    /**
     * Variables common to every hit; each track method calls this first, after the previous hit's
     * clearVars.
     */
    private void setDefaults() {
        measurement.setProp(Props.PLATFORM, Constants.PLATFORM);
        measurement.setProp(Props.PAGE_ENV, Constants.PLATFORM);
        measurement.setEvar(Evars.PLATFORM, Constants.PLATFORM);
        measurement.setAppSection(Constants.SERVER);

        setLogInStatus();
    }

    /**
     * Always includes event4. The first page view after a first login also adds one event for the
     * login type, for example "event4, event8" when isTgtLogin is true, with event9 and event7 for
     * the other two branches. The model flag is cleared right away, so the login event is sent
     * only once.
     */
    private void setInitialEvents(String page) {
        Credentials creds = Credentials.getInstance();
        if (this.model.isFirstTimeLoggedIn()) {
            if (creds.isTgtLogin()) {
                setEvents(getEventsString(Events.EVENT_4, Events.EVENT_8));
            } else if (creds.isGoogleLogin()) {
                setEvents(getEventsString(Events.EVENT_4, Events.EVENT_9));
            } else {
                setEvents(getEventsString(Events.EVENT_4, Events.EVENT_7));
            }
            this.model.setIsFirstTimeLoggedIn(false);
        } else {
            setEvents(getEventsString(Events.EVENT_4));
        }
    }

    /**
     * Applies the pending deep-link parameters only when this view is of deeplinkPageName. Callers
     * check that deeplinkParams is non-null first, because it is read here without a null check.
     * Each key that is present fills its own evar.
     */
    private void setDeeplinkVars(String pagename){

        if(pagename.equals(deeplinkPageName) )
        {
            // With a reference parameter, it becomes the campaign and the campaign prop is
            // "<reference>.<page>", for example "spring.home page"; without one the prop is just
            // the page.
            if (deeplinkParams.containsKey(DeepLinkParserUtil.DLP_Reference)) {
                measurement.setCampaign(deeplinkParams.get(DeepLinkParserUtil.DLP_Reference));
                measurement.setProp(Props.EXTERNAL_CAMPAIGN, deeplinkParams.get(DeepLinkParserUtil.DLP_Reference) + "." + pagename);
            } else {
                measurement.setProp(Props.EXTERNAL_CAMPAIGN, pagename);
            }
            if(deeplinkParams.containsKey(DeepLinkParserUtil.DLP_Campaign))
                measurement.setEvar(Evars.EXTERNAL_CAMPAIGN,deeplinkParams.get(DeepLinkParserUtil.DLP_Campaign));

            if(deeplinkParams.containsKey(DeepLinkParserUtil.DLP_AFFILIATE_ID))
                measurement.setEvar(Evars.AFFILIATE_ID,  deeplinkParams.get(DeepLinkParserUtil.DLP_AFFILIATE_ID));

            if(deeplinkParams.containsKey(DeepLinkParserUtil.DLP_AFFILIATE_ID))
                measurement.setEvar(Evars.AFFILIATE_ID,  deeplinkParams.get(DeepLinkParserUtil.DLP_AFFILIATE_ID));

            if(deeplinkParams.containsKey(DeepLinkParserUtil.DLP_AD_GROUP))
                measurement.setEvar(Evars.AD_GROUP, deeplinkParams.get(DeepLinkParserUtil.DLP_AD_GROUP));

            // Each of these share-action keys, when present, also overwrites the finding-method
            // evar with the same fixed link value, replacing whatever the caller set.
            if(deeplinkParams.containsKey(DeepLinkParserUtil.DLP_FB_ACTION_ID)){
                measurement.setEvar(Evars.FB_ACTION_ID, deeplinkParams.get(DeepLinkParserUtil.DLP_FB_ACTION_ID) );
                measurement.setEvar(Evars.OFFER_FINDING_METHOD, "facebook link");
            }
            if(deeplinkParams.containsKey(DeepLinkParserUtil.DLP_FB_ACTION_TYPE)){
                measurement.setEvar(Evars.FB_ACTION_TYPE, deeplinkParams.get(DeepLinkParserUtil.DLP_FB_ACTION_TYPE) );
                measurement.setEvar(Evars.OFFER_FINDING_METHOD, "facebook link");
            }
            if(deeplinkParams.containsKey(DeepLinkParserUtil.DLP_FB_REF)){
                measurement.setEvar(Evars.FB_REF, deeplinkParams.get(DeepLinkParserUtil.DLP_FB_REF) );
                measurement.setEvar(Evars.OFFER_FINDING_METHOD, "facebook link");
            }
            if(deeplinkParams.containsKey(DeepLinkParserUtil.DLP_FB_SOURCE)){
                measurement.setEvar(Evars.FB_SOURCE, deeplinkParams.get(DeepLinkParserUtil.DLP_FB_SOURCE) );
                measurement.setEvar(Evars.OFFER_FINDING_METHOD, "facebook link");
            }

            if(deeplinkParams.containsKey(DeepLinkParserUtil.DLP_ACTION_OBJECT_MAP)){
                measurement.setEvar(Evars.ACTION_OBJECT_MAP, deeplinkParams.get(DeepLinkParserUtil.DLP_ACTION_OBJECT_MAP) );
                measurement.setEvar(Evars.OFFER_FINDING_METHOD, "facebook link");
            }
            if(deeplinkParams.containsKey(DeepLinkParserUtil.DLP_ACTION_TYPE_MAP)){
                measurement.setEvar(Evars.ACTION_TYPE_MAP, deeplinkParams.get(DeepLinkParserUtil.DLP_ACTION_TYPE_MAP) );
                measurement.setEvar(Evars.OFFER_FINDING_METHOD, "facebook link");
            }
            if(deeplinkParams.containsKey(DeepLinkParserUtil.DLP_ACTION_REF_MAP)){
                measurement.setEvar(Evars.ACTION_REF_MAP, deeplinkParams.get(DeepLinkParserUtil.DLP_ACTION_REF_MAP) );
                measurement.setEvar(Evars.OFFER_FINDING_METHOD, "facebook link");
            }

            // Clearing both makes a deep link count once: later views skip this method because
            // deeplinkParams is null.
            deeplinkParams=null;
            deeplinkPageName=PageNames.HOME_PAGE;
        }

    }

    /**
     * Logging hook for link tracking; currently does nothing.
     */
    private void logSitecat(String linkType, String linkname) {
    }
    /**
     * Hook called by doTrack before each page-view hit; its body is empty.
     */
    private void logSitecat() {
    }

    /**
     * Joins event names with ", ", so ("event4", "event1") gives "event4, event1".
     */
    private static String getEventsString(String... events) {
        return StringUtils.join(events, ", ");
    }

    /**
     * Joins category levels with ":", so {"toys","lego","sets"} gives "toys:lego:sets". An empty
     * array gives "" and a null array gives null. The colon is left out only after the element
     * whose running count equals the array length.
     */
    private static String getCategoryString(String... categories) {
        StringBuilder categoryBuilder = new StringBuilder();
        count = 0;

        if (categories != null) {

            for (String category : categories) {
                categoryBuilder.append(category);
                count++;

                if ((count >= 1) && ((count == categories.length))) {
                    //add last category, don't put : at end of string
                } else {
                    categoryBuilder.append(":");
                }
            }
            // Debug log of the joined hierarchy.
            UberLog.d(LOG_TAG, "This is Full Hier: " + categoryBuilder.toString());
            return categoryBuilder.toString();
        }
        return null;
    }

    /**
     * Joins the model's viewed-offer ids with "|", so [12, 7, 30] gives "12|7|30". A null list
     * gives null, which setOfferList treats as nothing to send; an empty list gives "".
     */
    private String getFinalOfferString() {

        StringBuilder stringBuilder = null;
        List<Integer> offerList = this.model.getOffersViewedList();
        String offerString = null;
        String delimiter = "";

        if (offerList != null) {
            stringBuilder = new StringBuilder();

            for (Integer i : offerList) {
                // The delimiter starts empty so that no "|" comes before the first id.
                stringBuilder.append(delimiter).append(Integer.toString(i));
                //change the delimiter for subsequent uses
                delimiter = "|";
            }
            offerString = stringBuilder.toString();
        }
        return offerString;
    }

    /**
     * Builds the products string for several offers: each id gets a leading ";" and entries are
     * separated by ",", so ids 5 and 9 give ";5,;9". A null or empty list gives null, so the
     * caller leaves products unset.
     */
    private static String getProductsString(List<Offer> offersList) {
        StringBuilder stringBuilder;
        int offerCount = 0;

        if (offersList != null && !offersList.isEmpty()) {
            stringBuilder = new StringBuilder();
            for (Offer offer : offersList) {
                stringBuilder.append(";" + Integer.toString(offer.id));
                offerCount += 1;
                // offerCount equals the list size only at the last offer, which gets no trailing
                // comma.
                if (offerCount != offersList.size()) {
                    stringBuilder.append(",");
                }
            }
            return stringBuilder.toString();
        }
        return null;
    }

    /**
     * Sends the viewed-offer ids as list variable 1 on the current hit and removes them from the
     * model, so each id is reported with one page view. An empty list still yields "", which is
     * sent, and the model is still cleared.
     */
    private void setOfferList() {
        this.finalOfferString = this.getFinalOfferString();
        if (this.finalOfferString != null) {
            String offerListStringToLog = new String(this.finalOfferString);
            measurement.setListVar(1, offerListStringToLog);
            this.model.removeOffersViewed();
            finalOfferString = null;
        }
    }

    public String getCurrentPageName() {
        return currentPageName;
    }

    public void setCurrentPageName(String currentPageName) {
        this.currentPageName = currentPageName;
    }

    public String getDeeplinkPageName() {
        return deeplinkPageName;
    }

    public void setDeeplinkPageName(String deeplinkPageName) {
        this.deeplinkPageName = deeplinkPageName;
    }

    /**
     * Basic page view. setDefaults runs before the page values, and setDeeplinkVars runs after
     * them so that deep-link evars such as the finding method override the page's own.
     * setOfferList comes last before doTrack so the ids go out on this hit. A null page sends
     * nothing.
     */
    public void trackPageView(String page) {
        if (page != null) {
            //set variables and properties
            setDefaults();
            setPageName(page);
            setChannel(page);
            setPageProps(page);
            measurement.setEvar(Evars.SURF_PATH, page);
            setInitialEvents(page);
            if(deeplinkParams!=null) setDeeplinkVars(page);
            setOfferList();


            doTrack();
        }
    }


    /**
     * Same as the one-argument page view plus the caller's finding-method evar; if either argument
     * is null nothing is sent.
     */
    public void trackPageView(String page, String offerFindingMethod) {
        if (page != null && offerFindingMethod != null) {
            //set variables and properties
            setDefaults();
            setPageName(page);
            setChannel(page);
            setPageProps(page);
            measurement.setEvar(Evars.SURF_PATH, page);
            // Set before setDeeplinkVars, which can replace it on a deep-link view.
            measurement.setEvar(Evars.OFFER_FINDING_METHOD, offerFindingMethod);
            setInitialEvents(page);
            if(deeplinkParams!=null) setDeeplinkVars(page);
            setOfferList();

            doTrack();
        }
    }

    /**
     * List page view: the page name becomes "page:listType", for example "android:list
     * detail:summer", while the channel, the hierarchy props and the surf path keep the bare page.
     * The list id goes into the savings-id evar, and any null argument skips the hit.
     */
    public void trackPageView(String page, String offerFindingMethod, String specialSavingsId, String listType) {
        if (page != null && specialSavingsId != null && offerFindingMethod != null && listType != null) {
            //set variables and properties
            setDefaults();
            setPageName(page + ":" + listType);
            setChannel(page);
            setPageProps(page);
            // setPageProps writes the bare page to the ad-creative prop, so the list form must be
            // written after it.
            measurement.setProp(Props.AD_CREATIVE, page + ":" + listType);
            measurement.setEvar(Evars.SURF_PATH, page);
            measurement.setEvar(Evars.OFFER_FINDING_METHOD, offerFindingMethod);
            measurement.setEvar(Evars.SP_SAVINGS_ID, specialSavingsId);
            setInitialEvents(page);
            if(deeplinkParams!=null) setDeeplinkVars(page);
            setOfferList();

            doTrack();
        }
    }

    /**
     * Category page view: setCategoryVars supplies the page name, so there is no separate
     * setPageName call. An empty category array tracks the bare page, and a null one skips the
     * hit.
     */
    public void trackPageView(String page, String[] category, String offerFindingMethod) {
        if (page != null && category != null && offerFindingMethod != null) {

            setDefaults();
            setChannel(page);
            setCategoryVars(page, category, offerFindingMethod);
            setInitialEvents(page);
            if(deeplinkParams!=null) setDeeplinkVars(page);
            setOfferList();
            doTrack();
        }
    }

    /**
     * Offer detail view with the single product ";<offerId>" and the product-view, event3 and
     * event4 events. These are set directly rather than through setInitialEvents, so no
     * first-login event is added here.
     */
    public void trackOfferDetail(String page, String offerId) {
        if (page != null && offerId != null) {
            //set variables and properties
            setDefaults();
            setPageName(page);
            setChannel(page);
            setPageProps(page);
            measurement.setEvar(Evars.SURF_PATH, page);
            setEvents(getEventsString(Events.PROD_VIEW, Events.EVENT_3, Events.EVENT_4));
            measurement.setProducts(";" + offerId);
            if(deeplinkParams!=null) setDeeplinkVars(page);
            setOfferList();
            doTrack();
        }
    }

    /**
     * Barcode scan view in which the page doubles as the finding method; this method does no
     * deep-link or viewed-offer handling.
     */
    public void trackBarcodeItemScan(String page) {
        if (page != null) {
            //set variables and properties
            setDefaults();
            setPageName(page);
            setChannel(page);
            setPageProps(page);
            measurement.setEvar(Evars.SURF_PATH, page);
            measurement.setEvar(Evars.OFFER_FINDING_METHOD, page);
            setEvents(getEventsString(Events.EVENT_4, Events.EVENT_13));
            doTrack();
        }
    }

    /**
     * Search results view; the term is lowercased with Locale.US, so case variants are reported
     * alike.
     */
    public void trackSearchResults(String page, String searchTerm, int resultCount) {
        if (page != null && searchTerm != null) {
            String queryString = searchTerm.toLowerCase(Locale.US);

            //set variables and properties
            setDefaults();
            setPageName(page);
            setChannel(page);
            setPageProps(page);

            String resultsString = null;
            // A count above zero sends the count and event1. Zero sends "zero", prefixes the term
            // with "null:" and adds event2, so "Shoes" with no results is reported as
            // "null:shoes". A negative count logs a warning and returns before any hit is sent.
            if (resultCount > 0) {
                // results returned
                resultsString = String.valueOf(resultCount);
                setEvents(getEventsString(Events.EVENT_4, Events.EVENT_1));

            } else if (resultCount == 0) {
                //no results
                resultsString = Constants.ZERO; //"no results" text
                queryString = Constants.NULL_PREFIX + queryString;
                setEvents(getEventsString(Events.EVENT_4, Events.EVENT_1, Events.EVENT_2));
            } else {
                // we're trying to pass a negative number - shouldn't be possible
                UberLog.w(LOG_TAG, "trying to track a search with resultCount < 0");
                return;
            }

            // Products is a lone ";", and the flat prop and surf path use the fixed search page
            // name rather than the caller's page.
            measurement.setProducts(Constants.PRODUCTS_SEARCH);
            measurement.setProp(Props.SEARCH_KEYWORDS, queryString);
            measurement.setProp(Props.SEARCH_RESULTS, resultsString);
            measurement.setProp(Props.AD_CREATIVE, page);
            measurement.setProp(Props.BROWSE_FLAT, PageNames.SEARCH);
            measurement.setEvar(Evars.SEARCH_TERM, queryString);
            measurement.setEvar(Evars.SURF_PATH, PageNames.SEARCH);
            measurement.setEvar(Evars.CATEGORY_FULL, Constants.NON_BROWSE);
            measurement.setEvar(Evars.CATEGORY_ONE_LEVEL_DEEP, Constants.NON_BROWSE);
            measurement.setEvar(Evars.OFFER_FINDING_METHOD, OfferFindingMethods.INTERNAL_SEARCH);
            setOfferList();
            doTrack();
        }
    }

    /**
     * Generic action click, sent as a link hit with event66 through doLinkTrack with Links.LNK_O
     * as the link type.
     */
    public void trackActionClick(String page, String linkName) {
        if (page != null && linkName != null) {
            //set variables and properties
            setDefaults();
            setPageName(page);
            setChannel(page);
            setLinkProps(page, linkName);
            setLinkEvars(page, linkName);
            setEvents(getEventsString(Events.EVENT_66));
            setOfferList();
            doLinkTrack(Links.LNK_O, linkName);
        }
    }

    /**
     * Offer flip from a categorized list. setCategoryVars runs after setPageName, so its category
     * path replaces the page name. It also writes offerFindingMethod into the evar, which is then
     * blanked and refilled only for the pages matched below.
     */
    public void trackOfferFlip(String page, String linkName, Offer offer, String[] breadcrumbs, String offerFindingMethod) {
        if (page != null && linkName != null && offer != null && breadcrumbs != null) {

            setDefaults();
            setPageName(page);
            setChannel(page);
            setLinkProps(page, linkName);
            setLinkEvars(page, linkName);
            setEvents(getEventsString(Events.EVENT_5, Events.PROD_VIEW));
            setCategoryVars(page, breadcrumbs, offerFindingMethod);
            // Stays blank unless one of the page checks below sets it; these checks ignore case.
            measurement.setEvar(Evars.OFFER_FINDING_METHOD, "");
            // On the home and recommended pages the offer's list type is the finding method; on
            // the three activity-feed pages the page itself is.
            if (page.equalsIgnoreCase(PageNames.HOME_PAGE) || page.equalsIgnoreCase(PageNames.RECOMMENDED)) {
                measurement.setEvar(Evars.OFFER_FINDING_METHOD, offer.offerListType);
            }
            if (page.equalsIgnoreCase(PageNames.ACTIVITY_FEED_CW)
                    || page.equalsIgnoreCase(PageNames.ACTIVITY_FEED_USER)
                    || page.equalsIgnoreCase(PageNames.ACTIVITY_FEED_FRIEND)) {
                measurement.setEvar(Evars.OFFER_FINDING_METHOD, page);
            }

            // On the list-detail page the offer's list type is reported as the list id.
            if (page.equalsIgnoreCase(PageNames.LIST_DETAIL)) {
                measurement.setEvar(Evars.SP_SAVINGS_ID, offer.offerListType);
            }

            measurement.setProducts(";" + Integer.toString(offer.id));
            doLinkTrack(Links.LNK_O, linkName);
        }
    }

    /**
     * Flip without breadcrumbs: the finding-method evar is left unset unless one of the page
     * checks below fills it.
     */
    public void trackOfferFlip(String page, String linkName, Offer offer) {
        if (page != null && linkName != null && offer != null) {
            //set variables and properties
            setDefaults();
            setPageName(page);
            setChannel(page);
            setLinkProps(page, linkName);
            setLinkEvars(page, linkName);
            setEvents(getEventsString(Events.EVENT_5, Events.PROD_VIEW));
            if (page.equalsIgnoreCase(PageNames.HOME_PAGE) || page.equalsIgnoreCase(PageNames.RECOMMENDED)) {
                measurement.setEvar(Evars.OFFER_FINDING_METHOD, offer.offerListType);
            }
            if (page.equalsIgnoreCase(PageNames.ACTIVITY_FEED_CW)
                    || page.equalsIgnoreCase(PageNames.ACTIVITY_FEED_USER)
                    || page.equalsIgnoreCase(PageNames.ACTIVITY_FEED_FRIEND)) {
                measurement.setEvar(Evars.OFFER_FINDING_METHOD, page);
            }
            if (page.equalsIgnoreCase(PageNames.LIST_DETAIL)) {
                measurement.setEvar(Evars.SP_SAVINGS_ID, offer.offerListType);
            }
            measurement.setProducts(";" + Integer.toString(offer.id));
            doLinkTrack(Links.LNK_O, linkName);
        }
    }

    /**
     * Removal of several offers as one link hit with event23; products come from getProductsString
     * and stay unset for an empty list.
     */
    public void trackRemoveOffer(String page, String linkName, List<Offer> offersList) {
        if (page != null && linkName != null && offersList != null) {
            //set variables and properties
            setDefaults();
            setPageName(page);
            setChannel(page);
            setLinkProps(page, linkName);
            setLinkEvars(page, linkName);
            setEvents(getEventsString(Events.EVENT_23));
            String productString = getProductsString(offersList);
            if (productString != null) {
                measurement.setProducts(productString);
            }
            doLinkTrack(Links.LNK_O, linkName);
        }
    }

    /**
     * Single-offer removal; the list-id evar is set only when listType is neither null nor empty.
     */
    public void trackRemoveOffer(String page, String linkName, Offer offer, String listType) {
        if (page != null && linkName != null && offer != null) {
            //set variables and properties
            setDefaults();
            setPageName(page);
            setLinkProps(page, linkName);
            setLinkEvars(page, linkName);
            setEvents(getEventsString(Events.EVENT_23));

            if (listType != null && !listType.isEmpty()) {
                measurement.setEvar(Evars.SP_SAVINGS_ID, listType);
            }

            measurement.setProducts(";" + Integer.toString(offer.id));

            doLinkTrack(Links.LNK_O, linkName);
        }
    }


    /**
     * Same as the single-offer removal, with event22 in place of event23.
     */
    public void trackAddOffer(String page, String linkName, Offer offer, String listType) {
        if (page != null && linkName != null && offer != null) {
            //set variables and properties
            setDefaults();
            setPageName(page);
            setLinkProps(page, linkName);
            setLinkEvars(page, linkName);
            setEvents(getEventsString(Events.EVENT_22));

            if (listType != null && !listType.isEmpty()) {
                measurement.setEvar(Evars.SP_SAVINGS_ID, listType);
            }

            measurement.setProducts(";" + Integer.toString(offer.id));

            doLinkTrack(Links.LNK_O, linkName);
        }
    }

    /**
     * List share, sent with the social-sharing event15; the list id goes into the savings-id evar.
     */
    public void trackShareCollection(String page, String linkName, String listId) {
        if (page != null && linkName != null && listId != null) {
            //set variables and properties
            setDefaults();
            setPageName(page);
            setChannel(page);
            setLinkProps(page, linkName);
            setLinkEvars(page, linkName);
            setEvents(getEventsString(Events.EVENT_15));
            measurement.setEvar(Evars.SP_SAVINGS_ID, listId);
            doLinkTrack(Links.LNK_O, linkName);
        }
    }


    /**
     * Offer share with event15 and the single product ";<offerId>".
     */
    public void trackShareOffer(String page, String linkName, String offerId) {
        if (page != null && linkName != null && offerId != null) {
            //set variables and properties
            setDefaults();
            setPageName(page);
            setChannel(page);
            setLinkProps(page, linkName);
            setLinkEvars(page, linkName);
            setEvents(getEventsString(Events.EVENT_15));
            measurement.setProducts(";" + offerId);
            doLinkTrack(Links.LNK_O, linkName);
        }
    }

    /**
     * Share with no offer or list id; only the common, link and event15 variables are sent.
     */
    public void trackShareCartwheel(String page, String linkName) {
        if (page != null && linkName != null) {
            //set variables and properties
            setDefaults();
            setPageName(page);
            setChannel(page);
            setLinkProps(page, linkName);
            setLinkEvars(page, linkName);
            setEvents(getEventsString(Events.EVENT_15));
            doLinkTrack(Links.LNK_O, linkName);
        }
    }

    /**
     * The link name is "main menu - " plus the item, for example "main menu - settings", while the
     * page name and channel use the bare item.
     */
    public void trackMenuClick(String menuItem) {
        String linkName = PageNames.MENU + menuItem;
        // linkName is built by string concatenation and is never null, so only menuItem decides
        // whether a hit is sent.
        if (menuItem != null && linkName != null) {
            //set variables and properties
            setDefaults();
            setPageName(menuItem);
            setChannel(menuItem);
            setLinkProps(menuItem, linkName);
            setLinkEvars(menuItem, linkName);
            setEvents(getEventsString(Events.EVENT_66));
            doLinkTrack(Links.LNK_O, linkName);
        }
    }

    /**
     * Passes the activity start to the library and clears the variables, only when connected and
     * when the activity is non-null.
     */
    public void startActivity(Activity activity) {
        if (SocialSavingsApplication.isConnected() && activity != null) {
            measurement.startActivity(activity);
            doClear();
        }
    }

    /**
     * Passes the activity stop to the library under the same connection check.
     */
    public void stopActivity() {
        if (SocialSavingsApplication.isConnected()) {
            measurement.stopActivity();
            doClear();
        }
    }

    /**
     * Sends the page-view hit and clears the variables. When not connected, neither the send nor
     * the clear happens, so the variables stay on the measurement object until a later clear.
     */
    public void doTrack() {
        logSitecat();
        if (SocialSavingsApplication.isConnected()) {
            measurement.track();
            doClear();
        }
    }

    /**
     * Sends a link hit of the given type and name, passing null for the remaining trackLink
     * arguments, then clears; the same connection check applies.
     */
    public void doLinkTrack(String linkType, String linkName) {
        logSitecat(linkType, linkName);
        if (SocialSavingsApplication.isConnected()) {
            measurement.trackLink(null, linkType, linkName, null, null);
            doClear();
        }
    }

    /**
     * Clears the variables set on the measurement object for the last hit; this is skipped when
     * not connected.
     */
    public void doClear() {
        if (SocialSavingsApplication.isConnected()) {
            measurement.clearVars();
        }
    }

    /**
     * Returns the pending map, which is null once a deep link has been applied.
     */
    public HashMap<String, String> getDeeplinkParams() {
        return deeplinkParams;
    }

    /**
     * Arms the deep-link variables, which are applied on the next page view whose page equals
     * deeplinkPageName; set that as well when the target is not the home page.
     */
    public void setDeeplinkParams(HashMap<String, String> deeplinkParams) {
        this.deeplinkParams = deeplinkParams;
    }

    /**
     * Fixed values used by the tracking calls and the measurement configuration.
     */
    public static interface Constants {
        /**
         * Prefix joined with ":" onto page names, channels and hierarchy props, and also the value
         * of the platform prop and evar.
         */
        String PLATFORM                         = "android";
        String PRODUCTS_SEARCH                  = ";";
        /**
         * Put in front of a search term that returned no results.
         */
        String NULL_PREFIX                      = "null:";
        /**
         * Reported as the barcode id for guests and for users with no stored barcode number.
         */
        String NO_BARCODE_ID                    = "-1002";
        String SERVER                           = "android mobile app";
        String SERVER_SSL_ENABLED               = "smetrics.analytics.example";
        String SERVER_SSL_DISABLED              = "metrics.analytics.example";
        String CHARSET_UTF_8                    = "UTF-8";
        String NON_SEARCH                       = "non-search";
        String NON_BROWSE                       = "non-browse";
        /**
         * Login-status values that setLogInStatus writes to both the prop and the evar.
         */
        String GUEST_NOT_LOGGED_IN              = "guest/not logged in";
        String LOGGED_IN                        = "logged in";
        /**
         * Value of the search-results prop when a search returns nothing.
         */
        String ZERO                             = "zero";
        String APSALAR_KEY                      = "YOUR_APSALAR_KEY";
        String APSALAR_SECRET                   = "YOUR_APSALAR_SECRET";
        /**
         * ENV_PROD is the report suite used by TRACKING_RSID; ENV_QA is not read in this class.
         */
        String ENV_PROD                         = "YOUR_RSID_PROD";
        String ENV_QA                           = "YOUR_RSID_QA";

    }

    /**
     * Interface that encapsulates all the page names used in the application.
     */
    public static interface PageNames {
        /**
         * Page names passed to the track methods; the checks in trackOfferFlip compare several of
         * them ignoring case.
         */
        String ACCOUNT_MERGE = "account merge";
        String FRIEND_OFFER_LIST = "friends offer list";
        String ACTIVITY_FEED_CW = "Recent Activity - CW Posts";
        String ACTIVITY_FEED_USER = "Recent Activity - Users";
        String ACTIVITY_FEED_FRIEND = "Recent Activity - Friends";
        String LIST_DETAIL = "list detail";
        String SEARCH_RESULTS = "search:results";
        String MY_OFFER_LIST = "my offer list";
        String RECENT_ACTIVITY = "recent activity";
        String FEATURED = "featured";
        String MY_CARTWHEEL_TRENDING = "trending";
        String RECOMMENDED = "recommended";

        String LIST_FULL = "list full";
        String BROWSE = "browse";
        String EXPIRED_OFFER = "offer expired";
        String ACTIVITY_FEED = "activity feed";
        String TGT_LOGIN = "store.example login";
        String SEARCH = "search";
        String HELP_CENTER = "help center";
        String SETTINGS = "settings";
        String REDEEM = "redeem";
        String OFFER_DETAIL = "offer detail";
        String FEEDBACK = "feedback";
        String NOTIFICATIONS = "notifications";
        String FRIENDS = "friends";
        String RESULTS = "results";
        String BADGES = "badges";
        String BADGE_DETAIL = "badge detail";
        String BARCODE_ITEM_SCAN = "item barcode scan";
        /**
         * Default deeplinkPageName, restored after a deep link is applied.
         */
        String HOME_PAGE = "home page";
        String HOME_PAGE_UNAUTH = "unauthenticated home page";
        /**
         * Prefix of the link name built by trackMenuClick.
         */
        String MENU = "main menu - ";
    }



    /**
     * Interface that encapsulates all the different "Finding Methods" that are used within
     * the application
     */
    public static interface OfferFindingMethods {
        /**
         * Values for the finding-method evar; trackSearchResults uses INTERNAL_SEARCH.
         */
        String SPOTLIGHT_OFFERS = "spotlight offers";
        String OFFER_LISTS = "offer lists";
        String FEATURED_LISTS = "featured lists";
        String RECENT_ACTIVITY = "recent activity";
        String FRIENDS_OFFERS_NOTIFICATIONS = "friends offers - notifications";
        String FRIENDS_OFFERS_BROWSE = "friends offers - browse";
        String INTERNAL_SEARCH = "internal search";
        String INTERNAL_CAMPAIGN = "internal campaign";
        String EXTERNAL_CAMPAIGN = "external campaign";
        String BROWSE = "browse";
        String NON_BROWSE = "non-browse";
    }


    /**
     * Interface that encapsulates all the various act names used within the Socials
     * Savings applications.
     */
    public static interface Links {
        //All the different "add from" pages
        String ADD_TO_LIST = "Add to List";
        String ADD_TO_LIST_LOWER = "add to list";
        String REMOVE_FROM_LIST = "Remove from List";

        //All the different login pages
        String LOGIN_TGT = "login using t.com";
        String LOGIN_FB = "login using facebook";
        //T.com Specific
        String REGISTER_TGT_ACCOUNT = "register t.com";
        String SIGN_IN_TGT = "signin t.com";
        String SIGN_IN_TGT_FAILED = "login failed t.com";
        String FORGOT_TGT_PASSWORD = "forgot password t.com";
        //Downstream merging events
        String MERGE_TARGET = "merge - target";
        String MERGE_FACEBOOK = "merge - facebook";
        String MERGE_GOOGLE = "merge - google";
        String MERGE_CLICK = "merge accounts";
        //Merged events
        String MERGE_SUCCESS = "merge successful";
        String MERGE_FAIL_ALREADY_MERGED = "merge - already merged";
        String MERGE_FAIL_LOGGED_IN = "merge - already logged in";
        String MERGE_FAIL_NO_ACCT = "merge - no account found";

        String RECENT_ACTIVITY = "Recent Activity";
        String BARCODE_ADD_ICON = "add icon in My Cartwheel";
        String ACTION_BAR_SEARCH = "extra persistent menu - search";
        String ACTION_BAR_CARTWHEEL = "extra persistent menu - my cartwheel";
        String MY_CARTWHEEL_TAB_OFFERS = "my cw tab - trending offers";
        String MY_CARTWHEEL_TAB_ACTIVITY = "my cw tab - activity";
        String MY_CARTWHEEL_TAB_FRIENDS = "my cw tab - friends";
        String BADGE_CLICK = "badge click";
        String INVITE_OTHERS = "invite others";
        String OFFER_CLICK = "offer click";
        String FRIEND_HOME_PAGE = "home page - friends area";
        String MORE_CLICK = "show more activity";
        String SHARE_LIST = "share list";
        String SHARE_FEATURED_LIST = "share featured list";
        String SHARE_OFFER = "share offer";
        /**
         * Link type passed to trackLink by every link-hit method in this class.
         */
        String LNK_O = "o";
        String LINK_O = "o";
        String REDEEM_ONLINE = "redeem online";
    }

    /**
     * Offer list types of the recent activity feeds.
     */
    public static interface ActivityOfferListType {
        /**
         * Same strings as the three activity-feed page names in PageNames.
         */
        String RECENT_ACTIVITY_CW = "Recent Activity - CW Posts";
        String RECENT_ACTIVITY_FRIENDS = "Recent Activity - Friends";
        String RECENT_ACTIVITY_USERS = "Recent Activity - Users";
    }


    /**
     * Interface that encapsulates all the updated Social Savings Events used within
     * the application
     */
    private static interface Events {
        /**
         * Event names joined by getEventsString; event4 is part of every page-view hit and event66
         * of action and menu clicks.
         */
        String EVENT_1                          = "event1";
        String EVENT_2                          = "event2";
        String EVENT_3                          = "event3";
        String EVENT_4                          = "event4";
        String EVENT_5                          = "event5";
        String EVENT_7                          = "event7"; //1st login with Facebook
        String EVENT_8                          = "event8"; //1st login with TGT
        String EVENT_9                          = "event9"; //1st login with Google
        String EVENT_13                         = "event13"; //barcode lookup mobile only
        String EVENT_15                         = "event15"; //social sharing
        String EVENT_22                         = "event22"; //Add to list
        String EVENT_23                         = "event23"; //Remove from list
        String EVENT_66                         = "event66"; //action clicks
        String PROD_VIEW                        = "prodView";
    }

    /**
     * Interface that encapsulates all the updated Social Savings Evars used within
     * the application
     */
    private interface Evars {
        /**
         * Evar slot numbers passed to setEvar. They index a separate set from the prop numbers in
         * Props, so OFFER_FINDING_METHOD being 32 in both names two different variables.
         */
        int PLATFORM                            = 36;
        int LOGIN_STATUS                        = 7;
        int SURF_PATH                           = 5;
        int BARCODE_ID                          = 9;
        int SEARCH_TERM                         = 1;
        int CATEGORY_FULL                       = 30;
        int BROWSE_FULL                         = 30;
        int OFFER_FINDING_METHOD                = 32;
        int CATEGORY_ONE_LEVEL_DEEP             = 31;
        int LINK_NAME                           = 24;
        int BROWSE_FULL_L2                      = 48;
        int SP_SAVINGS_ID                       = 57; //This is actually the list/collection id
        int EXTERNAL_CAMPAIGN                   = 56;
        int AFFILIATE_ID                        = 59;
        int AD_GROUP                            = 69;
        int ACTION_OBJECT_MAP                   = 66;
        int ACTION_TYPE_MAP                     = 70;
        int ACTION_REF_MAP                      = 71;
        int FB_ACTION_ID                        = 62;//"deep link" option
        int FB_ACTION_TYPE                      = 63;//"deep link" option
        int FB_REF                              = 64;//"deep link" option
        int FB_SOURCE                           = 65;//"deep link" option
    }


    /**
     * Interface that encapsulates all the updated Social Savings Props used within
     * the application
     */
    private interface Props {
        /**
         * Prop slot numbers passed to setProp.
         */
        int PLATFORM                            = 1;
        int BARCODE_ID                          = 11;
        int LOGIN_STATUS                        = 18;
        int EXTERNAL_CAMPAIGN                   = 21;
        int BROWSE_FLAT                         = 13;
        int OFFER_FINDING_METHOD                = 32;
        int OFFER_FINDING_METHOD_L2             = 37;
        int PAGE_ENV                            = 12;
        int AD_CREATIVE                         = 9;
        int GEO_FULL                            = 3;
        int BROWSE_FULL                         = 2;
        int SEARCH_KEYWORDS                     = 5;
        int SEARCH_RESULTS                      = 6;
    }
}
