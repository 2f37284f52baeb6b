/*
 * Drives the signed-in app through sign-out, a session the server rejects, and the Accounts screen
 * (merging, removing and preferred e-mail), checking each result both on screen and in the
 * server's own /me/profile answer. Each test gets a fresh AppDriver in start, which restarts the
 * HTTP server and clears the app's singletons, and end finishes every activity that driver
 * created. Tests advance the app only through driver.pump and waitUntil. The helpers build the
 * server's Authorization header from the TGT token and user id the app saved in shared
 * preferences, and read the active login types from the profile JSON.
 */
package com.elvivik.socsav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elvivik.socsav.activity.LoginActivity;
import com.elvivik.socsav.activity.NewMainActivity;
import com.elvivik.socsav.activity.TargetLoginActivity;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.navigation.NavigationDrawerFragment;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.util.SharedPrefsUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.elvivik.socsav.SignInTest.alertMessage;
import static com.elvivik.socsav.SignInTest.http;
import static com.elvivik.socsav.SignInTest.signInTester;
import static com.elvivik.socsav.SignInTest.signInWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing out, and the Accounts screen (merge, remove, preferred e-mail). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Its shared preferences hold the login type and TGT token that tests read after signing in or
     * out.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private AppDriver driver;

    /**
     * Must run before any sign-in helper, since those depend on the server this driver starts and
     * the singletons it resets.
     */
    @Before
    public void start() throws Exception {
        driver = new AppDriver();
    }

    /**
     * Finishing every screen keeps activities from one test from receiving the next test's
     * broadcasts and looper work.
     */
    @After
    public void end() {
        driver.finishAll();
    }

    /** Overflow, Sign out, confirm: the server ends the session and the app is back at its start. */
    @Test
    public void signOutFromOverflowMenu() throws Exception {
        NewMainActivity home = signInTester(driver);
        // Read before signing out because sign-out clears the local login state, and the header is
        // needed afterwards to probe the server.
        String auth = tgtAuth();
        signOut(home);
        assertNull(new SharedPrefsUtil(app).getStringFromSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY));
        // http answers with the status first, so a 401 prefix shows the server no longer accepts
        // the old token.
        assertTrue(http("GET", "/me/profile", auth, null).startsWith("401"));
    }

    /** Once the server no longer accepts the session, the next call it answers with 401 signs the app out. */
    @Test
    public void rejectedSessionSignsOut() throws Exception {
        NewMainActivity home = signInTester(driver);
        // The same broadcast sent by another installed app signs nothing out.
        PackageInfo other = new PackageInfo();
        // Installing a second package and sending from its context gives the broadcast another
        // sender, which the check two steps later expects to be ignored.
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(DataServiceBroadcastReceiver.AUTHENTICATION_FAILED));
        // Lets any delivered broadcast be handled before the login type is checked.
        driver.pump();
        assertNotNull(new SharedPrefsUtil(app).getStringFromSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY));
        // Ends the session on the server only; the app still holds the token, so its next
        // authenticated call gets a 401.
        http("GET", "/auth/signout", tgtAuth(), null);
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView list = (ListView) home.findViewById(R.id.nav_drawer_listview);
        // Clicking the badges drawer item makes the app call the server with the rejected session;
        // position and id are both that index.
        int badges = drawer.getNavDrawerItemPosition(NavigationDrawerFragment.BADGES);
        list.performItemClick(list.getAdapter().getView(badges, null, list), badges, badges);
        driver.waitUntil("start screen", () -> driver.current() instanceof LoginActivity);
        assertNull(new SharedPrefsUtil(app).getStringFromSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY));
    }

    /**
     * The merge suggestion initEvents brings opens Accounts; Facebook is added there: the found account is
     * merged, the toast shows the new total and the server's profile has the Facebook login.
     */
    @Test
    public void mergeSuggestionLeadsToFacebookMerge() throws Exception {
        signInWith(SignInTest.openTgtSignIn(driver), "merge@example.com", "password2");
        driver.waitUntil("home screen", () -> driver.current() instanceof NewMainActivity);
        NewMainActivity home = (NewMainActivity) driver.current();
        // The null check comes first because alertMessage returns null while no alert is showing.
        driver.waitUntil("merge suggestion", () -> alertMessage() != null && alertMessage().startsWith("Link your Facebook login"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The && stops before findViewWithTag while the holder is still missing, which would
        // otherwise throw on a null view.
        driver.waitUntil("accounts screen", () -> home.findViewById(R.id.add_accounts_holder) != null
                && home.findViewById(R.id.add_accounts_holder).findViewWithTag("Facebook") != null);

        View facebook = home.findViewById(R.id.add_accounts_holder).findViewWithTag("Facebook");
        facebook.performClick();
        // Matches the dialog by its title string, since other alerts may also be the latest one.
        driver.waitUntil("found account", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.found_account_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.waitUntil("merged", () -> toastTexts().contains("Woohoo! Your new total savings is $5.50!"));
        assertTrue(hasRow(home, "Facebook", "merge@example.com"));
        // The server lists the merged login under the type code FB.
        assertTrue(activeAccountTypes(tgtAuth()).contains("FB"));
    }

    /**
     * Merging a TGT account: the 8-character check refuses a short password without a request, the server's
     * "no account" (NA2001) shows its alert, the right password leads to the merge.
     */
    @Test
    public void tgtMergeChecksAndMerges() throws Exception {
        SignInTest.tutorialSeenBefore();
        NewMainActivity home = SignInTest.signInWithGoogle(driver, "sam.google@example.com");
        openAccounts(home);
        home.findViewById(R.id.add_accounts_holder).findViewWithTag("Target.com").performClick();
        driver.waitUntil("TGT sign-in screen", () -> driver.current() instanceof TargetLoginActivity);
        Activity tgt = driver.current();

        // A five-character password is rejected by the 8-character check; the next assertion
        // confirms no service was started, so nothing was sent.
        signInWith(tgt, "merge@example.com", "pass2");
        assertEquals(app.getString(R.string.login_error_credentials), alertMessage());
        assertNull(shadowOf(app).peekNextStartedService());
        // Clears the recorded dialogs so the following wait sees only a dialog the next attempt
        // opens.
        ShadowAlertDialog.reset();
        // Long enough to pass the local check, so this attempt reaches the server, which answers
        // that no account matches.
        signInWith(tgt, "merge@example.com", "password9");
        driver.waitUntil("server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Uh oh!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("No account was found for those sign-in details.", alertMessage());

        ShadowAlertDialog.reset();
        signInWith(tgt, "merge@example.com", "password2");
        // Waiting for home to be current again means the sign-in screen has finished and the
        // driver has returned its result.
        driver.waitUntil("found account", () -> driver.current() == home && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(alertMessage().contains("merge@example.com"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.waitUntil("merged", () -> toastTexts().contains("Woohoo! Your new total savings is $5.50!"));
        assertTrue(hasRow(home, "Target.com", "merge@example.com"));

        // Signed out, the merged store login leads to the combined account.
        signOut(home);
        signInWith(SignInTest.openTgtSignIn(driver), "merge@example.com", "password2");
        // The earlier home was destroyed on sign-out, so a different NewMainActivity instance
        // marks the new sign-in.
        driver.waitUntil("home screen", () -> driver.current() instanceof NewMainActivity && driver.current() != home);
        assertTrue(activeAccountTypes(tgtAuth()).containsAll(java.util.Arrays.asList("GGL", "TGT")));
    }

    /** Removing the linked Google login: the server drops it; with one login left the app signs out. */
    @Test
    public void removeGoogleAccount() throws Exception {
        // This device's Facebook user is Riley (seed user 1004: Facebook 100004 and Google 200004).
        app.getSharedPreferences("com.facebook.standin.session", Context.MODE_PRIVATE).edit().putString("userId", "100004").commit();
        // The Facebook user id saved just above has to be in place before the button is clicked,
        // since the sign-in uses it.
        Activity login = SignInTest.openSignInPanel(driver);
        login.findViewById(R.id.facebook_login_btn).performClick();
        driver.waitUntil("home screen", () -> driver.current() instanceof NewMainActivity);
        NewMainActivity home = (NewMainActivity) driver.current();
        openAccounts(home);

        // This row's description pairs the type with the user's display name, not an e-mail.
        View google = row(home, "Google", "Riley Chen").findViewById(R.id.remove_account);
        google.performClick();
        // Lets the confirmation dialog appear before it is read.
        driver.pump();
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Google sign-in?", shadowOf(remove).getTitle().toString());
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.waitUntil("start screen", () -> driver.current() instanceof LoginActivity);
        // The app has signed out, so the header is written out with the Facebook id and type FB;
        // only FB should remain active.
        assertEquals("[FB]", activeAccountTypes("TSSLogin key=x access_token=t id=100004 type=FB").toString());
    }

    /** The preferred e-mail is edited and saved; the toast confirms and the server's profile has it. */
    @Test
    public void changePreferredEmail() throws Exception {
        NewMainActivity home = signInTester(driver);
        openAccounts(home);
        View field = home.findViewById(R.id.preferred_email);
        assertTrue(AppDriver.texts(field).contains("test@example.com"));
        // The first click opens the field for editing; the second click, after the new text, saves
        // it.
        field.findViewById(R.id.action_button).performClick();
        ((EditText) field.findViewById(R.id.edittext)).setText("taylor@mail.example");
        field.findViewById(R.id.action_button).performClick();
        driver.waitUntil("saved", () -> toastTexts().contains("Email updated."));
        assertTrue(AppDriver.texts(field).contains("taylor@mail.example"));
        // Checks the raw JSON text, so the key and value must match exactly with no spaces.
        assertTrue(http("GET", "/me/profile", tgtAuth(), null).contains("\"preferredEmail\":\"taylor@mail.example\""));
    }

    /** A blank or malformed e-mail stays in the field with its inline error, and nothing is sent. */
    @Test
    public void preferredEmailInlineChecks() throws Exception {
        NewMainActivity home = signInTester(driver);
        openAccounts(home);
        View field = home.findViewById(R.id.preferred_email);
        field.findViewById(R.id.action_button).performClick();
        EditText edit = (EditText) field.findViewById(R.id.edittext);
        // Each pair holds an input and the inline error it must produce.
        String[][] cases = {{"", app.getString(R.string.accounts_error_email_blank)}, {"taylor@", app.getString(R.string.accounts_error_email_invalid)}};
        for (String[] c : cases) {
            edit.setText(c[0]);
            field.findViewById(R.id.action_button).performClick();
            // String.valueOf turns a missing error into "null", so the comparison fails instead of
            // throwing.
            assertEquals(c[1], String.valueOf(edit.getError()));
            // The edit box still showing means the field did not close as it does after a save.
            assertTrue(edit.isShown());
            // peek leaves the queue unchanged; an empty queue means no request was started.
            assertNull(shadowOf(app).peekNextStartedService());
        }
    }

    // ---- helpers ----

    /** Overflow, Sign out, confirm; until the app is back at its start. */
    private void signOut(NewMainActivity home) throws Exception {
        // Passes the sign-out item straight to the menu handler, bypassing any overflow popup.
        home.onMenuItemClick(new RoboMenuItem(R.id.signout));
        driver.pump();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.waitUntil("start screen", () -> driver.current() instanceof LoginActivity);
    }

    /** Once the home screen has its profile and offers: overflow, Settings, Accounts, with the lists drawn. */
    private void openAccounts(NewMainActivity home) throws Exception {
        // Settings is opened only after the Model singleton has the profile and offers.
        driver.waitUntil("profile and offers", () -> Model.getInstance().getMyProfile() != null && Model.getInstance().hasMyOffers());
        driver.pump();
        home.onMenuItemClick(new RoboMenuItem(R.id.settings));
        driver.pump();
        home.findViewById(R.id.settings_merge_accounts).performClick();
        // Rows are added after the holder appears, so a child count above zero marks the lists as
        // drawn.
        driver.waitUntil("accounts screen", () -> home.findViewById(R.id.active_accounts_holder) != null
                && ((android.view.ViewGroup) home.findViewById(R.id.active_accounts_holder)).getChildCount() > 0);
    }

    /** The active-account row of that type and e-mail (as its description reads), or null. */
    private static View row(Activity home, String type, String email) {
        android.view.ViewGroup rows = (android.view.ViewGroup) home.findViewById(R.id.active_accounts_holder);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View name = rows.getChildAt(i).findViewById(R.id.account_name);
            // The description is the type, a space and the e-mail, for example "Facebook "
            // followed by the address; the first matching row is returned.
            if ((type + " " + email).contentEquals(name.getContentDescription())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean hasRow(Activity home, String type, String email) {
        return row(home, type, email) != null;
    }

    /** The types of the logins the server's profile lists as active, for the caller the header names. */
    private static List<String> activeAccountTypes(String auth) throws Exception {
        String answer = http("GET", "/me/profile", auth, null);
        // The answer begins with its status and a space, so everything after the first space is
        // parsed as a JSON array, and its first object's activeAccounts are read.
        JSONArray active = new JSONArray(answer.substring(answer.indexOf(' ') + 1)).getJSONObject(0).getJSONArray("activeAccounts");
        List<String> types = new java.util.ArrayList<>();
        for (int i = 0; i < active.length(); i++) {
            types.add(active.getJSONObject(i).getString("accountType"));
        }
        return types;
    }

    private String tgtAuth() {
        SharedPrefsUtil prefs = new SharedPrefsUtil(app);
        // If a preference is unset, the literal text null ends up in the header.
        return "TSSLogin key=x access_token=" + prefs.getStringFromSharedPrefs(SharedPrefsUtil.TGT_AUTH_TOKEN)
                + " id=" + prefs.getStringFromSharedPrefs(SharedPrefsUtil.TGT_USER_ID) + " type=TGT";
    }

    private static List<String> toastTexts() {
        // A toast with a custom view yields all visible texts in that view; a plain toast yields
        // its single text; none yields an empty list.
        return ShadowToast.getLatestToast() == null ? java.util.Collections.<String>emptyList()
                : ShadowToast.getLatestToast().getView() != null ? AppDriver.texts(ShadowToast.getLatestToast().getView())
                : java.util.Collections.singletonList(ShadowToast.getTextOfLatestToast());
    }
}
