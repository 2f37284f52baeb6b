/*
 * Exercises Settings, the help centre, in-app web pages and the overflow-menu links on a signed-in
 * home screen under Robolectric. Each test builds its own AppDriver and signs in through signedIn,
 * which also clears the expired-offers report. It usually reaches Settings through menu and
 * openSettings, taps rows with tapRow and waits with driver.waitUntil. Server-side effects are
 * checked with serverProfile, which calls the server directly using the app's own credentials;
 * device-side effects by reading shared preferences, the suggestion provider and the history
 * database. menu, signedIn, dismissExpiredReport, serverProfile and toast are package-visible
 * statics that other tests in the package can call.
 */
package com.elvivik.socsav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvivik.socsav.activity.ExpiredOffersActivity;
import com.elvivik.socsav.activity.LoginHelpCenterActivity;
import com.elvivik.socsav.activity.NewMainActivity;
import com.elvivik.socsav.manager.ServiceRegistryManagerImpl;
import com.elvivik.socsav.model.ExpiredOffersResult;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.providers.SocialSavingsSuggestionProvider;
import com.elvivik.socsav.search.SearchHistoryManager;
import com.elvivik.socsav.security.Credentials;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, help centre, in-app web pages and the links of the overflow menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The server's root URL. Pages the app loads and intents it starts are compared against paths
     * under it.
     */
    private static final String BASE = "http://localhost:" + AppDriver.PORT + StubServer.ROOT_PATH;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Picks an overflow-menu item as the user does: the action-bar overflow, then the popup's item. */
    static void menu(AppDriver driver, NewMainActivity home, int itemId) {
        // Clicking the overflow button builds the popup; ShadowPopupMenu keeps the latest one, and
        // its item is handed straight to the activity's click handler.
        home.findViewById(R.id.action_overflow).performClick();
        MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(itemId);
        home.onMenuItemClick(item);
        // Runs the work the menu action queued, so the next screen is present when this returns.
        driver.pump();
    }

    /** Signs in as a user does and dismisses the expired-offers report the first launch may show. */
    static NewMainActivity signedIn(final AppDriver driver, String email, String password) throws Exception {
        NewMainActivity home = driver.signIn(email, password);
        dismissExpiredReport(driver);
        return home;
    }

    /** Waits for the home screen's expired-offers check and dismisses the report if it came up. */
    static void dismissExpiredReport(AppDriver driver) throws Exception {
        // The model has the answer before the screen: an empty one shows no report.
        driver.waitUntil("expired offers checked", () -> {
            ExpiredOffersResult checked = Model.getInstance().getExpiredOffers();
            return driver.current() instanceof ExpiredOffersActivity
                    || checked != null && (checked.expiredOffers == null || checked.expiredOffers.isEmpty());
        });
        // The dismiss button is clicked only when the report actually came up.
        if (driver.current() instanceof ExpiredOffersActivity) {
            driver.current().findViewById(R.id.btn_expired_offers_dismiss).performClick();
            driver.pump();
        }
    }

    /** Signs in and opens Settings from the overflow menu, waiting until the profile has loaded. */
    private static NewMainActivity openSettings(AppDriver driver, String email, String password) throws Exception {
        final NewMainActivity home = signedIn(driver, email, password);
        menu(driver, home, R.id.settings);
        // The notifications row's checkbox becoming visible is the sign that the profile has
        // loaded.
        driver.waitUntil("settings loaded", () -> home.findViewById(R.id.settings_receive_in_app_notifications) != null
                && home.findViewById(R.id.settings_receive_in_app_notifications).findViewById(R.id.checkbox).getVisibility() == View.VISIBLE);
        return home;
    }

    private static void tapRow(AppDriver driver, Activity home, int rowId) {
        home.findViewById(rowId).performClick();
        driver.pump();
    }

    private static CheckBox checkbox(Activity home, int rowId) {
        // Each settings row holds its own checkbox with the shared id R.id.checkbox, so the row is
        // found first.
        return (CheckBox) home.findViewById(rowId).findViewById(R.id.checkbox);
    }

    /** The signed-in user's profile as the stand-in server holds it (a plain HTTP call with the app's token). */
    static JSONObject serverProfile() throws Exception {
        Credentials c = Credentials.getInstance();
        HttpURLConnection con = (HttpURLConnection) new URL(BASE + "/me/profile").openConnection();
        // The header carries the access token and TGT id from Credentials, so the server answers
        // for the user the app signed in as.
        con.setRequestProperty("Authorization", "TSSLogin key=x access_token=" + c.getAccessToken() + " id=" + c.getTgtId() + " type=TGT");
        // The "\A" delimiter makes the Scanner return the whole body as one token. The body is a
        // JSON array whose first element is the profile. An error status makes getInputStream
        // throw.
        try (InputStream in = con.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONArray(s.next()).getJSONObject(0);
        }
    }

    /** The latest toast's text; the app's toasts are custom TextViews. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Null when no toast has been shown.
        if (t == null) {
            return null;
        }
        // A TextView toast view gives its own text; otherwise the shadow's recorded text is used.
        return t.getView() instanceof TextView ? ((TextView) t.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    private static String text(View root) {
        // All visible texts under root, joined with "|", so contains checks can span several
        // views.
        return String.join("|", AppDriver.texts(root));
    }

    /** Settings from the menu shows the profile header (name, "Saving since") and the version label. */
    @Test
    public void settingsShowsProfileHeaderAndVersion() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = openSettings(driver, "test@example.com", "password1");
        String shown = text(home.findViewById(R.id.container));
        // The name is shown upper-cased, with a line break between first and last name.
        assertTrue(shown, shown.contains("TAYLOR\nTESTER"));
        // A capitalised month name followed by a four-digit year.
        assertTrue(shown, Pattern.compile("Saving since [A-Z][a-z]+ \\d{4}").matcher(shown).find());
        // The label uses the versionName the package manager reports for the app.
        assertTrue(shown, shown.contains("Version " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName));
    }

    /** A social user unticks "show my total savings"; the server keeps it private and a toast confirms. */
    @Test
    public void hidingTotalSavingsUpdatesTheProfile() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = openSettings(driver, "test@example.com", "password1");
        View row = home.findViewById(R.id.settings_private_total_savings);
        assertEquals("Show my total savings", ((TextView) row.findViewById(R.id.label)).getText().toString());
        // Preconditions: the row starts ticked and the server's flag starts false, so the later
        // assertions can only pass because of the tap.
        assertTrue(checkbox(home, R.id.settings_private_total_savings).isChecked());
        assertFalse(serverProfile().getBoolean("privateTotalSavings"));

        tapRow(driver, home, R.id.settings_private_total_savings);
        // The toast appears once the server update has finished, so the checkbox and the server
        // are checked after it.
        driver.waitUntil("update toast", () -> "Settings updated".equals(toast()));
        assertFalse(checkbox(home, R.id.settings_private_total_savings).isChecked());
        assertTrue(serverProfile().getBoolean("privateTotalSavings"));
    }

    /** The in-app notifications toggle is kept on the device and shown again next time. */
    @Test
    public void notificationsToggleIsKeptInPreferences() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = openSettings(driver, "test@example.com", "password1");
        assertTrue(checkbox(home, R.id.settings_receive_in_app_notifications).isChecked());
        tapRow(driver, home, R.id.settings_receive_in_app_notifications);
        // The stored value defaults to true, so false here means the tap wrote the preference.
        assertFalse(app.getSharedPreferences("pushPrefs", Context.MODE_PRIVATE).getBoolean("pushSetting", true));

        // Leaving and reopening Settings shows that the unticked state is read back from the
        // preference, not kept in the open screen.
        home.onBackPressed();
        driver.pump();
        menu(driver, home, R.id.settings);
        driver.waitUntil("settings again", () -> checkbox(home, R.id.settings_receive_in_app_notifications).getVisibility() == View.VISIBLE);
        assertFalse(checkbox(home, R.id.settings_receive_in_app_notifications).isChecked());
    }

    /** "Clear search history" asks first; Yes empties both the suggestion provider and the app's history. */
    @Test
    public void clearSearchHistoryEmptiesBothStores() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = openSettings(driver, "test@example.com", "password1");
        // Seeds one recent query in the provider and one term in the app's history, so each store
        // has a row to lose.
        new SearchRecentSuggestions(app, SocialSavingsSuggestionProvider.AUTHORITY, SocialSavingsSuggestionProvider.MODE).saveRecentQuery("coffee", null);
        new SearchHistoryManager(app).addTerm("coffee");
        driver.waitUntil("history stored", () -> suggestions() == 1 && historyRows() == 1);

        tapRow(driver, home, R.id.settings_search_suggestions_clear);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The positive button is Yes; the rows are removed only after the confirmation.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.waitUntil("history cleared", () -> suggestions() == 0 && historyRows() == 0);
    }

    private int suggestions() {
        // Counts every row under the provider's suggestions path; try-with-resources closes the
        // cursor.
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://" + SocialSavingsSuggestionProvider.AUTHORITY + "/suggestions"),
                null, null, null, null)) {
            return c.getCount();
        }
    }

    private int historyRows() {
        // A missing database file counts as zero rows.
        if (!app.getDatabasePath("searchhistory.db").exists()) {
            return 0;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("searchhistory.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT * FROM SearchHistoryRecord", null)) {
            return c.getCount();
        } finally {
            // The database is closed in finally, so it is released even if the query throws.
            db.close();
        }
    }

    /** Privacy, California privacy and terms each open their service page in the in-app web view. */
    @Test
    public void legalRowsOpenTheirPagesInTheWebView() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = openSettings(driver, "test@example.com", "password1");
        // rows and pages are parallel arrays, matched by index.
        int[] rows = {R.id.settings_privacy_policy, R.id.settings_ca_privacy_policy, R.id.settings_terms_and_conditions};
        String[] pages = {"/pages/privacy", "/pages/ca-privacy", "/pages/terms"};
        for (int i = 0; i < rows.length; i++) {
            tapRow(driver, home, rows[i]);
            driver.waitUntil("web view", () -> home.findViewById(R.id.web_view) != null);
            WebView web = (WebView) home.findViewById(R.id.web_view);
            // The web view must have loaded the page's path under the server root.
            assertEquals(BASE + pages[i], shadowOf(web).getLastLoadedUrl());
            // Back returns to Settings before the next row is tapped.
            home.onBackPressed();
            driver.pump();
        }
    }

    /** Licenses shows the Apache licence text; Product recalls hands the recalls page to the browser. */
    @Test
    public void licensesAndRecallsRows() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = openSettings(driver, "test@example.com", "password1");
        tapRow(driver, home, R.id.settings_licenses);
        driver.waitUntil("licenses", () -> home.findViewById(R.id.license) != null);
        TextView license = (TextView) home.findViewById(R.id.license);
        assertTrue(license.getText().toString().contains("Apache License"));
        home.onBackPressed();
        driver.pump();

        home.findViewById(R.id.settings_recalls).performClick();
        // peekNextStartedActivity reads the intent the recalls row started without removing it
        // from the queue.
        Intent browser = shadowOf(app).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().contains("product_safety_and_recalls"));
    }

    /** Help from the menu lists the help-centre questions; a tap shows the answer. Accounts' "View help" opens it too. */
    @Test
    public void helpCentreFromMenuAndFromAccounts() throws Exception {
        AppDriver driver = new AppDriver();
        final NewMainActivity home = signedIn(driver, "test@example.com", "password1");
        menu(driver, home, R.id.help);
        ListView list = waitForQuestions(driver, home);
        assertEquals("How do I add an offer?", ((TextView) list.getChildAt(0).findViewById(R.id.question)).getText().toString());
        View answer = list.getChildAt(0).findViewById(R.id.answer);
        // Answers start collapsed; the item click expands the first one.
        assertEquals(View.GONE, answer.getVisibility());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertTrue(((TextView) answer).getText().toString().contains("It goes into your list"));

        // The second half reaches the help centre another way: Settings, the accounts row, then
        // its help link.
        menu(driver, home, R.id.settings);
        driver.waitUntil("settings", () -> home.findViewById(R.id.settings_merge_accounts) != null);
        tapRow(driver, home, R.id.settings_merge_accounts);
        driver.waitUntil("accounts", () -> home.findViewById(R.id.view_help) != null);
        home.findViewById(R.id.view_help).performClick();
        driver.pump();
        waitForQuestions(driver, home);
    }

    private static ListView waitForQuestions(AppDriver driver, final Activity screen) throws Exception {
        driver.waitUntil("help questions", () -> {
            ListView l = (ListView) screen.findViewById(R.id.list);
            // More than three questions, and a first row laid out with its question view, so
            // getChildAt(0) is safe for the caller.
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 3 && l.getChildCount() > 0
                    && l.getChildAt(0).findViewById(R.id.question) != null;
        });
        return (ListView) screen.findViewById(R.id.list);
    }

    /** Feedback from the menu opens the feedback service's page in the browser. */
    @Test
    public void feedbackOpensTheFeedbackPage() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = signedIn(driver, "test@example.com", "password1");
        // Same as menu() but with no pump afterwards; the browser intent is read straight after
        // the click.
        home.findViewById(R.id.action_overflow).performClick();
        home.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.feedback));
        Intent browser = shadowOf(app).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(BASE + "/pages/feedback", browser.getDataString());
    }

    /**
     * The help centre's error path: LoginHelpCenterActivity started before the services have loaded shows
     * the error view; tapping it refreshes the services and the questions appear.
     */
    @Test
    public void loginHelpCentreLoadsAfterRetry() throws Exception {
        AppDriver driver = new AppDriver();
        // The driver resets DataServiceHelper after the application gave its registry manager one: bind the new one.
        ((ServiceRegistryManagerImpl) SocialSavingsApplication.getServiceRegistryManager()).onCreate();
        // The activity is started directly, not through the menu, so the services have not loaded
        // and the error view shows.
        Activity help = driver.start(LoginHelpCenterActivity.createIntent(app));
        View error = help.findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Tapping the error view refreshes the services; the questions then load as in the menu
        // path.
        error.performClick();
        waitForQuestions(driver, help);
    }

    /** Outside the social experience the total-savings row is hidden; the other rows stay. */
    @Test
    public void nonSocialUserHasNoTotalSavingsRow() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = openSettings(driver, "merge@example.com", "password2");
        // For this account the total-savings row and the profile picture are hidden, while the
        // notifications row stays visible.
        assertEquals(View.GONE, home.findViewById(R.id.settings_private_total_savings).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.settings_receive_in_app_notifications).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.profile_pic).getVisibility());
    }
}
