/*
 * Drives the app end to end under Robolectric through its start, the sign-in panel, each sign-in
 * kind, account creation and password reset. It checks the screens shown, alert and toast texts,
 * started services and replies from the local HTTP server. Each test gets a new AppDriver in
 * start, and end has it finish every activity, so no screen carries over to the next test. Tests
 * reach a screen through a chain of static helpers: openSignInPanel, then openTgtSignIn, then
 * signInWith, then closeExpiredReport. After a click that leads to another screen or a server
 * reply, waitUntil or pump runs before any assertion. http calls the same server directly, either
 * to set up its state or to check what the app did there.
 */
package com.elvivik.socsav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elvivik.socsav.activity.ExpiredOffersActivity;
import com.elvivik.socsav.activity.LoginActivity;
import com.elvivik.socsav.activity.NewMainActivity;
import com.elvivik.socsav.activity.ResetPasswordActivity;
import com.elvivik.socsav.activity.TargetLoginActivity;
import com.elvivik.socsav.activity.WebviewActivityNoNav;
import com.elvivik.socsav.customview.CustomEditTextControl;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.util.SharedPrefsUtil;
import com.facebook.Session;
import com.google.android.gms.common.api.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start, the sign-in panel, the sign-in kinds, account creation and password reset. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The Robolectric application, used for system services, string lookups and, through shadowOf,
     * to see which services and activities were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Replaced in every start, so it only holds the screens of the running test.
     */
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void end() {
        // Runs after failed tests too, so a test that stops midway still leaves no open activities
        // behind.
        driver.finishAll();
    }

    /** A fresh start shows the intro and "Get started"; a TGT sign-in opens the home screen. */
    @Test
    public void freshStartShowsIntroThenTgtSignInOpensHome() throws Exception {
        // On a fresh start the first screen is LoginActivity, showing the intro with "Get
        // started".
        Activity login = driver.launch();
        assertTrue(login instanceof LoginActivity);
        assertTrue(AppDriver.texts(login.getWindow().getDecorView()).contains("Get started"));
        login.findViewById(R.id.get_started).performClick();
        // The sign-in buttons are not checked right after the click; the test waits until
        // target_login_btn becomes VISIBLE.
        driver.waitUntil("sign-in buttons", () -> login.findViewById(R.id.target_login_btn).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.target_login_btn).performClick();
        driver.waitUntil("TGT sign-in screen", () -> driver.current() instanceof TargetLoginActivity);
        signInWith(driver.current(), "test@example.com", "password1");

        // This account's first sign-in shows the expired-offers report before home, and
        // closeExpiredReport dismisses it.
        NewMainActivity home = closeExpiredReport(driver);
        assertTrue(home.findViewById(R.id.barcode_image) != null);
    }

    /** A saved TGT sign-in fetches the root signed in and opens the home screen on the saved offers. */
    @Test
    public void savedSignInOpensHomeOnSavedOffers() throws Exception {
        // Signs in once so the sign-in is saved in preferences. endProcess then drops the
        // activities and singletons, so the next launch can only go on what was saved.
        signInTester(driver);
        endProcess();

        driver.launch();
        driver.waitUntil("home screen", () -> driver.current() instanceof NewMainActivity);
        // Model is rebuilt after forgetSingletons, so an authenticated Model with a signOut
        // service shows the relaunch fetched the root signed in.
        assertTrue(Model.getInstance().isAuthenticated());
        assertNotNull(Model.getInstance().getServiceByName(RestService.ServiceName.signOut));
        Activity home = driver.current();
        // The offers load after home opens, so the test waits for a saved offer's title instead of
        // asserting at once.
        driver.waitUntil("saved offers", () -> AppDriver.texts(home.getWindow().getDecorView()).contains("Green Tea Sampler"));
    }

    /** Offline at launch, the no-network message shows and the start screen closes. */
    @Test
    public void offlineLaunchShowsNoNetworkAndCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the device appears offline here.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Finishing in onCreate, the screen is never started or resumed: built as the system runs it.
        Activity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().get();
        // Only create ran, so isFinishing proves LoginActivity gave up during onCreate.
        assertTrue(login.isFinishing());
        assertTrue(AppDriver.texts(ShadowToast.getLatestToast().getView()).contains("No connection"));
    }

    /** The intro pages swipe; "Get started" opens the sign-in panel; Back hides it again. */
    @Test
    public void introSwipesAndGetStartedOpensSignInPanel() throws Exception {
        Activity login = driver.launch();
        ViewFlipper pages = (ViewFlipper) login.findViewById(R.id.loginViewFlipper);
        // The intro flipper holds four pages.
        assertEquals(4, pages.getChildCount());
        // A drag from x 600 to 100 moves to page 1, and the reverse drag from 100 to 600 returns
        // to page 0.
        swipe(login, 600, 100);
        assertEquals(1, pages.getDisplayedChild());
        swipe(login, 100, 600);
        assertEquals(0, pages.getDisplayedChild());

        View panel = login.findViewById(R.id.login_fragment);
        login.findViewById(R.id.get_started).performClick();
        // pump lets the click's queued work run before isShown is checked.
        driver.pump();
        assertTrue(panel.isShown());
        assertEquals(View.GONE, login.findViewById(R.id.get_started).getVisibility());

        // While the panel is shown, Back only hides the panel; it does not close the screen.
        login.onBackPressed();
        driver.pump();
        assertFalse(panel.isShown());
        assertTrue(pages.isShown());
        assertEquals(View.VISIBLE, login.findViewById(R.id.get_started).getVisibility());

        // Turning the device re-creates the screen with the same four pages.
        login.recreate();
        // recreate makes a new instance, so the check reads driver.current() rather than the old
        // login reference.
        driver.pump();
        assertEquals(4, ((ViewFlipper) driver.current().findViewById(R.id.loginViewFlipper)).getChildCount());
    }

    /** An empty e-mail or a password under 8 characters (after trim) is refused before any request. */
    @Test
    public void tgtSignInRefusesBadInputWithoutRequest() throws Exception {
        Activity tgt = openTgtSignIn(driver);
        // There are three bad pairs. The first has an empty e-mail. "passwd7" has 7 characters. "
        // pass7  " has 9 characters but only 5 after trimming, so the length check is made on the
        // trimmed value.
        String[][] inputs = {{"", "password1"}, {"test@example.com", "passwd7"}, {"test@example.com", "  pass7  "}};
        for (String[] in : inputs) {
            signInWith(tgt, in[0], in[1]);
            assertEquals("Your email or password is incorrect.", alertMessage());
            // No started service means no request left the app.
            assertNull(shadowOf(app).peekNextStartedService());
            // Dismissing clears the screen before the next pair is tried.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        assertTrue(driver.current() instanceof TargetLoginActivity);
    }

    /** A wrong password answered by the server shows its alert; the sixth answer (NA1024) offers a reset. */
    @Test
    public void tgtSignInServerErrorsAndResetOffer() throws Exception {
        Activity tgt = openTgtSignIn(driver);
        signInWith(tgt, "test@example.com", "wrongpass1");
        // Unlike the refused inputs, this attempt starts the service, so the request does go to
        // the server.
        assertNotNull(shadowOf(app).peekNextStartedService());
        driver.waitUntil("server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Your email or password is incorrect.", alertMessage());
        assertTrue(driver.current() instanceof TargetLoginActivity);

        // Four more failed sign-ins go straight to the server. Added to the one from the screen
        // that makes five, so the next attempt gets the sixth answer.
        for (int i = 0; i < 4; i++) {
            http("POST", "/auth/signin", "TSSLogin key=x type=TGT", "{\"username\":\"test@example.com\",\"password\":\"nope\"}");
        }
        // Cleared so the wait below sees the new alert and not the earlier one.
        ShadowAlertDialog.reset();
        signInWith(tgt, "test@example.com", "password1");
        driver.waitUntil("reset offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your password needs to be reset before you can sign in.", shadowOf(offer).getMessage().toString());
        // The positive button opens ResetPasswordActivity with the typed e-mail already filled in.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.pump();
        Activity reset = driver.current();
        assertTrue(reset instanceof ResetPasswordActivity);
        assertEquals("test@example.com", ((CustomEditTextControl) reset.findViewById(R.id.email)).getText());
    }

    /** Facebook sign-in through the SDK's login, on to the server's signIn and the home screen. */
    @Test
    public void facebookSignInOpensHome() throws Exception {
        // Without this, the tutorial could cover the home screen while the test waits for it.
        tutorialSeenBefore();
        Activity login = openSignInPanel(driver);
        login.findViewById(R.id.facebook_login_btn).performClick();
        driver.waitUntil("home screen", () -> driver.current() instanceof NewMainActivity);
        assertTrue(Session.getActiveSession().isOpened());
        // The sign-in kind is stored in shared preferences as "FB".
        assertEquals("FB", new SharedPrefsUtil(app).getStringFromSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY));
        driver.waitUntil("profile", () -> Model.getInstance().getMyProfile() != null);
        // The profile arrives after home opens, and its first active account records the sign-in
        // kind.
        assertEquals("FB", Model.getInstance().getMyProfile().activeAccounts.get(0).type);
    }

    /** Google sign-in through the account chooser, on to the server's signIn and the home screen. */
    @Test
    public void googleSignInOpensHome() throws Exception {
        tutorialSeenBefore();
        signInWithGoogle(driver, "riley@gmail.example");
        driver.waitUntil("profile", () -> Model.getInstance().getMyProfile() != null);
        assertEquals("GGL", Model.getInstance().getMyProfile().activeAccounts.get(0).type);
    }

    /** Creating a TGT account signs the new user in; the server then knows the account. */
    @Test
    public void createAccountSignsIn() throws Exception {
        tutorialSeenBefore();
        Activity login = openSignInPanel(driver);
        fillCreateForm(login, "Ada", "Lovelace", "ada@example.com", "Engines42");
        login.findViewById(R.id.create).performClick();
        driver.waitUntil("home screen", () -> driver.current() instanceof NewMainActivity);
        driver.waitUntil("profile", () -> Model.getInstance().getMyProfile() != null);
        assertEquals("Ada", Model.getInstance().getMyProfile().firstName);
        // A direct sign-in with the new credentials returning 200 proves the server stored the
        // account with this password.
        assertTrue(http("POST", "/auth/signin", "TSSLogin key=x type=TGT", "{\"username\":\"ada@example.com\",\"password\":\"Engines42\"}").startsWith("200"));
    }

    /** A name outside Latin-1 reaches the server as typed (the body is sent as UTF-8). */
    @Test
    public void createAccountKeepsANameOutsideLatin1() throws Exception {
        tutorialSeenBefore();
        Activity login = openSignInPanel(driver);
        // Both names contain letters outside Latin-1, so any loss in encoding would change them.
        fillCreateForm(login, "Łucja", "Dvořák", "lucja@example.com", "Engines42");
        login.findViewById(R.id.create).performClick();
        driver.waitUntil("profile", () -> Model.getInstance().getMyProfile() != null);
        assertEquals("Łucja", Model.getInstance().getMyProfile().firstName);
    }

    /** Each form check shows its alert without a request; a taken e-mail shows the server's message. */
    @Test
    public void createAccountFormChecks() throws Exception {
        Activity login = openSignInPanel(driver);
        // Each case breaks one field, in the order of messages below. "Eng42" and "enginesonly"
        // both expect the same password_invalid message.
        String[][] cases = {
                {"", "Lovelace", "ada@example.com", "Engines42"},
                {"Ada", "", "ada@example.com", "Engines42"},
                {"Ada", "Lovelace", "", "Engines42"},
                {"Ada", "Lovelace", "ada@example", "Engines42"},
                {"Ada", "Lovelace", "ada@example.com", ""},
                {"Ada", "Lovelace", "ada@example.com", "Eng42"},
                {"Ada", "Lovelace", "ada@example.com", "enginesonly"}};
        String[] messages = {string(R.string.target_create_firstname_empty), string(R.string.target_create_lastname_empty),
                string(R.string.target_create_email_empty), string(R.string.target_create_email_invalid),
                string(R.string.target_create_password_empty), string(R.string.target_create_password_invalid),
                string(R.string.target_create_password_invalid)};
        // Alerts are not cleared inside the loop; alertMessage reads the latest one, which is the
        // one this click showed.
        for (int i = 0; i < cases.length; i++) {
            fillCreateForm(login, cases[i][0], cases[i][1], cases[i][2], cases[i][3]);
            login.findViewById(R.id.create).performClick();
            assertEquals(messages[i], alertMessage());
            assertNull(shadowOf(app).peekNextStartedService());
        }
        // Cleared so the wait below sees the server's alert, not the last form alert.
        ShadowAlertDialog.reset();
        fillCreateForm(login, "Taylor", "Again", "test@example.com", "Password9");
        login.findViewById(R.id.create).performClick();
        driver.waitUntil("server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("An account already exists for test@example.com.", alertMessage());
        // After the refusal the app stays on LoginActivity.
        assertTrue(driver.current() instanceof LoginActivity);
    }

    /** "Forgot password" sends the reset and shows the server's message; OK closes the screen. */
    @Test
    public void resetPasswordShowsServerMessage() throws Exception {
        Activity tgt = openTgtSignIn(driver);
        ((CustomEditTextControl) tgt.findViewById(R.id.email)).setText("test@example.com");
        // The e-mail typed here carries into the reset screen, so submit is clicked there without
        // typing again.
        tgt.findViewById(R.id.forgot_password).performClick();
        driver.pump();
        Activity reset = driver.current();
        assertTrue(reset instanceof ResetPasswordActivity);
        reset.findViewById(R.id.submit).performClick();
        driver.waitUntil("server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("We sent instructions for resetting your password to test@example.com.", alertMessage());
        // The negative button closes the reset screen and returns to TargetLoginActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.pump();
        assertTrue(driver.current() instanceof TargetLoginActivity);
    }

    /** A blank or malformed e-mail is refused before any request; an unknown one shows the server's message. */
    @Test
    public void resetPasswordEmailChecks() throws Exception {
        Activity tgt = openTgtSignIn(driver);
        tgt.findViewById(R.id.forgot_password).performClick();
        driver.pump();
        Activity reset = driver.current();
        // The cases are a blank address and "nobody@", and each has its own message.
        String[][] cases = {{"", string(R.string.reset_password_email_empty)}, {"nobody@", string(R.string.reset_password_email_invalid)}};
        for (String[] c : cases) {
            ((CustomEditTextControl) reset.findViewById(R.id.email)).setText(c[0]);
            reset.findViewById(R.id.submit).performClick();
            assertEquals(c[1], alertMessage());
            assertNull(shadowOf(app).peekNextStartedService());
        }
        // Cleared so the wait below sees the server's alert, not the earlier form alerts.
        ShadowAlertDialog.reset();
        ((CustomEditTextControl) reset.findViewById(R.id.email)).setText("nobody@example.com");
        reset.findViewById(R.id.submit).performClick();
        driver.waitUntil("server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("We could not find an account for that e-mail address.", alertMessage());
        // The server's refusal keeps the user on ResetPasswordActivity.
        assertTrue(driver.current() instanceof ResetPasswordActivity);
    }

    /** The Terms and Privacy links on the sign-in panel open the pages the root services name. */
    @Test
    public void termsAndPrivacyLinksOpenTheirPages() throws Exception {
        Activity login = openSignInPanel(driver);
        int[] links = {R.id.target_terms_link, R.id.target_privacy_link};
        String[] pages = {"/pages/terms", "/pages/privacy"};
        for (int i = 0; i < links.length; i++) {
            TextView link = (TextView) login.findViewById(links[i]);
            // The link's first URLSpan is clicked, and the VIEW intent it starts is read through
            // the application's shadow.
            URLSpan span = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0];
            span.onClick(link);
            Intent browser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            String url = browser.getData().toString();
            assertTrue(url, url.endsWith(pages[i]));
            // The path from "/pages/" on is fetched directly, showing that the server serves the
            // page the link names.
            assertTrue(http("GET", url.substring(url.indexOf("/pages/")), null, null).startsWith("200"));
        }
    }

    /**
     * On the store's guest Wi-Fi a sign-in meets the portal; once the portal page is parsed, the terms page opens
     * in WebviewActivityNoNav; after closing it the sign-in goes through. (The portal itself is a network device.)
     */
    @Test
    public void wifiRedirectOpensPortalPage() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Target Guest Wi-Fi");
        // The WifiManager reports this SSID as the current connection.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Activity tgt = openTgtSignIn(driver);
        signInWith(tgt, "test@example.com", "password1");
        // The request meets the portal: answer it as the service does once it has parsed the portal's page.
        Intent request = shadowOf(app).getNextStartedService();
        CartwheelAPIIntentService service = new CartwheelAPIIntentService();
        Field page = CartwheelAPIIntentService.class.getDeclaredField("responseString");
        page.setAccessible(true);
        // The private responseString field is set by reflection to a page with one link.
        page.set(service, "<html><body><a href=\"http://guestlogin.example/accept?store=1\">Accept</a></body></html>");
        Method parse = CartwheelAPIIntentService.class.getDeclaredMethod("parseRedirectString", org.apache.http.HttpResponse.class);
        parse.setAccessible(true);
        Bundle answer = new Bundle();
        answer.putString(CartwheelAPIIntentService.METHOD_TYPE_KEY, request.getStringExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY));
        // parseRedirectString is called with a null response and reads the page set above; its
        // result goes under METHOD_EXCEPTION_KEY. The method type is copied from the request so
        // the app matches the reply. The reply is then sent through the request's ResultReceiver
        // with code 302.
        answer.putString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY, (String) parse.invoke(service, (Object) null));
        ((ResultReceiver) request.getParcelableExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK)).send(302, answer);

        driver.waitUntil("portal page", () -> driver.current() instanceof WebviewActivityNoNav);
        Activity portal = driver.current();
        // The web view loads the href taken from the page.
        assertEquals("http://guestlogin.example/accept?store=1", shadowOf((WebView) portal.findViewById(R.id.web_view)).getLastLoadedUrl());
        portal.findViewById(R.id.webviewCloseText).performClick();
        driver.pump();
        // Closing the portal returns to the same TargetLoginActivity instance.
        assertTrue(driver.current() == tgt);
        // The fields still hold the earlier input, so clicking signin again repeats the sign-in,
        // and it now reaches the expired-offers report.
        tgt.findViewById(R.id.signin).performClick();
        closeExpiredReport(driver);
    }

    // ---- helpers ----

    /** Ends the app's process as the system does: activities and memory go, saved preferences stay. */
    private void endProcess() throws Exception {
        // Activities are finished before forgetSingletons runs, so no open screen keeps using old
        // singletons.
        driver.finishAll();
        AppDriver.forgetSingletons();
    }

    /** Signs test@example.com in from the start; the report of expired offers its first sign-in brings is closed. */
    static NewMainActivity signInTester(AppDriver driver) throws Exception {
        // Returns the home screen, on which further steps can run.
        signInWith(openTgtSignIn(driver), "test@example.com", "password1");
        return closeExpiredReport(driver);
    }

    /**
     * Waits for the report, dismisses it, then waits for home and returns it; the caller must
     * expect this report.
     */
    static NewMainActivity closeExpiredReport(AppDriver driver) throws Exception {
        driver.waitUntil("expired offers report", () -> driver.current() instanceof ExpiredOffersActivity);
        driver.current().findViewById(R.id.btn_expired_offers_dismiss).performClick();
        driver.pump();
        driver.waitUntil("home screen", () -> driver.current() instanceof NewMainActivity);
        return (NewMainActivity) driver.current();
    }

    /** From the start: Google, the account chooser with the given account, on to the home screen. */
    static NewMainActivity signInWithGoogle(AppDriver driver, String accountName) throws Exception {
        // The account name is typed into the chooser's first EditText, and its first Button is
        // clicked; both are found by type because the chooser's ids are not used.
        openSignInPanel(driver).findViewById(R.id.google_btn).performClick();
        driver.waitUntil("account chooser", () -> driver.current() instanceof SignInActivity);
        View chooser = driver.current().getWindow().getDecorView();
        findFirst(chooser, EditText.class).setText(accountName);
        findFirst(chooser, android.widget.Button.class).performClick();
        driver.waitUntil("home screen", () -> driver.current() instanceof NewMainActivity);
        return (NewMainActivity) driver.current();
    }

    /**
     * The first-use tutorial was seen on this device before: a new user's empty list would otherwise bring it over
     * the home screen at a moment that varies with the server's answers.
     */
    static void tutorialSeenBefore() {
        // Sets the flag on SocialSavingsApplication before the screens that read it open.
        SocialSavingsApplication.setTutorialSeen(true);
    }

    /**
     * Launches the app, clicks "Get started" and waits for the sign-in buttons; the returned
     * LoginActivity shows the panel.
     */
    static Activity openSignInPanel(AppDriver driver) throws Exception {
        Activity login = driver.launch();
        login.findViewById(R.id.get_started).performClick();
        driver.waitUntil("sign-in buttons", () -> login.findViewById(R.id.target_login_btn).getVisibility() == View.VISIBLE);
        return login;
    }

    /**
     * Returns the TargetLoginActivity once it is the current screen.
     */
    static Activity openTgtSignIn(AppDriver driver) throws Exception {
        openSignInPanel(driver).findViewById(R.id.target_login_btn).performClick();
        driver.waitUntil("TGT sign-in screen", () -> driver.current() instanceof TargetLoginActivity);
        return driver.current();
    }

    /**
     * Only types and clicks, without waiting; callers wait for whatever result they expect.
     */
    static void signInWith(Activity tgt, String email, String password) {
        ((CustomEditTextControl) tgt.findViewById(R.id.email)).setText(email);
        ((CustomEditTextControl) tgt.findViewById(R.id.password)).setText(password);
        tgt.findViewById(R.id.signin).performClick();
    }

    private static void fillCreateForm(Activity login, String first, String last, String email, String password) {
        // The fields are found inside create_account_container because R.id.email is also used on
        // other screens.
        View form = login.findViewById(R.id.create_account_container);
        ((CustomEditTextControl) form.findViewById(R.id.first_name)).setText(first);
        ((CustomEditTextControl) form.findViewById(R.id.last_name)).setText(last);
        ((CustomEditTextControl) form.findViewById(R.id.email)).setText(email);
        ((CustomEditTextControl) form.findViewById(R.id.password)).setText(password);
    }

    /**
     * A down and an up event 100 ms apart at y 300; the direction comes from fromX compared with
     * toX.
     */
    private static void swipe(Activity activity, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /**
     * Resolves text from the app's resources, so expected messages follow the resource file.
     */
    private String string(int id) {
        return app.getString(id);
    }

    /**
     * Returns null when no alert has been shown since the last reset.
     */
    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Searches depth first, checking the root before its children, and returns the first match or
     * null.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T findFirst(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = findFirst(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A plain call to the stand-in server: "code body". */
    static String http(String method, String path, String auth, String body) throws Exception {
        // The URL is made of AppDriver.PORT, the server's ROOT_PATH and the given path.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppDriver.PORT + stubserver.StubServer.ROOT_PATH + path).openConnection();
        c.setRequestMethod(method);
        if (auth != null) {
            c.setRequestProperty("Authorization", auth);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // For codes of 400 or more the body is read from the error stream, which may be null.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        // The delimiter \A makes the whole stream one token.
        Scanner text = in == null ? null : new Scanner(in, "UTF-8").useDelimiter("\\A");
        // Gives the code and body, such as "200 {...}". An empty body leaves a trailing space, as
        // in "404 ".
        return code + " " + (text != null && text.hasNext() ? text.next() : "");
    }
}
