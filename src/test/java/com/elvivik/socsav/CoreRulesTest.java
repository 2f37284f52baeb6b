/*
 * Checks, without any screen, three building blocks used by sign-in and loading. The first is how
 * LoginResponse and ErrorResponse fill their fields and mark a JSONValidator invalid. The second
 * is the order in which LifoBlockingQueue returns elements across all of its insert and remove
 * methods. The third is that SharedPrefsUtil values written through one instance are read through
 * another until cleared.
 */
package com.elvivik.socsav;

import android.app.Application;

import com.elvivik.socsav.model.ErrorResponse;
import com.elvivik.socsav.model.LoginResponse;
import com.elvivik.socsav.util.LifoBlockingQueue;
import com.elvivik.socsav.util.SharedPrefsUtil;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules the sign-in and loading jobs rest on: response parsing, the newest-first queue, the stored sign-in. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /** Parsed as CartwheelAPIIntentService.postSignIn parses a body: a JSONTokener object and a fresh validator. */
    private static JSONObject body(String text) throws Exception {
        return new JSONObject(new JSONTokener(text));
    }

    /** A sign-in answer needs access_token and user_id; isFirstTimeLogin is optional; both error keys are optional. */
    @Test
    public void signInResponseFlagsMissingRequiredFields() throws Exception {
        // A validator records any missing required key during construction, so each LoginResponse
        // gets its own. Reusing bad for the full response would leave it invalid.
        JSONValidator ok = new JSONValidator("SocialSavings");
        LoginResponse full = new LoginResponse(body("{\"access_token\":\"t1\",\"user_id\":\"u1\"}"), ok);
        assertTrue(ok.isValid());
        assertEquals("t1", full.accessToken);
        // When isFirstTimeLogin is absent, the flag reads as false.
        assertFalse(full.isfirstTimeLogin);

        JSONValidator bad = new JSONValidator("SocialSavings");
        // Without user_id the object is still built: the field is null and the validator is left
        // invalid, while the optional flag is still read as true.
        LoginResponse missing = new LoginResponse(body("{\"access_token\":\"t1\",\"isFirstTimeLogin\":true}"), bad);
        assertFalse(bad.isValid());
        assertNull(missing.userID);
        assertTrue(missing.isfirstTimeLogin);

        JSONValidator err = new JSONValidator("SocialSavings");
        // An empty body passes validation and leaves errorCode null, so a null errorCode is how a
        // missing code shows up.
        ErrorResponse empty = new ErrorResponse(body("{}"), err);
        assertTrue(err.isValid());
        assertNull(empty.errorCode);
        // The same validator is reused here and stays valid, because neither error key is
        // required.
        ErrorResponse error = new ErrorResponse(body("{\"errorCode\":\"NA1024\",\"errorMessage\":\"Reset\"}"), err);
        assertEquals("NA1024", error.errorCode);
    }

    /** Whichever way an element is queued, the newest one is handed out first. */
    @Test
    public void lifoQueueHandsOutNewestFirst() throws Exception {
        LifoBlockingQueue<String> q = new LifoBlockingQueue<String>();
        q.add("a");
        q.offer("b");
        q.put("c");
        // Every insert path, the timed offer included, places the element at the head, and every
        // remove path takes from the head. The order out is therefore d, c, b, a.
        q.offer("d", 1, TimeUnit.SECONDS);
        assertEquals("d", q.take());
        assertEquals("c", q.poll());
        assertEquals("b", q.poll(1, TimeUnit.SECONDS));
        assertEquals("a", q.remove());
        // On an empty queue, poll returns null without blocking.
        assertNull(q.poll());
    }

    /** The sign-in kind and token survive into a new instance; clearSharedPrefs removes them. */
    @Test
    public void signInKeptAcrossInstancesUntilCleared() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefsUtil writer = new SharedPrefsUtil(app);
        writer.addStringToSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY, "TGT");
        writer.addStringToSharedPrefs(SharedPrefsUtil.TGT_AUTH_TOKEN, "token-1");
        writer.addBooleanToSharedPrefs(SharedPrefsUtil.IS_FIRST_TIME_LOGIN_KEY, true);

        // Reading through a new instance proves the values come from shared preferences and not
        // from fields held by the writer.
        SharedPrefsUtil reader = new SharedPrefsUtil(app);
        assertEquals("TGT", reader.getStringFromSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY));
        assertEquals("token-1", reader.getStringFromSharedPrefs(SharedPrefsUtil.TGT_AUTH_TOKEN));
        assertTrue(reader.getBooleanFromSharedPrefs(SharedPrefsUtil.IS_FIRST_TIME_LOGIN_KEY));

        // Clearing through reader also affects a later instance: strings then read as null and the
        // boolean as false.
        reader.clearSharedPrefs();
        SharedPrefsUtil after = new SharedPrefsUtil(app);
        assertNull(after.getStringFromSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY));
        assertNull(after.getStringFromSharedPrefs(SharedPrefsUtil.TGT_AUTH_TOKEN));
        assertFalse(after.getBooleanFromSharedPrefs(SharedPrefsUtil.IS_FIRST_TIME_LOGIN_KEY));
    }
}
