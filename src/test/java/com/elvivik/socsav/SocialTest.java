/*
 * Robolectric tests that drive the app's social screens from sign-in onward and check what the
 * user would see: sharing through the app picker and Pinterest, the friends leaderboard and a
 * friend's profile, the home screen without Facebook, the invite screen and the Activity feed.
 * Each test builds its own AppDriver and signs in through home() before touching any view. Server
 * data arrives asynchronously, so the helpers wait with driver.waitUntil on a visible condition
 * and then call driver.pump to let pending UI work run. find and text read view trees,
 * addShareTarget gives the shadow PackageManager receivers for text shares, and pick taps a row in
 * a share picker.
 */
package com.elvivik.socsav;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivik.socsav.activity.NewMainActivity;
import com.elvivik.socsav.facebook.InviteFriendsActivity;
import com.elvivik.socsav.fragment.FriendDetailFragment;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.NewNewsItem;
import com.elvivik.socsav.sharing.PinterestShareInterceptor;
import com.elvivik.socsav.sharing.ShareDialogFragment;
import com.elvivik.socsav.widget.ActivityFragmentListTile;
import com.elvivik.socsav.widget.OfferCard;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /** Signs a seed user in and dismisses the expired-offers notice a first sign-in may show. */
    static NewMainActivity home(AppDriver driver, String email, String password) throws Exception {
        // The expired-offers notice is dismissed before the wait. A non-null getMyOffers is taken
        // as the sign that saved offers have loaded, and the pump lets the views bind them before
        // a test looks.
        NewMainActivity home = driver.signIn(email, password);
        SettingsTest.dismissExpiredReport(driver);
        driver.waitUntil("saved offers", () -> Model.getInstance().getMyOffers() != null);
        driver.pump();
        return home;
    }

    static NewMainActivity home(AppDriver driver) throws Exception {
        // This is the default seed account. withoutFacebookThereIsNoFriendsTab signs in with a
        // different account instead.
        return home(driver, "test@example.com", "password1");
    }

    /** Taps the drawer row at this position (nav_drawer_keys order) and waits a moment. */
    static void drawer(AppDriver driver, NewMainActivity home, int position) {
        ((ListView) home.findViewById(R.id.nav_drawer_listview)).performItemClick(null, position, 0);
        // The pump lets the fragment change started by the row click take effect, so callers can
        // look up the new screen's views straight away.
        driver.pump();
    }

    static Fragment top(NewMainActivity home) {
        // Returns the fragment that currently fills the main container, or null if none is there
        // yet; friendPage polls it.
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Drawer -> Activity, once the feed shows the server's items; the feed's list. */
    static ListView feed(AppDriver driver, NewMainActivity home) throws Exception {
        // Position 1 is the Activity row.
        drawer(driver, home, 1);
        // The feed counts as loaded once at least one ActivityFragmentListTile is attached
        // somewhere under the view pager.
        driver.waitUntil("feed", () -> !find(home.findViewById(R.id.viewPager), ActivityFragmentListTile.class).isEmpty());
        // The first tile's parent is taken to be the feed's ListView, so tiles must be direct
        // children of the list.
        return (ListView) find(home.findViewById(R.id.viewPager), ActivityFragmentListTile.class).get(0).getParent();
    }

    /** Waits until a friend's page shows the friend's name and saved offers; returns the page. */
    static View friendPage(AppDriver driver, NewMainActivity home, String name) throws Exception {
        // All the conditions are needed. The container must hold a FriendDetailFragment whose view
        // exists. The name must match, so that a page already open for another friend does not
        // pass. At least one OfferCard must be present, which shows the friend's offers have
        // loaded.
        driver.waitUntil(name + "'s profile", () -> top(home) instanceof FriendDetailFragment && top(home).getView() != null
                && name.equals(text(top(home).getView(), R.id.user_name))
                && !find(top(home).getView().findViewById(R.id.friend_detail_listview), OfferCard.class).isEmpty());
        return top(home).getView();
    }

    /** All views of this class in a tree. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        // The walk is depth-first: a root comes before its children, and children come in index
        // order, so get(0) is the first match in that order. A tree with no match gives an empty
        // list, never null.
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        // Only a ViewGroup has children, so the recursion ends at leaf views.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    static String text(View root, int id) {
        // An id that is not in the tree gives a null view, which fails in text(View). A view that
        // is not a TextView fails the cast.
        return text(root.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Installs an app that takes plain-text shares (the test's PackageManager has none). */
    private static void addShareTarget(String pkg, String label) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.activityInfo.applicationInfo.nonLocalizedLabel = label;
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".ShareActivity";
        info.nonLocalizedLabel = label;
        // The ResolveInfo answers only an ACTION_SEND intent of type text/plain. The activity name
        // set above becomes the component the first test expects, here
        // com.example.mail/com.example.mail.ShareActivity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** Waits for the share picker with this tag (it may come through the app's message thread) and taps the row with this label. */
    private static void pick(AppDriver driver, NewMainActivity home, String tag, String label) throws Exception {
        // The picker can appear only after the message thread has run, so a direct lookup could
        // find nothing yet.
        driver.waitUntil("share picker", () -> home.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The picker's dialog is an AlertDialog, and its list rows are the share targets.
        ListView rows = ((AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()).getListView();
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter with no convertView. A row matches when one
            // of its texts equals the label.
            if (AppDriver.texts(adapter.getView(i, null, rows)).contains(label)) {
                rows.performItemClick(null, i, i);
                return;
            }
        }
        // This is reached when no row carries the label, for example when addShareTarget was not
        // called for it before the picker opened.
        throw new AssertionError("no share target " + label);
    }

    /** The My-list share opens the app picker; a mail app gets the share text, Pinterest gets a pin. */
    @Test
    public void shareMyListToAnAppAndToPinterest() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);
        // Both targets must be registered before the share click, or the picker would not list
        // them.
        addShareTarget("com.example.mail", "Mail");
        addShareTarget("com.pinterest", "Pinterest");
        Application app = RuntimeEnvironment.getApplication();

        View share = home.findViewById(R.id.btn_share);
        // The click is made only once the share button is shown.
        driver.waitUntil("share button", () -> share.getVisibility() == View.VISIBLE);
        share.performClick();
        pick(driver, home, "ShareDialogFragment", "Mail");
        // getNextStartedActivity takes the oldest started intent off the shadow application's
        // queue, so each call uses up one intent.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.ShareActivity"), sent.getComponent());
        // The share URL travels as its own extra and must also appear inside EXTRA_TEXT.
        String url = sent.getStringExtra(ShareDialogFragment.EXTRA_URL);
        // The URL is used as the assertion message, so a failure shows what was actually sent.
        assertTrue(url, url.startsWith("http://localhost:8080/"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(url));
        // The pump lets the first picker close before the button is clicked a second time.
        driver.pump();

        share.performClick();
        pick(driver, home, "ShareDialogFragment", "Pinterest");
        // Pinterest does not receive the text share. It receives a pinterest.com URI whose url
        // query parameter is the same share URL.
        Uri pin = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("www.pinterest.com", pin.getHost());
        assertEquals(url, pin.getQueryParameter("url"));
    }

    /** Pinterest without a URL shows the failure; the picker keeps its interceptors when re-created. */
    @Test
    public void pinterestNeedsAUrlAndThePickerSurvivesRecreation() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);
        addShareTarget("com.pinterest", "Pinterest");
        Application app = RuntimeEnvironment.getApplication();

        // An offer without a share link, shared from its card.
        MessageObject mo = new MessageObject();
        // A "share" message sent through MessageRouter stands in for a share from an offer card.
        // The null payloadShareUrl makes it a share with no link.
        mo.setMessageType("share");
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("payloadShareText", "20% off");
        payload.put("payloadShareUrl", null);
        mo.setPayload(payload);
        MessageRouter.dispatchMessage(mo);
        pick(driver, home, "ShareDialogFragment", "Pinterest");
        // With no URL, tapping Pinterest shows the share_pinterest_failed toast, and the null from
        // the queue shows that no activity was started.
        assertEquals(home.getString(R.string.share_pinterest_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        driver.pump();

        // A re-created picker reads its arguments back from a parcel, as after a rotation.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(ShareDialogFragment.EXTRA_URL, "http://localhost:8080/x");
        // newInstance puts the intent and the interceptor into the fragment's arguments. Writing
        // them to a Parcel and reading them back sends both through their Parcelable form, as
        // happens when a fragment is re-created.
        Bundle args = ShareDialogFragment.newInstance(intent, new PinterestShareInterceptor()).getArguments();
        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        // The read has to start at the beginning of the parcel. Without the rewind it would start
        // where writing ended.
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // The app's class loader must be set on the restored Bundle so that the app's own
        // Parcelable classes, such as the interceptor, can be unpacked.
        restored.setClassLoader(home.getClassLoader());
        ShareDialogFragment again = new ShareDialogFragment();
        again.setArguments(restored);
        // The picker gets its own tag, "again", so that pick finds this one and not the earlier
        // picker.
        again.show(home.getSupportFragmentManager(), "again");
        pick(driver, home, "again", "Pinterest");
        // A pinterest URI carrying the url from the rebuilt arguments proves that the interceptor
        // survived the parcel round trip.
        assertEquals("http://localhost:8080/x", shadowOf(app).getNextStartedActivity().getData().getQueryParameter("url"));
    }

    /** The Friends tab ranks friends by savings; a tap opens that friend's offers, badges and mutual friends. */
    @Test
    @Config(qualifiers = "h2000dp")
    public void friendsLeaderboardOpensAFriendsProfile() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);
        // The Activity page is opened first; friends_tv then switches it to the Friends tab.
        drawer(driver, home, 1);
        home.findViewById(R.id.friends_tv).performClick();
        driver.waitUntil("friends", () -> AppDriver.texts(home.findViewById(R.id.viewPager)).contains("Casey Morgan"));
        // The leaderboard lives on the third page of the pager, at index 2.
        ListView board = (ListView) ((ViewGroup) home.findViewById(R.id.viewPager)).getChildAt(2).findViewById(R.id.my_cartwheel_list);
        // Casey keeps her savings private: a dash, ranked last.
        assertEquals(Arrays.asList("1", "Jordan Rivera", "$118.40", "2", "YOU", "$42.75", "3", "Riley Chen", "$12.00",
                "4", "Casey Morgan", home.getString(R.string.emdash)), AppDriver.texts(board));

        // Adapter positions match the ranks shown: position 1 opens Jordan Rivera, and later
        // position 3 opens Riley Chen.
        board.performItemClick(null, 1, 0);
        View page = friendPage(driver, home, "Jordan Rivera");
        assertEquals("$118.40", text(page, R.id.total_savings));
        ListView offers = (ListView) page.findViewById(R.id.friend_detail_listview);
        assertEquals("Whole Bean Coffee", text(find(offers, OfferCard.class).get(0), R.id.offer_title_text));
        // Badges and mutual friends sit at the end of the list, so the list is scrolled to its
        // last item and pumped before those views are read.
        offers.setSelection(offers.getAdapter().getCount() - 1);
        driver.pump();
        ViewGroup badges = (ViewGroup) page.findViewById(R.id.friend_badges);
        // The content description is the badge name followed by " badge. ".
        assertEquals("Welcome Aboard badge. ", badges.getChildAt(0).getContentDescription());
        assertEquals("1 mutual friend", text(page, R.id.mutual_friends_header));
        View casey = ((ViewGroup) page.findViewById(R.id.mutual_friends)).getChildAt(0);
        assertEquals("Casey Morgan's profile picture", casey.getContentDescription());

        ((AdapterView<?>) page.findViewById(R.id.mutual_friends)).performItemClick(casey, 0, 0);
        // On her own page, Casey's private savings read "$ - ", not the emdash shown on the board.
        assertEquals("$ - ", text(friendPage(driver, home, "Casey Morgan"), R.id.total_savings));

        // Riley has no mutual friends: that section is hidden.
        board.performItemClick(null, 3, 0);
        // friendPage waits for Riley's name to show, so Jordan's or Casey's earlier page cannot
        // satisfy this check.
        assertEquals(View.GONE, friendPage(driver, home, "Riley Chen").findViewById(R.id.mutual_friends_header).getVisibility());
    }

    /** Without a linked Facebook account there is no Friends tab, the slot shows offer spots, and no friends request goes out. */
    @Test
    public void withoutFacebookThereIsNoFriendsTab() throws Exception {
        AppDriver driver = new AppDriver();
        // This seed account has no linked Facebook account.
        NewMainActivity home = home(driver, "merge@example.com", "password2");
        // Opening the feed also waits until it has loaded, so the header is bound before it is
        // checked.
        feed(driver, home);
        assertEquals(View.GONE, home.findViewById(R.id.friends_tv).getVisibility());
        assertEquals(home.getString(R.string.offer_spots), text(home.findViewById(R.id.header), R.id.friends_text));
        // With no Friends tab, the header slot shows the user's totalEarned under the offer_spots
        // label.
        assertEquals(Model.getInstance().getUserMetaData().totalEarned, text(home.findViewById(R.id.header), R.id.friends));
        // The pager has only two pages, because the Friends page that sits at index 2 in the
        // leaderboard test is absent.
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.viewPager)).getChildCount());
        // getMyFriends stays null, which shows that no friends request was sent.
        assertNull(Model.getInstance().getMyFriends());
    }

    /** The invite screen lists friends to invite; Done with no one picked says so and closes. */
    @Test
    public void inviteWithNoOnePickedSaysSoAndCloses() throws Exception {
        AppDriver driver = new AppDriver();
        home(driver);
        InviteFriendsActivity invite = (InviteFriendsActivity) driver.start(InviteFriendsActivity.createIntent(
                RuntimeEnvironment.getApplication(), new String[] {"my cartwheel"}));
        // The default account has no one to invite, so the list shows the empty text.
        assertTrue(AppDriver.texts(invite.getWindow().getDecorView()).contains("Nobody to show."));
        invite.findViewById(R.id.btn_done).performClick();
        // The toast uses a custom view, so its text is read through text(View), which needs that
        // view to be a TextView.
        assertEquals(invite.getString(R.string.no_friends_selected_error), text(ShadowToast.getLatestToast().getView()));
        assertTrue(invite.isFinishing());
    }

    /** Signed in with Facebook, two friends found by the filter and ticked are invited: Done, Send, the success toast. */
    @Test
    public void inviteTwoFacebookFriendsSendsTheRequest() throws Exception {
        AppDriver driver = new AppDriver();
        SignInTest.tutorialSeenBefore();
        SignInTest.openSignInPanel(driver).findViewById(R.id.facebook_login_btn).performClick();
        // Facebook sign-in finishes asynchronously, so the test waits until the current activity
        // is the home screen.
        driver.waitUntil("home screen", () -> driver.current() instanceof NewMainActivity);
        InviteFriendsActivity invite = (InviteFriendsActivity) driver.start(InviteFriendsActivity.createIntent(
                RuntimeEnvironment.getApplication(), new String[] {"my cartwheel"}));
        ((TextView) invite.findViewById(R.id.txt_friends_filter)).setText("AN");
        // The filter "AN" keeps both "Ann Lee" and "Joanna Park", so it matches anywhere in the
        // name, ignoring case.
        driver.pump();
        ListView friends = find(invite.findViewById(R.id.invite_friends_container), ListView.class).get(0);
        assertEquals(Arrays.asList("Ann Lee", "Joanna Park"), AppDriver.texts(friends));
        // Both filtered rows are ticked, each passed with its view and position.
        friends.performItemClick(friends.getChildAt(0), 0, 0);
        friends.performItemClick(friends.getChildAt(1), 1, 1);

        invite.findViewById(R.id.btn_done).performClick();
        // Done shows a dialog fragment tagged "invite" instead of sending at once.
        driver.waitUntil("invite dialog", () -> invite.getSupportFragmentManager().findFragmentByTag("invite") != null);
        View dialog = ((DialogFragment) invite.getSupportFragmentManager().findFragmentByTag("invite")).getDialog().getWindow().getDecorView();
        List<com.facebook.model.GraphUser> all = com.facebook.Session.getActiveSession().getFriends();
        // The expected message is the invite text followed by a "To:" line. That line lists the
        // ids of the first two friends of the active session, in order, separated by ", ".
        assertEquals(invite.getString(R.string.invite_friend_post_message) + "\nTo: " + all.get(0).getId() + ", " + all.get(1).getId(),
                AppDriver.texts(dialog).get(0));
        // The Send button is found among the dialog's TextViews by its label, since a Button is a
        // TextView.
        find(dialog, TextView.class).stream().filter(v -> text(v).equals("Send")).findFirst().get().performClick();
        assertEquals(invite.getString(R.string.invite_friends_success), text(ShadowToast.getLatestToast().getView()));
        assertTrue(invite.isFinishing());
    }

    /** The Activity page shows the profile header and a feed of every item type, page by page; a friend's item opens their profile. */
    @Test
    public void activityFeedShowsProfileAndPagesThroughItems() throws Exception {
        AppDriver driver = new AppDriver();
        NewMainActivity home = home(driver);
        ListView feed = feed(driver, home);
        View header = home.findViewById(R.id.header);
        // The header shows the name upper-cased, split over two lines.
        assertEquals("TAYLOR\nTESTER", text(header, R.id.user_name));
        assertEquals("7", text(header, R.id.offers_redeemed));
        assertEquals("3", text(header, R.id.friends));
        assertEquals("$42.75", text(header, R.id.total_savings));

        // A spacer under the header, ten items, and the loading footer.
        assertEquals(1 + 10 + 1, feed.getAdapter().getCount());
        Map<String, String> drawn = new HashMap<>();
        for (int p = 1; p < feed.getAdapter().getCount() - 1; p++) {
            // Each position is scrolled to and pumped so its tile gets built. Every tile on screen
            // is recorded each time because list rows are reused.
            feed.setSelection(p);
            driver.pump();
            for (ActivityFragmentListTile tile : find(feed, ActivityFragmentListTile.class)) {
                ViewGroup pages = (ViewGroup) tile.findViewById(R.id.offer_pager);
                String message = text(tile, R.id.message_text);
                // Each message maps to the simple class name of the first page in its offer pager,
                // or "" when the pager is empty. A message drawn again overwrites its own entry.
                drawn.put(message, pages.getChildCount() == 0 ? "" : pages.getChildAt(0).getClass().getSimpleName());
            }
        }
        // The adapter first held only ten items, so more than ten distinct messages means
        // scrolling toward the footer loaded a further page.
        assertTrue(drawn.toString(), drawn.size() > 10);
        assertEquals("OfferCard", drawn.get("Coffee week is here: fresh deals on beans and pods."));
        assertEquals("OfferCard", drawn.get("You added 20% off Apple Juice."));
        assertEquals("ActivityCollectionTile", drawn.get("New collections to browse."));
        assertEquals("", drawn.get("Save more on pet supplies this month."));
        assertEquals("", drawn.get("You joined Social Savings."));

        // The search starts at 1 to skip the spacer and looks for the item whose HTML message has
        // Riley's name in bold. Such an item must exist, or the loop runs past the adapter's
        // items.
        int riley = 1;
        while (!((NewNewsItem) feed.getAdapter().getItem(riley)).message.contains("Riley Chen</b> joined")) {
            riley++;
        }
        feed.setSelection(riley);
        driver.pump();
        // After setSelection, child 0 is Riley's row, and tapping it opens Riley's profile.
        feed.getChildAt(0).performClick();
        friendPage(driver, home, "Riley Chen");
    }
}
