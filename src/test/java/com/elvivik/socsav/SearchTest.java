/*
 * Robolectric tests that drive the home activity through search: submitting keywords from the
 * action-bar search view, reading suggestions from the view's adapter and from the suggestion
 * content provider, and following category and brand links on offer details. Each test calls
 * home(), which makes a fresh AppDriver and hands it to the shared OffersTest helper, whose
 * settle, page and shown do the waiting and card lookup. Expected titles and suggestions come from
 * OffersTest.server for the same request the app should send. History is checked by reading
 * searchhistory.db directly, after the static cache in SearchHistoryManager is reset before each
 * test.
 */
package com.elvivik.socsav;

import android.app.SearchManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import com.elvivik.socsav.activity.NewMainActivity;
import com.elvivik.socsav.fragment.SortableOfferCardFragment;
import com.elvivik.socsav.providers.SocialSavingsSuggestionProvider;
import com.elvivik.socsav.search.SearchHistoryManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Keyword search, suggestions and recent searches, search from an offer's category or brand. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Set by home(); stays null if a test fails before calling it, which leave() allows for.
     */
    private AppDriver driver;
    /**
     * Used as a step library; home() points its driver at this test's driver so both work on the
     * same app.
     */
    private final OffersTest steps = new OffersTest();

    @Before
    public void freshHistory() throws Exception {
        // The history cache is static and outlives a test in the sandbox; the database does not.
        for (String name : new String[] {"sHasLoadedCache", "sCacheLoadInProgress"}) {
            // The fields are private and static (null receiver); if one is renamed,
            // getDeclaredField throws and every test here fails at setup.
            Field f = SearchHistoryManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        // The list is cleared in place rather than replaced; casting to List<?> is enough because
        // only clear() is called.
        Field cache = SearchHistoryManager.class.getDeclaredField("sCachedRecords");
        cache.setAccessible(true);
        ((List<?>) cache.get(null)).clear();
    }

    @After
    public void leave() {
        if (driver != null) {
            driver.finishAll();
        }
    }

    /** Search icon, a keyword, submit: sortable results in the server's order, and the term kept in the history. */
    @Test
    public void keywordSearchShowsSortableResults() throws Exception {
        NewMainActivity home = home();
        SearchView search = openSearch(home);
        ShadowLog.clear();
        // Passing true submits, as pressing the keyboard's search key would.
        search.setQuery("coffee", true);
        // Expected order is the first page of the newest_asc request, taken from the first object
        // of the server's array.
        List<String> newest = OffersTest.titles(OffersTest.server("GET", "/search?limit=20&offset=0&sort=newest_asc&q=coffee").getJSONObject(0));
        steps.settle(() -> home.findViewById(R.id.viewPager) != null && OffersTest.shown(steps.page(home, 0)).size() > 0);
        // The count shows the first page's size: with 7 titles the text must be exactly 7 offers
        // for "coffee".
        assertEquals(newest.size() + " offers for \"coffee\"", ((TextView) home.findViewById(R.id.count_status)).getText().toString());
        assertEquals(newest, OffersTest.shown(steps.page(home, 0)));
        // The results track the sort they open on.
        assertTrue(AppDriver.tracked("name=sort - newest"));
        // The discount sort opens as page 1 of the pager, ordered as the percent_off_desc request.
        home.findViewById(R.id.sort_discount_button).performClick();
        assertEquals(OffersTest.titles(OffersTest.server("GET", "/search?limit=20&offset=0&sort=percent_off_desc&q=coffee").getJSONObject(0)),
                OffersTest.shown(steps.page(home, 1)));
        // Still one entry, so changing the sort did not record another search.
        assertEquals(Arrays.asList("coffee"), savedSearches());
    }

    /**
     * Opening search lists recent searches; typing two letters lists the server's suggestions; tapping one
     * searches for it. The platform's suggestion provider answers from the server for 3+ characters.
     */
    @Test
    public void suggestionsFromServerAndRecentSearches() throws Exception {
        NewMainActivity home = home();
        SearchView search = openSearch(home);
        search.setQuery("coffee", true);
        driver.pump();
        // Reopening with an empty field makes the adapter list recent searches, seeded by the
        // submit above.
        search = openSearch(home);
        assertEquals(Arrays.asList("coffee"), suggestions(search));

        // False only sets the text; two letters are enough to ask the server for suggestions.
        search.setQuery("sn", false);
        List<String> expected = strings(OffersTest.server("GET", "/suggest?q=sn"));
        // A final copy is needed for the lambda because search is reassigned above.
        final SearchView typing = search;
        steps.settle(() -> suggestions(typing).equals(expected));
        String picked = expected.get(0);
        // Calls the listener directly with null views, as a tap on row 0, whose text is picked.
        autoComplete(search).getOnItemClickListener().onItemClick(null, null, 0, 0);
        steps.settle(() -> home.findViewById(R.id.count_status) != null
                && ((TextView) home.findViewById(R.id.count_status)).getText().toString().endsWith("\"" + picked + "\""));
        // Newest first: the picked suggestion comes before the earlier coffee search.
        assertEquals(Arrays.asList(picked, "coffee"), savedSearches());

        // Queries the provider as the platform would, with the typed text "cof" as the first
        // selection argument.
        Cursor fromServer = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://"
                + SocialSavingsSuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] {"cof"}, null);
        List<String> rows = new ArrayList<>();
        while (fromServer.moveToNext()) {
            rows.add(fromServer.getString(fromServer.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        assertEquals(strings(OffersTest.server("GET", "/suggest?q=cof")), rows);
    }

    /** One character clears the suggestions, and submitting it is ignored (no search, no history). */
    @Test
    public void oneCharacterQueryIsIgnored() throws Exception {
        NewMainActivity home = home();
        final SearchView search = openSearch(home);
        search.setQuery("co", false);
        // Two letters first fill the list, so its emptiness later shows the single character
        // cleared it.
        steps.settle(() -> suggestions(search).size() > 0);
        search.setQuery("c", true);
        steps.settle(() -> true);
        assertTrue(suggestions(search).isEmpty());
        // searchTag returns "none" when no results fragment exists, so this passes only if no
        // search opened.
        assertNull(home.getSupportFragmentManager().findFragmentByTag(searchTag(home)));
        assertTrue(savedSearches().isEmpty());
    }

    /** On offer details, the category link and the brand link search for that name. */
    @Test
    public void searchFromCategoryAndBrandLinks() throws Exception {
        final NewMainActivity home = home();
        steps.coffee(home);
        OffersTest.card(steps.page(home, 0), "Cold Brew & Creamer Bundle").findViewById(R.id.offer_details_button).performClick();
        steps.settle(() -> home.findViewById(R.id.offer_category_layout) != null && home.findViewById(R.id.offer_category_layout).isShown());
        link(home, R.id.offer_category_layout, "Dairy & Eggs");
        // Back leaves the category results for the details again, where the brand link is shown.
        home.onBackPressed();
        steps.settle(() -> home.findViewById(R.id.offer_brand) != null && home.findViewById(R.id.offer_brand).isShown());
        link(home, R.id.offer_brand, "Meadow Dairy");
    }

    // ---- steps ----

    private NewMainActivity home() throws Exception {
        driver = new AppDriver();
        steps.driver = driver;
        return OffersTest.home(driver);
    }

    /** Taps a link button in a details section and checks the search results for its name. */
    private void link(final NewMainActivity home, int section, final String name) throws Exception {
        // Every button with a matching label is clicked; if none matches, settle below waits on a
        // condition that never becomes true.
        for (View v : children((ViewGroup) home.findViewById(section))) {
            if (v instanceof Button && name.contentEquals(((Button) v).getText())) {
                v.performClick();
            }
        }
        steps.settle(() -> ((TextView) home.findViewById(R.id.count_status)).getText().toString().endsWith("\"" + name + "\"")
                && home.findViewById(R.id.viewPager) != null);
        // The name is form-encoded: "Dairy & Eggs" becomes "Dairy+%26+Eggs".
        List<String> expected = OffersTest.titles(OffersTest.server("GET", "/search?limit=20&offset=0&sort=newest_asc&q="
                + URLEncoder.encode(name, "UTF-8")).getJSONObject(0));
        // Guards against passing with an empty result list on both sides.
        assertFalse(expected.isEmpty());
        assertEquals(expected, OffersTest.shown(steps.page(home, 0)));
    }

    private static List<View> children(ViewGroup group) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            out.add(group.getChildAt(i));
        }
        return out;
    }

    /** Taps the search icon of the action bar: its search view, expanded. */
    private SearchView openSearch(NewMainActivity home) throws Exception {
        MenuItem item = actionBarMenu(home.getWindow().getDecorView()).findItem(R.id.action_search);
        // Collapsing first makes the expand take effect even when the view is still open from a
        // previous search.
        item.collapseActionView();
        item.expandActionView();
        steps.settle(() -> true);
        return (SearchView) item.getActionView();
    }

    /** The action bar's menu, as its views hold it. */
    private static Menu actionBarMenu(View v) {
        // Depth-first walk returning the first ActionMenuView's menu; null if the tree has none,
        // which makes findItem fail in openSearch.
        if (v instanceof ActionMenuView) {
            return ((ActionMenuView) v).getMenu();
        }
        if (v instanceof ViewGroup) {
            for (View child : children((ViewGroup) v)) {
                Menu m = actionBarMenu(child);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static AutoCompleteTextView autoComplete(SearchView search) {
        // The text field is a framework view with no public id, so it is found by its resource
        // name in the android package.
        return (AutoCompleteTextView) search.findViewById(Resources.getSystem().getIdentifier("search_src_text", "id", "android"));
    }

    /** The rows the search view offers under the text field. */
    private static List<String> suggestions(SearchView search) {
        List<String> out = new ArrayList<>();
        // A null adapter yields an empty list; each row's text is column index 1 of the cursor
        // positioned at that row.
        for (int i = 0; search.getSuggestionsAdapter() != null && i < search.getSuggestionsAdapter().getCount(); i++) {
            out.add(((Cursor) search.getSuggestionsAdapter().getItem(i)).getString(1));
        }
        return out;
    }

    private static String searchTag(NewMainActivity home) {
        // Tag of the first SortableOfferCardFragment attached; the default "none" matches no
        // fragment.
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof SortableOfferCardFragment) {
                return f.getTag();
            }
        }
        return "none";
    }

    /** The terms in the app's searchhistory.db, newest first. */
    private List<String> savedSearches() throws Exception {
        // Waits first so history writes queued by the last action reach the database.
        steps.settle(() -> true);
        List<String> out = new ArrayList<>();
        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath("searchhistory.db");
        // No file yet means nothing was ever saved, returned as an empty list.
        if (!file.exists()) {
            return out;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Descending timestamps give newest first, the order the assertions expect.
        Cursor c = db.rawQuery("SELECT searchTerm FROM SearchHistoryRecord ORDER BY timestamp DESC", null);
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        db.close();
        return out;
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getString(i));
        }
        return out;
    }
}
