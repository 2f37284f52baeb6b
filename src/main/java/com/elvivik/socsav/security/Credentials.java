/*
 * Holds the signed-in user's identity and hands out access tokens for one of three login paths,
 * chosen by the static LOGIN_TYPE: a Facebook session, a Google account, or a TGT token. The TGT
 * token is kept in memory and falls back to shared preferences. A lazily created singleton carries
 * the per-user fields. The Facebook id is read from a private "facebook" preferences file when the
 * instance is built and written back by getFbId through persist; destroyCredentials wipes that
 * file and drops the instance, so the next getInstance rebuilds it. Google failures that need user
 * action are forwarded as a message, and getInitEventsPostBody packs the advertising id, tracking
 * flag and app version into JSON.
 */
package com.elvivik.socsav.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.facebook.Session;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.facebook.GraphUserManager;
import com.elvivik.socsav.facebook.SessionUtils;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.SharedPrefsUtil;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Credentials {

    public static final String FB_LOGIN_TYPE = "FB";
    public static final String GOOGLE_LOGIN_TYPE = "GGL";
    public static final String TGT_LOGIN_TYPE = "TGT";
    /**
     * Static and mutable, so it is shared by every instance and survives destroyCredentials;
     * getAccessToken treats any value other than FB or GGL as the TGT path.
     */
    public static String LOGIN_TYPE = FB_LOGIN_TYPE;
    private String tgtId;
    private String tgtToken;
    private String fbId;
    private String googleId;
    private String googleCartwheelId;
    private String googleAccountName;
    private String googleInvalidateToken;
    /**
     * Static, so it outlives instance resets; it is only written by getAdvertisingInfo and read by
     * getInitEventsPostBody.
     */
    private static String advertisingId;
    private static Credentials instance;

    // Min time between checking the facebook token to make sure it
    // is still valid / refreshing it
    private static final int LOGIN_CHECK_MIN_INTERVAL_MS = 30000;
    /**
     * Starting at 0 makes the first Facebook token request always refresh, because 0 + 30000 is
     * less than any current clock time.
     */
    private long lastLoginCheck = 0;
    private boolean isAdTrackingEnabled = false;
    private static final String PREFS_FACEBOOK = "facebook";
    private static final String PREFS_KEY_FACEBOOK_ID = "facebook_id";

    public static void initCredentials() {}


    /**
     * Restores the Facebook id saved by persist; it is null if none was saved or
     * destroyCredentials has wiped the file.
     */
    private Credentials() {
        fbId = getFacebookSharedPreferences().getString(PREFS_KEY_FACEBOOK_ID, null);
    }

    /**
     * Installs itself as the global instance, replacing any existing one, and takes the id given
     * instead of reading preferences.
     */
    protected Credentials(String fbIdCartwheel){
        fbId = fbIdCartwheel;
        instance = this;
    }

    /**
     * Locks on Credentials.class, the same lock getFbId uses, so creation and Facebook id lookup
     * do not interleave.
     */
    public static synchronized Credentials getInstance() {
        if (instance == null) {
            instance = new Credentials();
        }
        return instance;
    }

    /**
     * Unlike destroyCredentials, this keeps the instance, the saved Facebook id file and
     * lastLoginCheck; getFbId will fetch the id again through GraphUserManager once logged in.
     */
    public static void clear() {
        if (instance != null) {
            instance.tgtId = null;
            instance.tgtToken = null;
            instance.fbId = null;
            instance.googleId = null;
            instance.googleCartwheelId = null;
            instance.googleAccountName = null;
        }
    }

    public boolean isLoggedIn(){
        return SessionUtils.isActiveSessionLoggedIn();
    }

    /**
     * Returns null when the Facebook session is not logged in, when a refresh fails, or when the
     * Google call throws. Both the refresh and GoogleAuthUtil.getToken block, so callers must be
     * off the main thread.
     */
    public String getAccessToken(){
        String accessToken = null;
        if(LOGIN_TYPE.equals(FB_LOGIN_TYPE)) {
            if (SessionUtils.isActiveSessionLoggedIn()) {
                long now = System.currentTimeMillis();
                // Throttles refreshes: with lastLoginCheck 100000 and now 120000, 130000 is not
                // less than 120000, so the current session token is used unrefreshed; at now
                // 131000 a refresh runs. The time is saved only on success, so a failed refresh is
                // retried on the next call.
                if ((lastLoginCheck + LOGIN_CHECK_MIN_INTERVAL_MS) < now) {
                    if (GraphUserManager.getInstance().refreshAccessTokenBlocking()) {
                        // If the token is refreshed, save the time
                        lastLoginCheck = now;
                    }
                    else {
                        // Failed to refresh the token, return null
                        return null;
                    }
                }
                accessToken = Session.getActiveSession().getAccessToken();
            }
        }else if(LOGIN_TYPE.equals(GOOGLE_LOGIN_TYPE)){
            try {
                UberLog.e("Google","Creds before getToken");
                // Uses googleAccountName, which must be set through setGoogleAccountName
                // beforehand.
                accessToken = 	GoogleAuthUtil.getToken(SocialSavingsApplication.getContext(),
                        googleAccountName, "oauth2:https://www.googleapis.com/auth/plus.login email");
            } catch (IOException transientEx) {
                // network or server error, the call is expected to succeed if you try again later.
                // Don't attempt to call again immediately - the request is likely to
                // fail, you'll hit quotas or back-off.
                transientEx.printStackTrace();
            } catch (UserRecoverableAuthException e) {
                // The user has to act first; hand the recovery intent to whoever listens
                UberLog.e("Google","UserRecoverableAuthException Credentials");
                // The payload key "googleExceptionIntent" carries the recovery Intent to
                // listeners, and the method still returns null.
                MessageObject msgObj = new MessageObject();
                msgObj.setMessageType("googleSignInAuthException");
                HashMap<String,Object> lMap =  new HashMap<String, Object>();
                lMap.put("googleExceptionIntent", e.getIntent());
                msgObj.setPayload(lMap);
                MessageRouter.dispatchMessage(msgObj);
                e.printStackTrace();
            } catch (GoogleAuthException authEx) {
                // Failure. The call is not expected to ever succeed so it should not be
                // retried.
                authEx.printStackTrace();

            }
        } else {
            // Memory is checked first, then preferences under TGT_AUTH_TOKEN. A null read from
            // preferences is cached as null, so the next call reads preferences again.
            if (tgtToken != null) {
                accessToken = tgtToken;
            }
            else{
                SharedPrefsUtil spUtil = new SharedPrefsUtil(SocialSavingsApplication.getContext());
                String ftoken = spUtil.getStringFromSharedPrefs(SharedPrefsUtil.TGT_AUTH_TOKEN);
                setTgtAccessToken(ftoken);
                accessToken = tgtToken;
            }
        }
        return accessToken;
    }

    /**
     * Runs the same Google token request as the GGL branch of getAccessToken but ignores
     * LOGIN_TYPE, so it works whichever login is active.
     */
    public String getGoogleTokenforMerge(){
        String accessToken = null;
        try {
            UberLog.e("Merge","Creds before getToken");
            accessToken = 	GoogleAuthUtil.getToken(SocialSavingsApplication.getContext(),
                    googleAccountName, "oauth2:https://www.googleapis.com/auth/plus.login email");
        } catch (IOException transientEx) {
            // network or server error, the call is expected to succeed if you try again later.
            // Don't attempt to call again immediately - the request is likely to
            // fail, you'll hit quotas or back-off.
            transientEx.printStackTrace();
        } catch (UserRecoverableAuthException e) {
            // The user has to act first; hand the recovery intent to whoever listens
            UberLog.e("Google","UserRecoverableAuthException Credentials");
            MessageObject msgObj = new MessageObject();
            msgObj.setMessageType("googleSignInAuthException");
            HashMap<String,Object> lMap =  new HashMap<String, Object>();
            lMap.put("googleExceptionIntent", e.getIntent());
            msgObj.setPayload(lMap);
            MessageRouter.dispatchMessage(msgObj);
            e.printStackTrace();
        } catch (GoogleAuthException authEx) {
            // Failure. The call is not expected to ever succeed so it should not be
            // retried.
            authEx.printStackTrace();

        }
        return accessToken;
    }

    public String getGoogleInvalidateToken() {
        return googleInvalidateToken;
    }

    public void setGoogleInvalidateToken(String googleInvalidateToken) {
        this.googleInvalidateToken = googleInvalidateToken;
    }

    /**
     * The same lazy pattern as the TGT token: the field first, then preferences under TGT_USER_ID,
     * and the value read is cached in the field.
     */
    public String getTgtId(){
        String userId;
        if(tgtId != null)
            return tgtId;
        else{
            SharedPrefsUtil spUtil = new SharedPrefsUtil(SocialSavingsApplication.getContext());
            String fuserId = spUtil.getStringFromSharedPrefs(SharedPrefsUtil.TGT_USER_ID);
            setTgtId(fuserId);
            userId = tgtId;
        }
        return userId;
    }

    public void setTgtId(String tgtId){
        this.tgtId = tgtId;
    }

    /**
     * Reads only the field, so it stays false until setTgtId or a getTgtId that found a stored id
     * has filled it.
     */
    public boolean isTgtLogin(){
        return tgtId != null;
    }

    /**
     * Keyed on googleCartwheelId, not on googleId or the account name.
     */
    public boolean isGoogleLogin(){
    	return googleCartwheelId != null;
    }

    public void setTgtAccessToken(String accessToken){
        tgtToken = accessToken;
    }

    /**
     * Returns null whenever the session is not logged in, even if an id is cached. Otherwise it
     * fetches the id once with a blocking call and then saves it on every call.
     */
    public String getFbId(){
        synchronized(Credentials.class){
            String fbId = null;

            if (isLoggedIn()) {
                if (this.fbId == null) {
                    this.fbId = GraphUserManager.getInstance().fetchFbIdBlocking();
                }
                persist();
                fbId = this.fbId;
            }
            return fbId;
        }
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public String getGoogleAccountName() {
        return googleAccountName;
    }

    public void setGoogleAccountName(String googleAccountName) {
        this.googleAccountName = googleAccountName;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getGoogleCartwheelId() {
        return googleCartwheelId;
    }

    public void setGoogleCartwheelId(String googleCartwheelId) {
        this.googleCartwheelId = googleCartwheelId;
    }

    /**
     * Empties the whole "facebook" preferences file. The static LOGIN_TYPE and advertisingId are
     * left as they are.
     */
    public static synchronized void destroyCredentials() {
        // Clear the saved facebook id
        SharedPreferences.Editor editor = getFacebookSharedPreferencesEditor();
        editor.clear();
        SharedPreferencesUtil.apply(editor);

        // Null out the global instance
        Credentials.instance = null;
    }

    /**
     * Does nothing for a null id, so a failed fetch never overwrites a stored id.
     */
    private void persist() {
        if (fbId != null) {
            // Save the facebook id to shared preferences
            SharedPreferences.Editor editor = getFacebookSharedPreferencesEditor();
            editor.putString(PREFS_KEY_FACEBOOK_ID, fbId);
            SharedPreferencesUtil.apply(editor);
        }
    }

    private static SharedPreferences getFacebookSharedPreferences() {
        Context context = SocialSavingsApplication.getContext();
        return context.getSharedPreferences(PREFS_FACEBOOK, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getFacebookSharedPreferencesEditor() {
        return getFacebookSharedPreferences().edit();
    }

    private static final String LOG_TAG = "Creds Exception";

    /**
     * A blocking Play services call that throws IllegalStateException if run on the main thread.
     * On any caught exception the earlier advertisingId and flag stay unchanged.
     */
    private void getAdvertisingInfo(final Context context){
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertisingId = adInfo.getId();
            final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
            isAdTrackingEnabled = !isLAT; // intentional (invert)
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services (e.g.,
            // the old version of the service doesn't support getting AdvertisingId).
        	UberLog.e(LOG_TAG, "Unrecoverable error connecting to Google Play services (e.g.,the old version of the service doesnt support getting AdvertisingId", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
        	UberLog.e(LOG_TAG, "Google Play services is not available entirely.", e);
        } catch (IllegalStateException e) {
        	UberLog.e(LOG_TAG, "IllegalStateException: ", e);
        } catch (GooglePlayServicesRepairableException e) {
        	UberLog.e(LOG_TAG, "Google Play Services is not installed, up-to-date, or enabled", e);
		} 
    }
    
    /**
     * Refreshes advertising info first, so it blocks. Keys are added only when their value is
     * non-empty: with no ad id the body holds only app_version, and with neither value it is {}.
     */
    public JSONObject getInitEventsPostBody() {
    	
    	getAdvertisingInfo( SocialSavingsApplication.getContext() );
        JSONObject postObject = new JSONObject();
        String versionName = null;

        try {
            // If the package lookup fails, versionName stays null and app_version is left out.
            versionName = SocialSavingsApplication.getContext().getPackageManager().getPackageInfo(SocialSavingsApplication.getContext().getPackageName(), 0 ).versionName;
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }

        try { 
            if(!CommonUIUtils.isNullOrEmpty(advertisingId)) {
                postObject.accumulate("advertiser_id", advertisingId);
                postObject.accumulate("advertiser_tracking_enabled", isAdTrackingEnabled);
            }
            
            if(!CommonUIUtils.isNullOrEmpty(versionName)) {
                postObject.accumulate("app_version", versionName);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return postObject;
    }
}
