package com.elvivik.socsav;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivik.socsav.activity.ExpiredOffersActivity;
import com.elvivik.socsav.activity.NewMainActivity;
import com.elvivik.socsav.activity.TutorialActivity;
import com.elvivik.socsav.fragment.BrowseFragment;
import com.elvivik.socsav.fragment.MyBarcodeFragment;
import com.elvivik.socsav.fragment.OfferCardFragment;
import com.elvivik.socsav.fragment.OfferDetailsFragment;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.navigation.NavDrawerItem;
import com.elvivik.socsav.navigation.NavigationDrawerFragment;
import com.elvivik.socsav.util.SwipeRefreshHelper;
import com.elvivik.socsav.widget.MyOffersListAdapter;
import com.elvivik.socsav.widget.OfferCardAdapter;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen with the barcode and the saved offers, from sign-in through the app's own screens.
 * A tall screen, so every row of the list is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MyListTest {

    private static final String API = "http://localhost:" + AppDriver.PORT + "/ssa/cwlservice/api/v6";

    /** The home screen draws the PDF417 of the profile's barcode id, lists the saved offers, and saves the barcode. */
    @Test
    public void homeShowsBarcodeAndSavedOffersAndRefreshes() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);
        MyBarcodeFragment list = myList(home);

        assertEquals("40512345678901", decode(((BitmapDrawable) ((ImageView) home.findViewById(R.id.barcode_image)).getDrawable()).getBitmap()));
        List<String> texts = AppDriver.texts(list.getView());
        assertTrue(texts.toString(), texts.contains("40512345678901") && texts.contains("You have saved $42.75"));
        assertTrue(texts.toString(), texts.contains("Green Tea Sampler") && texts.contains("Apple Juice"));
        driver.waitUntil("the offer's image", () -> ((ImageView) row(list, "Green Tea Sampler").findViewById(R.id.productImage)).getDrawable() != null);
        byte[] saved = Files.readAllBytes(home.getFileStreamPath("barcode_image").toPath());
        assertEquals("40512345678901", decode(BitmapFactory.decodeByteArray(saved, 0, saved.length)));

        // Each pull to refresh shows the changes made elsewhere (on another device).
        String otherDevice = token("test@example.com", "password1");
        api("POST", "/me/offers/1", otherDevice);
        refresh(driver, list);
        driver.waitUntil("the refreshed list", () -> offerTitles(list).equals(Arrays.asList("Green Tea Sampler", "Apple Juice", "Whole Bean Coffee")));
        api("DELETE", "/me/offers/3", otherDevice);
        refresh(driver, list);
        driver.waitUntil("the list refreshed again", () -> offerTitles(list).equals(Arrays.asList("Apple Juice", "Whole Bean Coffee")));
    }

    /** The grid button switches the saved offers to cards and back to the list. */
    @Test
    public void gridButtonSwitchesBetweenListAndCards() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);
        MyBarcodeFragment list = myList(home);

        home.findViewById(R.id.btn_grid).performClick();
        driver.pump();
        assertTrue(adapter(list) instanceof OfferCardAdapter);
        assertTrue(AppDriver.texts(list.getView()).contains("Green Tea Sampler"));

        home.findViewById(R.id.btn_grid).performClick();
        driver.pump();
        assertTrue(adapter(list) instanceof MyOffersListAdapter);
        assertEquals(Arrays.asList("Green Tea Sampler", "Apple Juice"), offerTitles(list));
    }

    /** "Remove" on a row takes the offer off the list, on screen and on the server. */
    @Test
    public void removeOnRowTakesOfferOffTheList() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);
        MyBarcodeFragment list = myList(home);

        row(list, "Green Tea Sampler").findViewById(R.id.removeButtonHolder).performClick();
        driver.waitUntil("the list without the offer", () -> offerTitles(list).equals(Arrays.asList("Apple Juice")));
        assertEquals(Arrays.asList(7), savedOfferIds());
    }

    /** An offer whose limit is reached is removed only after the user confirms; Cancel keeps it. */
    @Test
    public void removingOfferAtItsLimitAsksFirst() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);
        MyBarcodeFragment list = myList(home);
        redeemInStore("1001", 3);
        refresh(driver, list);
        driver.waitUntil("the refreshed list", () -> ((Offer) adapter(list).getItem(0)).limitReached);

        row(list, "Green Tea Sampler").findViewById(R.id.removeButtonHolder).performClick();
        AlertDialog ask = driver.dialog("the confirmation");
        assertEquals(home.getString(R.string.delete_offer_limit_reached_message), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.pump();
        assertEquals(Arrays.asList(3, 7), savedOfferIds());

        // Asked again and the screen re-created (a turn of the device): the dialog that comes back, which
        // could not remove the offer, is closed, and the remove button asks anew.
        row(list, "Green Tea Sampler").findViewById(R.id.removeButtonHolder).performClick();
        driver.dialog("the confirmation");
        home.recreate();
        driver.pump();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        MyBarcodeFragment again = myList(driver.current());
        driver.waitUntil("the list again", () -> again.getView() != null && offerTitles(again).size() == 2);

        row(again, "Green Tea Sampler").findViewById(R.id.removeButtonHolder).performClick();
        driver.dialog("the confirmation").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.waitUntil("the list without the offer", () -> offerTitles(again).equals(Arrays.asList("Apple Juice")));
        assertEquals(Arrays.asList(7), savedOfferIds());
    }

    /** Remove-all asks, then empties the list on screen and on the server. */
    @Test
    public void removeAllEmptiesTheListAfterConfirmation() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);
        MyBarcodeFragment list = myList(home);

        home.findViewById(R.id.btn_remove_all).performClick();
        driver.pump();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.clear_cartwheel_message), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.waitUntil("an empty list", () -> adapter(list) instanceof MyOffersListAdapter && adapter(list).getCount() == 0);
        assertEquals(Arrays.asList(), savedOfferIds());
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_offers_banner).getVisibility());
    }

    /** Scan in the drawer; the scanner looks the product up and its offer opens in details. */
    @Test
    public void scanOpensTheMatchingOffer() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);

        CaptureActivity scanner = openScanner(driver, home);
        scan(scanner, "041560000040");
        driver.waitUntil("offer details", () -> driver.current() == home && top(home) instanceof OfferDetailsFragment);
        driver.waitUntil("the offer's title", () -> AppDriver.texts(top(home).getView()).contains("Kettle Chips"));
    }

    /** Back in the scanner changes nothing; no exact match offers a new scan or the similar offers. */
    @Test
    public void scanWithoutExactMatchOffersSimilarOffers() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);

        openScanner(driver, home).onBackPressed();
        driver.waitUntil("home", () -> driver.current() == home);
        assertTrue(top(home) instanceof MyBarcodeFragment);

        CaptureActivity scanner = openScanner(driver, home);
        scan(scanner, "041560000099");
        driver.dialog("the similar-offers question").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.pump();
        assertEquals("", ((EditText) field(scanner, EditText.class)).getText().toString());

        scan(scanner, "041560000099");
        driver.dialog("the similar-offers question").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.waitUntil("similar offers", () -> driver.current() == home && top(home) instanceof OfferCardFragment);
        driver.waitUntil("a similar offer", () -> AppDriver.texts(top(home).getView()).contains("Pretzel Twists"));
    }

    /** With no online offer an alert says so; with one, Redeem opens the server's redeem link in the browser. */
    @Test
    public void redeemOnlineOpensTheRedeemLink() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);
        MyBarcodeFragment list = myList(home);

        home.findViewById(R.id.btn_online_redeem).performClick();
        assertEquals(home.getString(R.string.redeem_online_no_offers_body), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        api("POST", "/me/offers/17", token("test@example.com", "password1"));
        refresh(driver, list);
        driver.waitUntil("the online offer", () -> offerTitles(list).contains("Nonstick Skillet"));
        home.findViewById(R.id.btn_online_redeem).performClick();
        driver.pump();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(API + "/pages/redeem-online?barcode=40512345678901", browser.getDataString());
    }

    /** The "spots left" button under the list opens Browse. */
    @Test
    public void spotsLeftButtonOpensBrowse() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);

        Button spots = (Button) home.findViewById(R.id.empty);
        assertEquals("Add offers: 7 spots left", spots.getText().toString());
        spots.performClick();
        driver.waitUntil("Browse", () -> top(home) instanceof BrowseFragment);
    }

    /** Offers that expired are announced and listed after sign-in, and only once. */
    @Test
    public void expiredOffersAreListedOnce() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = driver.signIn("test@example.com", "password1");
        driver.waitUntil("expired offers notice", () -> driver.current() instanceof ExpiredOffersActivity);
        List<String> texts = AppDriver.texts(driver.current().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Holiday Soda") && texts.get(0).startsWith("1 offer expired"));
        driver.current().findViewById(R.id.btn_expired_offers_dismiss).performClick();
        driver.waitUntil("home", () -> driver.current() == home);

        refresh(driver, myList(home));
        assertTrue(driver.current() == home);
        assertEquals(0, new JSONArray(api("DELETE", "/me/expired", token("test@example.com", "password1"))).getJSONObject(0).getJSONArray("offers").length());
    }

    /** A first-time user with an empty list sees the tutorial overlay once; a touch closes it. Then the empty-list messages. */
    @Test
    public void firstRunShowsTutorialOverEmptyList() throws Exception {
        AppDriver driver = new AppDriver();
        call("POST", "/auth/signup", null, new JSONObject().put("firstName", "Nora").put("lastName", "New").put("logonId", "new@example.com")
                .put("logonPassword", "Password9").put("logonPasswordVerify", "Password9").toString());
        NewMainActivity home = driver.signIn("new@example.com", "Password9");
        driver.waitUntil("the tutorial", () -> driver.current() instanceof TutorialActivity);
        View overlay = driver.current().findViewById(R.id.tutorial_layout);
        shadowOf(overlay).getOnTouchListener().onTouch(overlay, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        driver.waitUntil("home", () -> driver.current() == home);
        assertTrue(home.getSharedPreferences("tutorial", Context.MODE_PRIVATE).getBoolean("tutorial_viewed", false));

        // With no offers, cards and remove-all are refused with a message.
        home.findViewById(R.id.btn_grid).performClick();
        assertEquals(home.getString(R.string.no_offers_grid_error_msg), toastTitle());
        Thread.sleep(2100);
        home.findViewById(R.id.btn_remove_all).performClick();
        assertEquals(home.getString(R.string.no_offers_error_msg), toastTitle());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("ClearCartwheel") == null);

        refresh(driver, myList(home));
        assertTrue(driver.current() == home);
    }

    // ---- helpers ----

    /** Signs in the seed user, dismisses the expired-offers notice and waits for the saved offers. */
    private static NewMainActivity home(AppDriver driver) throws Exception {
        NewMainActivity home = driver.signIn("test@example.com", "password1");
        driver.waitUntil("expired offers notice", () -> driver.current() instanceof ExpiredOffersActivity);
        driver.current().findViewById(R.id.btn_expired_offers_dismiss).performClick();
        driver.waitUntil("my list", () -> myList(home).isResumed() && !offerTitles(myList(home)).isEmpty());
        return home;
    }

    private static MyBarcodeFragment myList(Activity home) {
        return (MyBarcodeFragment) ((NewMainActivity) home).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Pulls to refresh once the list is on screen with no answer pending (until then the list ignores a pull), and
     * waits until it has every answer the pull asked for (its refresh helper counts them).
     */
    private static void refresh(AppDriver driver, MyBarcodeFragment list) throws Exception {
        Field helper = MyBarcodeFragment.class.getDeclaredField("mSwipeRefreshHelper");
        helper.setAccessible(true);
        driver.waitUntil("my list on screen, with no answer pending", () -> list.isResumed() && ((SwipeRefreshHelper) helper.get(list)).pendingRequestCount() == 0);
        list.onRefresh();
        driver.waitUntil("the refresh's answers", () -> ((SwipeRefreshHelper) helper.get(list)).pendingRequestCount() == 0);
    }

    /** The titles of the offer rows on screen, once the list has been laid out. */
    private static List<String> offerTitles(MyBarcodeFragment list) {
        List<String> out = new ArrayList<>();
        ListView lv = (ListView) list.getView().findViewById(android.R.id.list);
        for (int i = 0; !lv.isLayoutRequested() && i < lv.getChildCount(); i++) {
            TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.productTitleText);
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    private static Fragment top(NewMainActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static ListAdapter adapter(MyBarcodeFragment list) {
        ListAdapter a = ((ListView) list.getView().findViewById(android.R.id.list)).getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The shown row of an offer in the list. */
    private static View row(MyBarcodeFragment list, String title) {
        ListView lv = (ListView) list.getView().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.productTitleText);
            if (t != null && title.equals(t.getText().toString())) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + title);
    }

    /** Picks Scan in the drawer and returns the scanner it starts. */
    private static CaptureActivity openScanner(AppDriver driver, NewMainActivity home) throws Exception {
        ListView drawer = (ListView) home.findViewById(R.id.nav_drawer_listview);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (NavigationDrawerFragment.BARCODE_SCAN.equals(((NavDrawerItem) drawer.getAdapter().getItem(i)).getItemKey())) {
                drawer.performItemClick(null, i, i);
            }
        }
        driver.waitUntil("the scanner", () -> driver.current() instanceof CaptureActivity);
        return (CaptureActivity) driver.current();
    }

    /** Types a product code into the scanner and looks it up. */
    private static void scan(CaptureActivity scanner, String code) {
        ((EditText) field(scanner, EditText.class)).setText(code);
        field(scanner, Button.class).performClick();
    }

    private static View field(Activity a, Class<? extends View> cls) {
        ViewGroup g = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (cls.isInstance(g.getChildAt(i))) {
                return g.getChildAt(i);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static String toastTitle() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.error_toast_title)).getText().toString();
    }

    /** The ids of the offers saved on the server for the seed user. */
    private static List<Integer> savedOfferIds() throws Exception {
        JSONArray offers = new JSONArray(api("GET", "/me/offers", token("test@example.com", "password1"))).getJSONObject(0).getJSONArray("offers");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).has("offerId")) {
                ids.add(offers.getJSONObject(i).getInt("offerId"));
            }
        }
        return ids;
    }

    /** Records an in-store redemption on the stand-in server (checkout is outside the app and its API). */
    @SuppressWarnings("unchecked")
    private static void redeemInStore(String userId, int offerId) throws Exception {
        Object store = field(AppDriver.class.getDeclaredField("server"), null, "store");
        synchronized (store) {
            Object user = ((Map<String, Object>) field(null, store, "users")).get(userId);
            ((Set<Integer>) field(null, user, "redeemed")).add(offerId);
        }
    }

    private static Object field(Field staticField, Object owner, String name) throws Exception {
        if (staticField != null) {
            staticField.setAccessible(true);
            owner = staticField.get(null);
        }
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Reads a PDF417 symbol from a bitmap, with a white quiet zone added around it. */
    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), m = 20, W = w + 2 * m, H = h + 2 * m;
        int[] pixels = new int[W * H];
        Arrays.fill(pixels, 0xFFFFFFFF);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            System.arraycopy(row, 0, pixels, (y + m) * W + m, w);
        }
        return new PDF417Reader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(W, H, pixels)))).getText();
    }

    /** A sign-in token from the stand-in server, as another device of the same person would hold. */
    private static String token(String email, String password) throws Exception {
        JSONObject r = new JSONObject(call("POST", "/auth/signin", null, new JSONObject().put("username", email).put("password", password).toString()));
        return "access_token=" + r.getString("access_token") + " id=" + r.getString("user_id");
    }

    /** A plain call to the stand-in server with a token from token(); returns the body. */
    private static String api(String method, String path, String token) throws Exception {
        return call(method, path, token, null);
    }

    private static String call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "TSSLogin key=x " + (token == null ? "" : token) + " type=TGT");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
