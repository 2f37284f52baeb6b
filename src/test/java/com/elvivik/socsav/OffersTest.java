/*
 * Robolectric end-to-end tests of the offer screens. Each test signs in through an AppDriver, then
 * drives the real UI: the drawer, the category list, the sort pager, cards, dialogs and links. It
 * checks what the lists show against answers fetched straight from the local stub server over
 * HTTP. The helpers fall into three groups: user steps (home, drawer, browse, coffee, click, link,
 * page, card), view readers (shown, pageView, childFragments, recommended, lastOffer) and server
 * queries (server, call, read, titles, savedIds, fillList). The driver field is shared, so each
 * test must assign it before it calls settle, page, link or other helpers that use it.
 */
package com.elvivik.socsav;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elvivik.socsav.activity.ExpiredOffersActivity;
import com.elvivik.socsav.activity.ListFullActivity;
import com.elvivik.socsav.activity.LoginActivity;
import com.elvivik.socsav.activity.NewMainActivity;
import com.elvivik.socsav.fragment.RecommendedOffersFragment;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.SortOption;
import com.elvivik.socsav.navigation.NavigationDrawerFragment;
import com.google.zxing.client.android.CaptureActivity;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse, sort, offer details, saving offers, a full list, collections, recommended. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    /**
     * Assigned by each test, usually inline in the call to home. settle and link read it, and
     * leave finishes whatever it started.
     */
    AppDriver driver;

    /**
     * Runs after every test, whether it passed or failed, so activities from one test are finished
     * before the next begins.
     */
    @After
    public void leave() {
        // A test can fail before it assigns the driver, for example inside the AppDriver
        // constructor, which leaves the field null.
        if (driver != null) {
            driver.finishAll();
        }
    }

    /** Browse from the drawer, the "All" category, then scrolling down loads the next page. */
    @Test
    public void browseByCategoryLoadsNextPageOnScroll() throws Exception {
        // The assignment inside the argument sets the field before home runs, so later settle
        // calls in this test find it.
        NewMainActivity home = home(driver = new AppDriver());
        ExpandableListView categories = browse(home);
        assertTrue(AppDriver.texts(categories).containsAll(Arrays.asList("All", "Food & Drink", "Pets")));
        click(categories, 0);
        ListView list = page(home, 0);
        // The newest-first listing's meta.count is the total number of offers that scrolling must
        // eventually bring into the list.
        int total = server("GET", "/offers").getJSONObject(0).getJSONObject("meta").getInt("count");
        // Only the first page of 20 offers is loaded on arrival.
        assertEquals(20, shown(list).size());
        // Selecting row 12 scrolls deep into the first 20 rows. The wait below expects the list to
        // grow to the full total, so the app must load further pages as the user scrolls.
        list.setSelection(12);
        settle(() -> shown(list).size() == total);
        // limit=100 fetches every offer in one answer, in newest_asc order, which is the order of
        // pager page 0.
        assertEquals(titles(server("GET", "/offers?sort=newest_asc&limit=100").getJSONObject(0)), shown(list));
    }

    /** The sort tabs and a swipe pick the page, and each page shows the server's order for its sort. */
    @Test
    public void sortByTabAndSwipeFollowsServerOrder() throws Exception {
        NewMainActivity home = home(driver = new AppDriver());
        coffee(home);
        // The status line counts the offers in the chosen category.
        assertEquals("4 offers in Coffee & Tea", ((TextView) home.findViewById(R.id.count_status)).getText().toString());
        // Page 0 is newest_asc, as the SORTS table maps page indexes to sort options.
        assertEquals(coffeeOrder("newest_asc"), shown(page(home, 0)));
        home.findViewById(R.id.sort_discount_button).performClick();
        // The discount tab moves the pager to page 1 instead of reloading page 0.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(coffeeOrder("percent_off_desc"), shown(page(home, 1)));
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(3);
        // Swiping to page 3 must move the tab highlight with it: expiring becomes selected and
        // discount is cleared.
        assertTrue(home.findViewById(R.id.sort_expiring_button).isSelected());
        assertFalse(home.findViewById(R.id.sort_discount_button).isSelected());
        assertEquals(coffeeOrder("expiration_date_asc"), shown(page(home, 3)));
        // The trending tab maps to page 2, so the tabs and the pages are not in the same order.
        home.findViewById(R.id.sort_trending_button).performClick();
        assertEquals(coffeeOrder("popular_desc"), shown(page(home, 2)));
    }

    /** A card's details button opens the offer's details. */
    @Test
    public void offerDetailsFromACard() throws Exception {
        NewMainActivity home = home(driver = new AppDriver());
        coffee(home);
        // card scrolls to the row and lays it out, so its buttons exist and can be clicked.
        card(page(home, 0), "Cold Brew & Creamer Bundle").findViewById(R.id.offer_details_button).performClick();
        // The details text view is absent until the details screen opens, so both the null check
        // and isShown are needed.
        settle(() -> home.findViewById(R.id.offer_details_text) != null && home.findViewById(R.id.offer_details_text).isShown());
        // Collects every text under the details scroller, so each expected field can be checked
        // regardless of layout.
        List<String> texts = AppDriver.texts(home.findViewById(R.id.offer_details_scroller));
        // The collected texts are the failure message, which shows what was actually on screen.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Cold Brew & Creamer Bundle", "20% off",
                "Smooth cold brew concentrate and sweet cream.", "35", "Morning Essentials", "Meadow Dairy", "Dairy & Eggs")));
        // The offer is not saved yet, so the details button offers Add.
        assertEquals("Add", ((Button) home.findViewById(R.id.add_remove_button)).getText().toString());
    }

    /**
     * An offer the user can no longer use (limit reached, or expired, opened from a link) shows a
     * disabled "expired" button; a link to an unknown offer id shows the not-found message.
     */
    @Test
    public void usedOrExpiredOfferCannotBeAddedAndUnknownIdIsNotFound() throws Exception {
        NewMainActivity home = home(driver = new AppDriver());
        browse(home);
        // Fetched again because browse's result was not kept. It is the same list view.
        ExpandableListView categories = (ExpandableListView) home.findViewById(R.id.browse_list);
        // Flat positions count group and child rows as currently shown. Clicking group 3 expands
        // it, which shifts the rows the next position refers to.
        click(categories, 3);
        click(categories, 7);
        Button used = (Button) card(page(home, 0), "Free-Range Eggs").findViewById(R.id.offer_add_remove_button);
        assertEquals("Expired", used.getText().toString());
        // Besides the label, the button must refuse clicks.
        assertFalse(used.isClickable());

        // The link opens a second home activity showing offer 36.
        NewMainActivity expired = link(home, "/offer/36");
        Button add = (Button) expired.findViewById(R.id.add_remove_button);
        assertEquals("Expired", add.getText().toString());
        assertFalse(add.isClickable());

        // Opened from the linked screen. id 999 has no offer, so link's wait ends on the toast
        // rather than a details button.
        link(expired, "/offer/999");
        assertEquals("This item could not be found", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Add on a card, and on the details screen, saves the offer (here offers in no collection, Home -> Kitchen):
     * the button turns to Remove, the counter rises, the server has it.
     */
    @Test
    public void addOfferFromCardSavesItToMyList() throws Exception {
        NewMainActivity home = home(driver = new AppDriver());
        ExpandableListView categories = browse(home);
        // Per the test's description, positions 5 then 8 open Home and then Kitchen, 8 being a
        // child row of the expanded group.
        click(categories, 5);
        click(categories, 8);
        // Kept to prove the counter text changes after the add.
        String before = ((TextView) home.findViewById(R.id.slot_status)).getText().toString();
        Button add = (Button) card(page(home, 0), "Knife Set").findViewById(R.id.offer_add_remove_button);
        add.performClick();
        // contentEquals, because getText returns a CharSequence that need not be a String.
        settle(() -> "Remove".contentEquals(add.getText()));
        // Read after the add, so the slot numbers already include the new offer.
        JSONObject meta = server("GET", "/me/offers").getJSONObject(0).getJSONObject("userMetaData");
        // 18 is Knife Set's id on the stub server.
        assertTrue(savedIds().contains(18));
        // The expected status text is built from the server's numbers, e.g. 5 filled of 10 earned
        // gives "5/10 added".
        String added = meta.getString("totalFilledSlots") + "/" + meta.getString("totalEarnedSlots") + " added";
        settle(() -> added.equals(((TextView) home.findViewById(R.id.slot_status)).getText().toString()));
        // Guards against the counter already reading the expected text before the add.
        assertFalse(before.equals(((TextView) home.findViewById(R.id.slot_status)).getText().toString()));

        // A second offer, Nonstick Skillet (id 17), is saved from the details screen instead of
        // the card.
        card(page(home, 0), "Nonstick Skillet").findViewById(R.id.offer_details_button).performClick();
        settle(() -> home.findViewById(R.id.add_remove_button) != null && home.findViewById(R.id.add_remove_button).isShown());
        Button details = (Button) home.findViewById(R.id.add_remove_button);
        details.performClick();
        settle(() -> "Remove".contentEquals(details.getText()));
        assertTrue(savedIds().contains(17));
    }

    /** The lock explains itself the first time only, and Add then saves the offer privately. */
    @Test
    public void addOfferPrivatelyWithLock() throws Exception {
        NewMainActivity home = home(driver = new AppDriver());
        coffee(home);
        View card = card(page(home, 0), "Whole Bean Coffee");
        // The first tap on the lock shows an explanation dialog.
        card.findViewById(R.id.offer_private_button).performClick();
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertNotNull(explanation);
        assertTrue(explanation.isShowing());
        explanation.dismiss();
        // Two more taps leave the lock on, as after the first tap. The latest dialog staying the
        // same object proves neither tap opened a new explanation.
        card.findViewById(R.id.offer_private_button).performClick();
        card.findViewById(R.id.offer_private_button).performClick();
        assertEquals(explanation, ShadowDialog.getLatestDialog());
        Button add = (Button) card.findViewById(R.id.offer_add_remove_button);
        // The add button's tag records that the next add is a private one.
        assertEquals("ADD_PRIVATE", add.getTag());
        add.performClick();
        settle(() -> "Remove".contentEquals(add.getText()));
        // Only offer 1's entry is checked, and the loop asserts nothing if it is absent, so its
        // presence is asserted separately below.
        for (Object o : each(server("GET", "/me/offers").getJSONObject(0).getJSONArray("offers"))) {
            if (((JSONObject) o).optInt("offerId") == 1) {
                assertTrue(((JSONObject) o).getBoolean("privateOffer"));
            }
        }
        assertTrue(savedIds().contains(1));
    }

    /** With every spot used, Add asks to manage the list; removing one there adds the new offer. */
    @Test
    public void fullListSwapsAnOffer() throws Exception {
        driver = new AppDriver();
        // The list is filled on the server before sign-in, so the app starts with no free spot.
        fillList();
        NewMainActivity home = home(driver);
        coffee(home);
        card(page(home, 0), "Cold Brew & Creamer Bundle").findViewById(R.id.offer_add_remove_button).performClick();
        AlertDialog ask = driver.dialog("the full-list question");
        assertEquals("Your list is full", shadowOf(ask).getTitle().toString());
        // The positive button of the question leads to the list-full screen.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.waitUntil("list full screen", () -> driver.current() instanceof ListFullActivity);
        ListFullActivity full = (ListFullActivity) driver.current();
        // Waits until the saved offers are laid out as rows.
        settle(() -> ((ListView) full.findViewById(R.id.offer_list)).getChildCount() > 0);
        // Snapshot of the saved ids before the swap, compared with the ids afterwards.
        List<Integer> before = savedIds();
        View row = ((ListView) full.findViewById(R.id.offer_list)).getChildAt(0);
        // Removing the first row frees a spot, and the app then saves the pending offer, 35, in
        // its place.
        row.findViewById(R.id.removeButtonHolder).performClick();
        settle(() -> savedIds().contains(35));
        // The success dialog is a new one, different from the full-list question.
        settle(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing());
        List<Integer> after = savedIds();
        // A swap keeps the count unchanged.
        assertEquals(before.size(), after.size());
        // After removing the ids still saved, exactly one old id should remain: the one that was
        // removed.
        before.removeAll(after);
        assertEquals(1, before.size());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(full.getString(R.string.offer_list_full_success_title), shadowOf(done).getTitle().toString());
        // The neutral button closes the success dialog, and the flow returns to the same home
        // activity.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        driver.pump();
        driver.waitUntil("home screen", () -> driver.current() == home);
    }

    /** Collections from the drawer, then a collection shows its offers. */
    @Test
    public void featuredCollectionShowsItsOffers() throws Exception {
        NewMainActivity home = home(driver = new AppDriver());
        drawer(home, NavigationDrawerFragment.COLLECTIONS);
        settle(() -> home.findViewById(R.id.collection_grid) != null && ((ViewGroup) home.findViewById(R.id.collection_grid)).getChildCount() > 0);
        JSONArray lists = server("GET", "/lists/featured");
        // One grid cell per featured list on the server.
        assertEquals(lists.length(), ((ViewGroup) home.findViewById(R.id.collection_grid)).getChildCount());
        // After another screen (the scanner) and Back, each collection is shown once.
        drawer(home, NavigationDrawerFragment.BARCODE_SCAN);
        driver.waitUntil("the scanner", () -> driver.current() instanceof CaptureActivity);
        driver.current().onBackPressed();
        settle(() -> driver.current() == home);
        assertEquals(lists.length(), ((ViewGroup) home.findViewById(R.id.collection_grid)).getChildCount());
        ((ViewGroup) home.findViewById(R.id.collection_grid)).getChildAt(1).performClick();
        settle(() -> home.findViewById(R.id.collection_offer_listview) != null && shown((ListView) home.findViewById(R.id.collection_offer_listview)).size() > 0);
        String id = String.valueOf(lists.getJSONObject(1).getInt("offerListId"));
        assertEquals(titles(server("GET", "/lists/" + id).getJSONObject(0)), shown((ListView) home.findViewById(R.id.collection_offer_listview)));

        // A collection without a sponsor shows no sponsor section.
        home.onBackPressed();
        // Back closes the collection's offer list, so the grid is in front again.
        settle(() -> home.findViewById(R.id.collection_offer_listview) == null);
        // Finds the first featured list whose answer has no sponsoringBrand. If every list had
        // one, getJSONObject would throw once the index passed the end.
        int plain = 0;
        while (server("GET", "/lists/" + lists.getJSONObject(plain).getInt("offerListId")).getJSONObject(0).has("sponsoringBrand")) {
            plain++;
        }
        ((ViewGroup) home.findViewById(R.id.collection_grid)).getChildAt(plain).performClick();
        settle(() -> home.findViewById(R.id.collection_offer_listview) != null && shown((ListView) home.findViewById(R.id.collection_offer_listview)).size() > 0);
        // The sponsor section must be hidden entirely, not merely empty.
        assertEquals(View.GONE, home.findViewById(R.id.sponsor_group).getVisibility());
    }

    /** My Cartwheel's offers tab shows the server's recommended offers. */
    @Test
    public void recommendedOffersTab() throws Exception {
        NewMainActivity home = home(driver = new AppDriver());
        // The drawer row for the news feed opens the screen with the offers tab.
        drawer(home, NavigationDrawerFragment.NEWS_FEED);
        settle(() -> home.findViewById(R.id.offers_tv) != null);
        home.findViewById(R.id.offers_tv).performClick();
        // Tapping the offers label moves the pager to page 1.
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
        // Fetched before waiting, so the comparison uses the server's answer.
        List<String> expected = titles(server("GET", "/me/recommended").getJSONObject(0));
        settle(() -> recommended(home) != null && shown(recommended(home)).size() > 0);
        assertEquals(expected, shown(recommended(home)));

        // A refresh (here the one a reload of the root brings) replaces the offers; it does not add them again.
        Object last = lastOffer(recommended(home));
        MessageObject refreshed = new MessageObject();
        refreshed.setMessageType("rootRefreshed");
        MessageRouter.dispatchMessage(refreshed);
        // A different last object means the adapter holds fresh offers. Equal titles then prove
        // they replaced the old ones rather than being appended.
        settle(() -> lastOffer(recommended(home)) != last);
        assertEquals(expected, shown(recommended(home)));
    }

    /**
     * Scans from the end, skipping non-Offer rows, and returns the last Offer object. Returns null
     * for an empty list.
     */
    private static Object lastOffer(ListView list) {
        ListAdapter adapter = list.getAdapter();
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (adapter.getItem(i) instanceof Offer) {
                return adapter.getItem(i);
            }
        }
        return null;
    }

    /**
     * Searches the pages of every top-level fragment. Returns null until the recommended page has
     * a view, so callers wait on a non-null result.
     */
    private static ListView recommended(NewMainActivity home) {
        for (Fragment f : childFragments((ViewPager) home.findViewById(R.id.viewPager))) {
            if (f instanceof RecommendedOffersFragment && f.getView() != null) {
                return (ListView) f.getView().findViewById(R.id.my_cartwheel_list);
            }
        }
        return null;
    }

    /** Overflow -> Back to top scrolls the shown offer list back to its first offer. */
    @Test
    public void backToTopFromOverflow() throws Exception {
        NewMainActivity home = home(driver = new AppDriver());
        click(browse(home), 0);
        ListView list = page(home, 0);
        // Scrolls away from the top, so a return to position 0 is observable.
        list.setSelection(15);
        settle(() -> list.getFirstVisiblePosition() > 0);
        // Opens the overflow popup, which Robolectric records as the latest popup menu.
        shadowOf(home).clickMenuItem(R.id.action_overflow);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.action_back_to_top).isVisible());
        // Calls the activity's menu handler directly with the item, as a tap on it would.
        home.onMenuItemClick(popup.getMenu().findItem(R.id.action_back_to_top));
        settle(() -> list.getFirstVisiblePosition() == 0);
    }

    // ---- the user's steps ----

    /** Signs in as the seed user and dismisses the expired-offers notice the sign-in brings up, as the user does. */
    static NewMainActivity home(final AppDriver driver) throws Exception {
        // signIn returns the home activity, but the expired-offers notice comes in front of it
        // first.
        final NewMainActivity home = driver.signIn("test@example.com", "password1");
        driver.waitUntil("expired offers notice", () -> driver.current() instanceof ExpiredOffersActivity);
        driver.current().findViewById(R.id.btn_expired_offers_dismiss).performClick();
        // One pump lets the dismissal finish before waiting for home to be current again.
        driver.pump();
        driver.waitUntil("home screen", () -> driver.current() == home);
        return home;
    }

    /** Clicks the drawer row of the given key. */
    static void drawer(NewMainActivity home, String key) {
        // The drawer fragment maps a key to a row position. The row's view is built fresh through
        // the adapter, with a null convertView, and clicked as the ListView would.
        NavigationDrawerFragment nav = (NavigationDrawerFragment) home.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView list = (ListView) home.findViewById(R.id.nav_drawer_listview);
        int pos = nav.getNavDrawerItemPosition(key);
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
    }

    /** Drawer -> Offers: the category list once loaded. */
    ExpandableListView browse(NewMainActivity home) throws Exception {
        // More than one child means the category rows have been laid out, not only an empty or
        // loading state.
        drawer(home, NavigationDrawerFragment.BROWSE_COUPONS);
        settle(() -> home.findViewById(R.id.browse_list) != null && ((ExpandableListView) home.findViewById(R.id.browse_list)).getChildCount() > 1);
        return (ExpandableListView) home.findViewById(R.id.browse_list);
    }

    /** Offers -> Food & Drink -> Coffee & Tea. */
    void coffee(NewMainActivity home) throws Exception {
        // Position 3 opens Food & Drink, and its child at flat position 6 is Coffee & Tea.
        ExpandableListView categories = browse(home);
        click(categories, 3);
        click(categories, 6);
        // Returns only once page 0 of the pager lists offers.
        settle(() -> home.findViewById(R.id.viewPager) != null && shown(page(home, 0)).size() > 0);
    }

    /** Taps the row at a flat position of the category list. */
    void click(ExpandableListView list, int position) throws Exception {
        // No row view is passed. The click handler gets only the position and id.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        // The condition holds at once, so this call only performs settle's five extra pumps.
        settle(() -> true);
    }

    /** Opens a link to the app, as from a browser: the launcher hands it on to the home screen. */
    NewMainActivity link(NewMainActivity current, String path) throws Exception {
        // Aimed at LoginActivity, which hands the link on to a new home activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-secure.example" + path));
        intent.setComponent(new ComponentName(current, LoginActivity.class));
        driver.start(intent);
        // Waits for a home activity other than the one the link was opened from.
        driver.waitUntil("linked screen", () -> driver.current() instanceof NewMainActivity && driver.current() != current);
        NewMainActivity shown = (NewMainActivity) driver.current();
        // Either the details screen appears, or a toast reports a problem, as it does for an
        // unknown id.
        settle(() -> shown.findViewById(R.id.add_remove_button) != null && shown.findViewById(R.id.add_remove_button).isShown()
                || ShadowToast.getTextOfLatestToast() != null);
        return shown;
    }

    /** The offer list of a sort page (0 newest, 1 discount, 2 trending, 3 expiring), once it shows offers. */
    ListView page(NewMainActivity home, int index) throws Exception {
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
        // The page's fragment may be created lazily by the pager, so the wait covers both its
        // existence and loaded offers.
        settle(() -> {
            View page = pageView(pager, index);
            return page != null && shown((ListView) page.findViewById(R.id.offer_list)).size() > 0;
        });
        return (ListView) pageView(pager, index).findViewById(R.id.offer_list);
    }

    private static View pageView(ViewPager pager, int index) {
        for (Fragment f : childFragments(pager)) {
            // Pages are recognised by the sort type in their arguments. The -1 default never
            // equals an ordinal, so fragments without it are skipped.
            if (f.isAdded() && f.getView() != null && f.getArguments() != null && f.getArguments().getInt("argKeySortType", -1) == SORTS[index].ordinal()) {
                return f.getView();
            }
        }
        return null;
    }

    /**
     * Index i is pager page i: 0 newest, 1 discount, 2 trending, 3 expiring.
     */
    private static final SortOption[] SORTS = {SortOption.newest_asc, SortOption.percent_off_desc, SortOption.popular_desc, SortOption.expiration_date_asc};

    /**
     * Pager pages are child fragments of top-level fragments, so all child managers of added
     * fragments are gathered.
     */
    private static List<Fragment> childFragments(ViewPager pager) {
        List<Fragment> out = new ArrayList<>();
        for (Fragment f : ((FragmentActivity) pager.getContext()).getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded() && f.getChildFragmentManager().getFragments() != null) {
                out.addAll(f.getChildFragmentManager().getFragments());
            }
        }
        // getFragments can hold null slots for removed fragments. They are dropped here.
        out.removeAll(Collections.singleton(null));
        return out;
    }

    /** The card of the offer with the given title in a list, laying the row out as scrolling to it would. */
    static View card(ListView list, String title) {
        // Fails with the titles listed when the offer is not shown.
        List<String> titles = shown(list);
        int position = titles.indexOf(title);
        assertTrue(title + " in " + titles, position >= 0);
        list.setSelection(position);
        // Measuring and laying out at 480×800 creates the visible rows, so getChildAt finds the
        // selected one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Child indexes count from the first visible row, e.g. position 7 with row 5 first visible
        // is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Checks that the row found really is the requested offer.
        assertEquals(title, ((TextView) row.findViewById(R.id.offer_title_text)).getText().toString());
        return row;
    }

    /** The titles of the offers a list shows, in order. */
    static List<String> shown(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list without an adapter yet gives an empty result. Rows that are not Offers, such as
        // headers, are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Offer) {
                out.add(((Offer) item).title);
            }
        }
        return out;
    }

    /** Pumps until the condition holds (at most 15 s), then a few times more so that the screen settles. */
    void settle(Callable<Boolean> condition) throws Exception {
        // waitUntil gives up after its timeout. The extra pumps let work that the condition does
        // not cover finish.
        driver.waitUntil("the screen to settle", condition);
        for (int i = 0; i < 5; i++) {
            driver.pump();
        }
    }

    // ---- the stand-in server, asked directly ----

    private static List<String> coffeeOrder(String sort) throws Exception {
        // The first page of 20, as the app's category page requests it.
        return titles(server("GET", "/categories/coffee/offers?limit=20&offset=0&sort=" + sort).getJSONObject(0));
    }

    static List<String> titles(JSONObject page) throws Exception {
        List<String> out = new ArrayList<>();
        for (Object o : each(page.getJSONArray("offers"))) {
            // Entries without a title are skipped, matching shown, which lists only Offer rows.
            if (((JSONObject) o).has("title")) {
                out.add(((JSONObject) o).getString("title"));
            }
        }
        return out;
    }

    static List<Integer> savedIds() throws Exception {
        List<Integer> out = new ArrayList<>();
        // Reads the seed user's saved list from the server, independently of the app.
        for (Object o : each(server("GET", "/me/offers").getJSONObject(0).getJSONArray("offers"))) {
            if (((JSONObject) o).has("offerId")) {
                out.add(((JSONObject) o).getInt("offerId"));
            }
        }
        return out;
    }

    /**
     * Copies the array into a List so it can be walked with for-each.
     */
    static List<Object> each(JSONArray array) throws Exception {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.get(i));
        }
        return out;
    }

    /** Fills the seed user's list on the server with offers outside Coffee & Tea until every spot is used. */
    private static void fillList() throws Exception {
        // Per the method's description, ids 4 to 34 lie outside Coffee & Tea. An answer containing
        // NA3001 is taken as the list being full and ends the loop.
        for (int id = 4; id <= 34; id++) {
            String answer = call("POST", "/me/offers/" + id);
            if (answer.contains("NA3001")) {
                return;
            }
        }
        // Reached only if no answer contained NA3001.
        throw new AssertionError("the list did not fill");
    }

    /** A GET or other call to the stand-in server as the seed user, signed in on its own; the JSON array answered. */
    static JSONArray server(String method, String path) throws Exception {
        // Every answer the tests use is a JSON array. Single objects are read as element 0.
        return new JSONArray(call(method, path));
    }

    private static String call(String method, String path) throws Exception {
        // Signs in afresh on every call, so no token is shared with the app under test.
        String base = "http://localhost:" + AppDriver.PORT + StubServer.ROOT_PATH;
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/auth/signin").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "TSSLogin key=test type=TGT");
        // Writing the body also sends the POST. The token is then read from the sign-in answer.
        c.getOutputStream().write("{\"username\":\"test@example.com\",\"password\":\"password1\"}".getBytes("UTF-8"));
        String token = new JSONObject(read(c)).getString("access_token");
        c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        // The second request carries the new token and user id 1001.
        c.setRequestProperty("Authorization", "TSSLogin key=test access_token=" + token + " id=1001 type=TGT");
        return read(c);
    }

    private static String read(HttpURLConnection c) throws Exception {
        // Answers of 400 or above are read from the error stream, so error bodies such as
        // fillList's NA3001 come back as text instead of throwing.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        // Decodes the whole body as UTF-8 at once, so multi-byte characters split across buffers
        // stay intact.
        return out.toString("UTF-8");
    }
}
