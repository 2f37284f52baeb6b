package com.elvivik.socsav;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.elvivik.socsav.activity.DeveloperSettingsActivity;
import com.elvivik.socsav.activity.LoginActivity;
import com.elvivik.socsav.activity.NewMainActivity;
import com.elvivik.socsav.activity.TargetLoginActivity;
import com.elvivik.socsav.appwidget.BarcodeAppWidgetProvider;
import com.elvivik.socsav.customview.CustomEditTextControl;
import com.elvivik.socsav.util.http.SocsavEnvironment;
import com.elvivik.socsav.widget.NotificationsUtility;
import com.facebook.Session;
import com.lanvenix.http.cache.BitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget, links opened in or shared into the app, the developer settings. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts what the system picks for an outside intent (a tapped link, shared text), as the manifest routes it. */
    private Activity open(AppDriver driver, Intent intent) {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, ri);
        intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        return driver.start(intent);
    }

    /** The user leaves the app, then follows the outside intent, until the main screen shows the text expected. */
    private void follow(final AppDriver driver, Intent intent, final String expected) throws Exception {
        driver.finishAll();
        open(driver, intent);
        driver.waitUntil(intent + " shows " + expected, () -> driver.current() instanceof NewMainActivity
                && AppDriver.texts(driver.current().findViewById(R.id.container)).contains(expected));
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static Intent shared(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Robolectric's widget host leaves out updateAppWidget(ComponentName, RemoteViews), which the widget uses; the
     * system applies such an update to every widget of that provider, as this does.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** A widget added after sign-in draws the saved barcode; tapping it opens the app. */
    @Test
    @Config(shadows = WidgetHost.class)
    public void widgetShowsTheSavedBarcodeAndOpensTheApp() throws Exception {
        AppDriver driver = new AppDriver();
        SettingsTest.signedIn(driver, "test@example.com", "password1");
        driver.finishAll();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        final int id = widgets.createWidget(BarcodeAppWidgetProvider.class, R.layout.barcode_widget_default);
        driver.waitUntil("barcode on the widget", () -> {
            ImageView barcode = (ImageView) widgets.getViewFor(id).findViewById(R.id.barcode);
            return barcode.getVisibility() == View.VISIBLE && barcode.getDrawable() != null;
        });
        View widget = widgets.getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.message).getVisibility());

        widget.findViewById(R.id.content).performClick();
        Intent started = shadowOf(app).peekNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    /** With no barcode saved (never signed in) the widget shows its message. */
    @Test
    @Config(shadows = WidgetHost.class)
    public void widgetWithoutSavedBarcodeShowsTheMessage() throws Exception {
        AppDriver driver = new AppDriver();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets.createWidget(BarcodeAppWidgetProvider.class, R.layout.barcode_widget_default);
        View added = widgets.getViewFor(id);
        driver.waitUntil("the widget's update", () -> widgets.getViewFor(id) != added);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.message).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.barcode).getVisibility());
    }

    /**
     * Each link form opens its screen for a signed-in user: browse, a collection, an offer and a friend (links
     * with campaign parameters), the short offer, collection and category-search forms, and my list.
     */
    @Test
    public void linksOpenTheirScreens() throws Exception {
        AppDriver driver = new AppDriver();
        SettingsTest.signedIn(driver, "test@example.com", "password1");
        String[][] cases = {
                {"https://app-secure.example/browse", "Food & Drink"},
                {"https://app-secure.example/featured/101?cpng=spring", "Coffee Pods"},
                {"https://app-secure.example/offer/1?ref=email", "Medium roast beans from high-altitude farms."},
                {"http://app.example/friend/1002?ref=fb", "Jordan Rivera"},
                {"https://app-secure.example/o/whole-bean-coffee/-/1", "Medium roast beans from high-altitude farms."},
                {"https://app-secure.example/f/snack-attack/-/103", "Kettle Chips"},
                {"https://app-secure.example/c/Coffee/-/", "Cold Brew & Creamer Bundle"},
                {"https://app-secure.example/mycartwheel", "40512345678901"}};
        for (String[] c : cases) {
            follow(driver, link(c[0]), c[1]);
        }
    }

    /** A link shared into the app as text opens its offer; shared text without a link opens the app as usual. */
    @Test
    public void sharedTextOpensTheLinkedOffer() throws Exception {
        AppDriver driver = new AppDriver();
        SettingsTest.signedIn(driver, "test@example.com", "password1");
        follow(driver, shared("https://app-secure.example/offer/2"), "Single-serve pods, fits most brewers.");
        follow(driver, shared("see you at the store"), "40512345678901");
    }

    /** For a signed-out user, the link is kept through sign-in, which then opens the linked offer. */
    @Test
    public void linkFollowedWhileSignedOutOpensAfterSignIn() throws Exception {
        final AppDriver driver = new AppDriver();
        Activity login = open(driver, link("https://app-secure.example/offer/1"));
        login.findViewById(R.id.get_started).performClick();
        driver.pump();
        login.findViewById(R.id.target_login_btn).performClick();
        driver.waitUntil("sign-in screen", () -> driver.current() instanceof TargetLoginActivity);
        Activity tgt = driver.current();
        ((CustomEditTextControl) tgt.findViewById(R.id.email)).setText("test@example.com");
        ((CustomEditTextControl) tgt.findViewById(R.id.password)).setText("password1");
        tgt.findViewById(R.id.signin).performClick();
        SettingsTest.dismissExpiredReport(driver);
        final Activity home = driver.current();
        driver.waitUntil("the linked offer", () -> AppDriver.texts(home.findViewById(R.id.container))
                .contains("Medium roast beans from high-altitude farms."));
    }

    /** The developer opens the hidden screen with an explicit intent (the manifest exports it), as "am start -n" does. */
    private PreferenceActivity developerSettings(AppDriver driver) {
        return (PreferenceActivity) driver.start(new Intent().setClassName(app, DeveloperSettingsActivity.class.getName()));
    }

    /** Taps the row of the preference with the given key in the settings list. */
    private static Preference tap(AppDriver driver, PreferenceActivity screen, int keyId) {
        String key = screen.getString(keyId);
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                driver.pump();
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Private adding on and off (server and toast), reset notifications, clear cache, custom analytics server. */
    @Test
    public void developerSettingsActions() throws Exception {
        final AppDriver driver = new AppDriver();
        NewMainActivity home = SettingsTest.signedIn(driver, "test@example.com", "password1");
        PreferenceActivity dev = developerSettings(driver);

        tap(driver, dev, R.string.developer_settings_key_private_adding_on);
        driver.waitUntil("private adding on", () -> "Private adding is on for Taylor Tester.".equals(SettingsTest.toast()));
        assertTrue(SettingsTest.serverProfile().getBoolean("allowPrivateAdding"));
        tap(driver, dev, R.string.developer_settings_key_private_adding_off);
        driver.waitUntil("private adding off", () -> "Private adding is off for Taylor Tester.".equals(SettingsTest.toast()));
        assertFalse(SettingsTest.serverProfile().getBoolean("allowPrivateAdding"));

        NotificationsUtility.setLastPollTime(System.currentTimeMillis(), app);
        assertFalse(NotificationsUtility.checkUnreadNotifications(app));
        tap(driver, dev, R.string.developer_settings_key_reset_notification_time);
        assertTrue(NotificationsUtility.checkUnreadNotifications(app));

        BitmapCache.getSingleton().putBitmap("http://img.example/a.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 60000);
        tap(driver, dev, R.string.developer_settings_key_clear_cache);
        driver.waitUntil("cache cleared", () -> BitmapCache.getSingleton().getBitmap("http://img.example/a.png") == null);

        EditTextPreference proxy = (EditTextPreference) tap(driver, dev, R.string.developer_settings_key_custom_omniture_server);
        proxy.getEditText().setText("bloodhound.example:8080");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Preference use = tap(driver, dev, R.string.developer_settings_key_use_custom_omniture_server);
        assertTrue(use.getSummary().toString().startsWith("Currently using Bloodhound server"));
        dev.finish();
        driver.pump();
        ShadowLog.clear();
        SettingsTest.menu(driver, home, R.id.settings);
        assertTrue(AppDriver.tracked("@bloodhound.example:8080"));
    }

    /**
     * Picking another environment stores it, empties the service registry (reloaded for the new environment),
     * drops the Facebook session and runs the logout task, which closes the screen.
     */
    @Test
    public void switchingEnvironmentLogsOut() throws Exception {
        final AppDriver driver = new AppDriver();
        SettingsTest.signedIn(driver, "test@example.com", "password1");
        final PreferenceActivity dev = developerSettings(driver);
        assertEquals("DEV", tap(driver, dev, R.string.developer_settings_key_environment).getSummary());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(SocsavEnvironment.Environment.TEST.ordinal());
        driver.waitUntil("screen closed", dev::isFinishing);
        assertEquals(SocsavEnvironment.Environment.TEST, SocsavEnvironment.getEnvironment());
        assertNull(SocialSavingsApplication.getServiceRegistryManager().getServiceRegistry());
        assertNull(Session.getActiveSession());
    }
}
