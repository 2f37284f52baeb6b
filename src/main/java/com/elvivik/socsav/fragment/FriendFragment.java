/*
 * Shows the user's friends as a leaderboard list inside a parent MyCartwheelFragment, which it
 * finds by tag and registers with as its "friends" child. Friend data is fetched through
 * DataServiceHelper. A broadcast receiver listens for the complete and failed actions, then either
 * fills the list from Model or shows a tappable error view that retries. The list reports its
 * scroll offset to the parent, and the parent can set the list's position back through
 * updateListPosition. A blank header row takes its height from the parent's header height.
 * Pull-to-refresh, a "rootRefreshed" router message and a tap on the error view each force a fresh
 * request.
 */
package com.elvivik.socsav.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Friend;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.view.ScrollProxySwipeRefreshLayout;
import com.elvivik.socsav.widget.FriendLeaderboardAdapter;
import com.elvivik.socsav.widget.IListViewScroll;
import com.elvivik.socsav.widget.MyOffersLoadingAdapter;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;
import com.lanvenix.util.view.ViewUtils;

import java.util.HashMap;

/**
 * Friend fragment, created and managed from MyCartwheelFragment.
 */
public class FriendFragment extends BaseFragment implements IScrollableNewMainFragment,
    ScrollProxySwipeRefreshLayout.ScrollProxy,
    SwipeRefreshLayout.OnRefreshListener,
    MyCartwheelFragment.MyCartwheelChild,
    IMessageSubscriber {
    /**
     * Set in onCreateView and cleared in onDestroyView, which is why the scroll and position
     * callbacks check it for null.
     */
    private ListView list;
    private View emptyContentView, errorView;
    private FriendLeaderboardAdapter friendAdapter;

    private SiteCatalyst siteCat;
    /**
     * Created once in onCreate and reused each time it is registered and unregistered.
     */
    private DataServiceReceiver dataReceiver = null;
    private boolean receiverRegistered = false;
    /**
     * Only set when the user is in the social experience and Model has a myFriends service; while
     * it stays null, loadFriends never sends a request.
     */
    private HttpRequest myFriendsRequest;
    private SubscriberObject mRootSubscriber;

    private DataServiceHelper dataHelper;
    /**
     * Becomes true after the first populateFriendDetails, so a recreated view and
     * loadFriends(false) rebuild the list from Model instead of showing the loading adapter or
     * calling the network.
     */
    private boolean hasInitData = false;
    private Model model;
    private MyCartwheelFragment parentFrag;
    /**
     * Set when the global-layout callback runs while the fragment is not added; onAttach then
     * queues another header resize.
     */
    private boolean requestHeaderPositionOnAttach;
    /**
     * Only non-null when the parent implements IListViewScroll; otherwise scroll changes are not
     * reported anywhere.
     */
    private IListViewScroll scrollListener;
    private View mListHeaderSpace;
    /**
     * Footer spacer state, managed by updateFooterSpacer: the spacer view, its base height (the
     * gap under the last row) and whether it is currently attached to the list.
     */
    private View mFooterSpacer;
    private int mBaseFooterSpace;
    private boolean mUsingFooterSpacer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataReceiver = new DataServiceReceiver();
        // get instances of singletons
        if (this.siteCat == null) {
            this.siteCat = SiteCatalyst.getInstance();
        }
        if (dataHelper == null) {
            dataHelper = DataServiceHelper.getInstance(getActivity().getApplicationContext());
        }
        model = Model.getInstance();

        // getting list of my friends service request
        if (model.isSocialExperience()) {
            RestService friendService = model
                .getServiceByName(RestService.ServiceName.myFriends);
            if (friendService != null) {
                myFriendsRequest = friendService.serviceRequest;
            }
        }
        // The parent is looked up by the page_title_activity tag in the activity's fragment
        // manager, so it must already be added when this fragment is created.
        parentFrag = (MyCartwheelFragment) getActivity().
            getSupportFragmentManager().findFragmentByTag(getString(R.string.page_title_activity));

        if (parentFrag != null && parentFrag instanceof IListViewScroll) {
            scrollListener = (IListViewScroll) parentFrag;
        }
        parentFrag.registerChildFragment("friends", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_cartwheel_child, container, false);
        this.list = (ListView) view.findViewById(R.id.my_cartwheel_list);
        View emptyView = view.findViewById(R.id.empty);
        // ListView shows this view by itself whenever the adapter reports no items, so the empty
        // and error children inside it only appear for an empty list.
        list.setEmptyView(emptyView);

        ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.eden_grey_2));
        list.setDivider(cd);
        list.setDividerHeight(2);

        emptyContentView = emptyView.findViewById(R.id.my_cartwheel_empty);
        errorView = emptyView.findViewById(R.id.my_cartwheel_unavailable);

        mListHeaderSpace = new View(getActivity());
        // The header goes in before any setAdapter call, and as a non-selectable row it shifts
        // every friend's list position by one, which showFriendOfferListFragment undoes.
        list.addHeaderView(mListHeaderSpace, null, false);

        parentFrag.registerTabTouchDelegate(mListHeaderSpace);

        // Before data first arrives a placeholder loading adapter is shown; after a view rebuild,
        // the friends already in Model are shown straight away.
        if (!hasInitData) {
            list.setAdapter(new MyOffersLoadingAdapter(getActivity()));
        } else {
            populateFriendDetails();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setListeners();
        // Hidden on every resume; it only shows again after a new failure broadcast.
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // NOOP
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The offset is taken from the first child relative to the top padding, e.g. child
                // top 40 and padding 10 give 30; an empty list reports 0 minus the padding.
                if (scrollListener != null && list != null) {
                    View v = list.getChildAt(0);
                    int top = (v != null) ? v.getTop() : 0;
                    top -= list.getPaddingTop();
                    scrollListener.onListScrollChanged(firstVisibleItem, top);
                }
            }
        });

        // The header height can only be read after layout, so the resize is deferred to the next
        // global layout pass.
        requestResetHeaderPosition();

        if (model.getServices() != null) { // list should only be reloaded if services have already loaded
            loadFriends(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Retries a header resize that was skipped because the fragment was not attached at layout
        // time.
        if (requestHeaderPositionOnAttach && list != null) {
            requestResetHeaderPosition();
        }
    }

    /**
     * Adds a global-layout listener that copies the parent's header height onto the blank header
     * row and then removes itself. While the fragment is not added, the listener stays registered
     * and only sets the flag for onAttach.
     */
    private void requestResetHeaderPosition() {
        list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (isAdded() && !isDetached()) {
                    int headerHeight = parentFrag.getHeaderHeight();
                    AbsListView.LayoutParams spaceParams = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, headerHeight);
                    mListHeaderSpace.setLayoutParams(spaceParams);
                    ViewTreeObserver obs = list.getViewTreeObserver();
                    // removeOnGlobalLayoutListener exists from API 16; older releases only have
                    // the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                } else {
                    requestHeaderPositionOnAttach = true;
                }
            }
        });
    }

    private void setListeners() {

        // The flag keeps the receiver from being registered twice. It is paired with the
        // unregister in onDestroyView, so replies that arrive while paused are still handled.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DataServiceBroadcastReceiver.GET_MY_FRIENDS_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.GET_MY_FRIENDS_FAILED);
            getActivity().registerReceiver(dataReceiver, filter);
            receiverRegistered = true;
        }
        // A new subscriber is added on each resume and removed in onPause, so "rootRefreshed"
        // messages are only handled while the fragment is resumed.
        mRootSubscriber = new SubscriberObject(this, "rootRefreshed");
        MessageRouter.addListener(mRootSubscriber);
    }

    private void removeListeners() {
        // Remove any listeners
        try {
            // Any exception from the router is ignored, so onPause always completes.
            MessageRouter.removeListener(mRootSubscriber);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        removeListeners();
    }

    @Override
    public void onDestroyView() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag guards the call.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }
        super.onDestroyView();
        // The receiver is unregistered first, so no broadcast reaches setErrorViewVisible or
        // setLoadedViewVisible after these views are released.
        list = null;
        emptyContentView = null;
        errorView = null;

    }

    /**
     * Sets the visibility to display the error view and hide the empty
     * content view
     */
    private void setErrorViewVisible() {
        ViewUtils.setVisibility(errorView, View.VISIBLE);
        ViewUtils.setVisibility(emptyContentView, View.GONE);
        // Tapping the error view forces a new request instead of reusing cached data.
        errorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadFriends(true);
            }
        });
    }

    /**
     * Hides the error view and the empty content view
     */
    private void setLoadedViewVisible() {
        ViewUtils.setVisibility(errorView, View.GONE);
        ViewUtils.setVisibility(emptyContentView, View.GONE);
    }

    /**
     * Without force and with data already loaded, it only rebuilds the list from Model. Otherwise,
     * when connected and a request URL is known, it starts the myFriends call. When offline it
     * shows the no-network toast. With no request or URL, nothing happens at all.
     */
    private void loadFriends(boolean force) {
        // Reuse already loaded data unless forced; otherwise fetch if connected
        if (!force && hasInitData) {
            populateFriendDetails();
        } else if (SocialSavingsApplication.isConnected()) {
            if (myFriendsRequest != null && myFriendsRequest.url != null) {
                long reqId = dataHelper.getMyFriends(myFriendsRequest.url);
                // The request id is handed to the parent's swipe refresh helper so it can track
                // the pending call; DataServiceReceiver reports the same id back when the
                // broadcast arrives.
                parentFrag.getSwipeRefreshHelper().registerApiCall(reqId);
            }
        } else {
            ToastUtils.showNoNetworkToast();
        }
    }

    private void populateFriendDetails() {
        // A new adapter is built on every call from Model's sorted friends and the current
        // profile's socialMergeId, replacing the loading adapter or the previous list.
        friendAdapter = new FriendLeaderboardAdapter(getActivity(),
            model.getMySortedFriends(), model.getMyProfile().socialMergeId);
        friendAdapter.notifyDataSetChanged();
        list.setAdapter(friendAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFriendOfferListFragment(position);
            }
        });

        // The page view is only tracked when the parent's current tab is "friends", compared
        // without regard to case, so rebuilding the list while another tab is showing records
        // nothing.
        if (parentFrag != null
            && parentFrag.getCurrentTab() != null
            && parentFrag.getCurrentTab().equalsIgnoreCase("friends")) {
            siteCat.trackPageView("friends");
        }

        hasInitData = true;
    }

    /**
     * Shows the fragment with a list of offers a friend is engaged with
     *
     * @param position list position, including the header row
     */
    private void showFriendOfferListFragment(final int position) {
        // Needs to offset by the header
        int pos = position - 1;
        // Position 1 maps to adapter item 0. The header at position 0 is added as non-selectable,
        // so it does not produce item clicks.
        final Friend friend = friendAdapter.getItem(pos);
        if (friend != null) {
            // Navigation is left to whatever router subscriber handles "navigateFriendDetail"; the
            // payload carries the friend's publisher request under "payloadDataKey".
            MessageObject mo = new MessageObject();
            mo.setMessageType("navigateFriendDetail");

            HashMap<String, Object> payload = new HashMap<String, Object>();
            payload.put("payloadDataKey", friend.getPublisherRequest());

            mo.setPayload(payload);
            MessageRouter.dispatchMessage(mo);
        }

    }

    /**
     * Returns a new FriendFragment
     *
     * @return a new instance of FriendFragment
     */
    public static FriendFragment newInstance() {

        FriendFragment frag = new FriendFragment();

        return frag;
    }

    //This is a receiver to listen for updates on the data service when friend
    //list requests complete or fail
    public class DataServiceReceiver extends DataServiceBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Extract the data from the intent
            Bundle extras = intent.getExtras();
            // The returned request id is reported to the parent's helper for both outcomes, before
            // the list or error view is updated.
            if (extras != null && extras.containsKey(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID)) {
                long reqId = extras.getLong(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID);
                parentFrag.getSwipeRefreshHelper().onApiCallReturned(reqId);
            }

            // Other actions in the filter only reach the base receiver's onReceive.
            if (action.equals(DataServiceBroadcastReceiver.GET_MY_FRIENDS_COMPLETE)) {
                setLoadedViewVisible();
                populateFriendDetails();
            } else if (action.equals(DataServiceBroadcastReceiver.GET_MY_FRIENDS_FAILED)) {
                setErrorViewVisible();
            }
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onBackToTopClicked() {
        // Position 0 is the blank header row, so this scrolls to the very top of the list.
        list.setSelection(0);
    }

    @Override
    public boolean hasScoreboard() {
        return false;
    }

    @Override
    public boolean canScrollUp() {
        // Empty lists report false. Otherwise it is true once the first visible row is past the
        // header, or the header's top sits above the padding, e.g. top 5 with padding 10 gives
        // true.
        return list.getChildCount() > 0
            && (list.getFirstVisiblePosition() > 0
            || list.getChildAt(0).getTop() < list.getPaddingTop());
    }

    @Override
    public void onRefresh() {
        loadFriends(true);
    }

    @Override
    public void updateListPosition(int firstVisiblePosition, int top) {
        if (list != null) {
            if (firstVisiblePosition == 0) {
                updateFooterSpacer(top);
            }
            list.setSelectionFromTop(firstVisiblePosition, top);
        }
    }

    /**
     * When the last friend is visible, a footer spacer is added whose base height is the gap under
     * the last row. Its height is then set to that base plus the absolute offset, e.g. list bottom
     * 1000 and last row bottom 700 give 300, and top -150 gives 450. This extra height lets
     * setSelectionFromTop apply the offset even when the rows don't fill the list. The spacer is
     * removed once the last friend is out of view.
     */
    private void updateFooterSpacer(int top) {
        boolean needsFooterSpacer = (friendAdapter != null) && (list.getLastVisiblePosition() >= friendAdapter.getCount() - 1);
        if (!mUsingFooterSpacer && needsFooterSpacer) {
            View lastRow = list.getChildAt(list.getChildCount()-1);
            mBaseFooterSpace = list.getBottom() - lastRow.getBottom();
            mFooterSpacer = new View(getActivity());
            AbsListView.LayoutParams spaceParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, mBaseFooterSpace);
            mFooterSpacer.setLayoutParams(spaceParams);
            list.addFooterView(mFooterSpacer, null, false);
            mUsingFooterSpacer = true;
        } else if (mUsingFooterSpacer && !needsFooterSpacer && mFooterSpacer != null) {
            list.removeFooterView(mFooterSpacer);
            mUsingFooterSpacer = false;
        }
        if (mUsingFooterSpacer) {
            AbsListView.LayoutParams spaceParams = (AbsListView.LayoutParams)mFooterSpacer.getLayoutParams();
            spaceParams.height =  mBaseFooterSpace + Math.abs(top);
            mFooterSpacer.setLayoutParams(spaceParams);
        }
    }

    @Override
    public void handleMessageRouterMessages(MessageObject message) {
        // Only "rootRefreshed" is acted on, and it always forces a network reload.
        if (message.getMessageType().equals("rootRefreshed")) {
            loadFriends(true);
        }
    }
}
