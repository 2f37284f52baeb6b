/*
 * Exercises the badge features through the main screen. The tests cover the badges grid and a
 * badge's detail page, a badge earned by adding an offer that pops up on the next launch and then
 * shows in the feed, and the scoreboard text while the user lists, browses and searches. Each test
 * builds a new driver, opens home and moves by drawer index with helpers from SocialTest. Every
 * check on data-bound views first waits with waitUntil, because the loads finish asynchronously.
 */
package com.elvivik.socsav;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.elvivik.socsav.activity.NewMainActivity;
import com.elvivik.socsav.fragment.BadgeDetailFragment;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.widget.ActivityFragmentListTile;
import com.elvivik.socsav.widget.ActivityMilestoneTile;
import com.elvivik.socsav.widget.OfferCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.elvivik.socsav.SocialTest.drawer;
import static com.elvivik.socsav.SocialTest.find;
import static com.elvivik.socsav.SocialTest.home;
import static com.elvivik.socsav.SocialTest.text;
import static com.elvivik.socsav.SocialTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BadgesTest {

    /** Badges lists earned and locked badges; a tap shows that badge's details. */
    @Test
    public void badgesGridAndABadgesDetails() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);
        // Drawer position 5 opens the badges screen. The index follows the drawer's item order, so
        // reordering the drawer breaks this test.
        drawer(driver, home, 5);
        GridView grid = (GridView) home.findViewById(R.id.badge_grid);
        // Eight children means every badge cell is bound. Asserting earlier would read an empty or
        // partial grid.
        driver.waitUntil("badges", () -> grid.getChildCount() == 8);
        assertEquals(Arrays.asList("WELCOME ABOARD", "Unlocked"), AppDriver.texts(grid.getChildAt(0)));
        // The fourth badge is still locked, so its status line shows the badge_unlocks string
        // rather than "Unlocked".
        assertEquals(Arrays.asList("TEN REDEMPTIONS", home.getString(R.string.badge_unlocks)), AppDriver.texts(grid.getChildAt(3)));

        // Position 3 and id 3 match the locked cell checked above, so the detail page must show
        // that same badge.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        driver.waitUntil("badge details", () -> top(home) instanceof BadgeDetailFragment);
        View detail = top(home).getView();
        assertEquals("TEN REDEMPTIONS", text(detail, R.id.badge_title));
        assertEquals("Redeem ten offers.", text(detail, R.id.badge_message));
        assertEquals(home.getString(R.string.badge_unlocks), text(detail, R.id.badge_status));
    }

    /**
     * A badge earned while using the app (the tenth offer added earns "Collector") greets the user in a pop-up the
     * next time the app opens; OK closes it. The feed shows the badge too.
     */
    @Test
    public void aNewBadgePopsUpWhenTheAppOpensAgain() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("AccomplishmentDialogFragment"));
        drawer(driver, home, 1);
        driver.waitUntil("feed", () -> !find(home.findViewById(R.id.viewPager), OfferCard.class).isEmpty());
        OfferCard card = find(home.findViewById(R.id.viewPager), OfferCard.class).get(0);
        // The card's layout is tapped, then its add button. The add is seen as done once the
        // button's tag reads "REMOVE".
        card.findViewById(R.id.parentLayout).performClick();
        Button add = (Button) card.findViewById(R.id.offer_add_remove_button);
        add.performClick();
        driver.waitUntil("offer added", () -> "REMOVE".equals(add.getTag()));

        // Finishing every activity and launching again reopens the app. The pop-up tag was
        // asserted absent at the start, so its appearance now can only come from the badge earned
        // in between.
        driver.finishAll();
        driver.launch();
        driver.waitUntil("badge pop-up", () -> driver.current() instanceof NewMainActivity && ((NewMainActivity) driver.current())
                .getSupportFragmentManager().findFragmentByTag("AccomplishmentDialogFragment") != null);
        // Runs pending work once more, so the dialog that was found has its view before getView()
        // is read.
        driver.pump();
        NewMainActivity again = (NewMainActivity) driver.current();
        DialogFragment popUp = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("AccomplishmentDialogFragment");
        View view = popUp.getView();
        assertEquals("Collector", text(view, R.id.milestone_name));
        assertEquals("You earned the Collector badge.", text(view, R.id.milestone_message));
        view.findViewById(R.id.milestone_dialog_button).performClick();
        driver.pump();
        // After OK the dialog has to be gone from the fragment manager, not merely hidden.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("AccomplishmentDialogFragment"));

        // The feed opens with the badge, drawn by its badge tile; a tap shows the badge's details.
        drawer(driver, again, 1);
        driver.waitUntil("feed", () -> find(again.findViewById(R.id.viewPager), ActivityMilestoneTile.class).size() > 0);
        // The first feed tile carries the badge's message, so the new badge is the newest entry.
        assertEquals("You earned the Collector badge.", text(find(again.findViewById(R.id.viewPager), ActivityFragmentListTile.class).get(0), R.id.message_text));
        find(again.findViewById(R.id.viewPager), ActivityMilestoneTile.class).get(0).findViewById(R.id.badge_image).performClick();
        driver.waitUntil("badge details", () -> top(again) instanceof BadgeDetailFragment);
        // The detail title is in upper case, unlike the name shown in the pop-up.
        assertEquals("COLLECTOR", text(top(again).getView(), R.id.badge_title));
        assertEquals("Unlocked", text(top(again).getView(), R.id.badge_status));
    }

    /** The scoreboard shows spots used of earned, the offer count while browsing and the result count of a search. */
    @Test
    public void scoreboardFollowsListBrowseAndSearch() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);
        // earned is read from the model once, so the expected text uses the same figure the screen
        // shows; "2" is the number of offers already on the list.
        String earned = Model.getInstance().getUserMetaData().totalEarned;
        driver.waitUntil("scoreboard", () -> ("2/" + earned + " added").equals(text(home.findViewById(R.id.slot_status))));

        drawer(driver, home, 2);
        ExpandableListView categories = (ExpandableListView) home.findViewById(R.id.browse_list);
        driver.waitUntil("categories", () -> categories.getChildCount() > 0);
        // Clicking the first category opens its offers. The count text stays empty until that load
        // ends, which is why the next wait asks for any non-empty value.
        categories.performItemClick(categories.getChildAt(0), 0, categories.getItemIdAtPosition(0));
        driver.waitUntil("browse count", () -> text(home.findViewById(R.id.count_status)).length() > 0);
        // The count is of all active offers, not just the first page shown.
        assertEquals("35 offers in all", text(home.findViewById(R.id.count_status)));

        home.onSearchItemSelected("coffee");
        // Waiting for the quoted term at the end tells the search count apart from the browse
        // count still on screen.
        driver.waitUntil("search count", () -> text(home.findViewById(R.id.count_status)).endsWith("\"coffee\""));
        assertEquals("4 offers for \"coffee\"", text(home.findViewById(R.id.count_status)));
        // Searching leaves the used-of-earned line exactly as it was.
        assertEquals("2/" + earned + " added", text(home.findViewById(R.id.slot_status)));
    }
}
