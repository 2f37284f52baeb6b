/*
 * Shows a profile header over a strip of three tabs (activity, offers, friends) and a ViewPager of
 * nested child fragments, and keeps the header and the sticky tab strip in step with the scroll of
 * the visible child's list. Profile data is read from the shared Model singleton; when it is
 * missing, a fetch goes through DataServiceHelper and the header is repainted when
 * DataServiceReceiver gets the completion broadcast. Each profile fetch, whether from
 * pull-to-refresh, the "rootRefreshed" router message or the first view build, registers its
 * request id with SwipeRefreshHelper, and the receiver clears that id when any reply arrives.
 * mCurrentTab is the shared key that ties together the pager page, the tab styling and the child
 * in childFragments that gets refresh, back-to-top and canScrollUp calls.
 */
package com.elvivik.socsav.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.accessibility.AccessibilityHelper;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.SwipeRefreshHelper;
import com.elvivik.socsav.view.CircleTransformation;
import com.elvivik.socsav.view.ScrollProxySwipeRefreshLayout;
import com.elvivik.socsav.view.ViewTouchDelegator;
import com.elvivik.socsav.widget.IListViewScroll;
import com.lanvenix.uberutils.StringUtils;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as scroll proxy for its own swipe layout and as the scroll listener its children report
 * list movement to through onListScrollChanged.
 */
public class MyCartwheelFragment extends BaseFragment implements IMessageSubscriber, SwipeRefreshLayout.OnRefreshListener, IScrollableNewMainFragment,
        ScrollProxySwipeRefreshLayout.ScrollProxy, IListViewScroll {

	/**
	 * Bundle key under which mCurrentTab survives recreation in onSaveInstanceState and is read
	 * back in onCreate.
	 */
	private static final String STATE_TAB = "state_tab";
	/**
	 * Tab keys are compared in setTabs and updatePager and used as keys in childFragments; they
	 * map to pager pages 0, 1 and 2 in that order.
	 */
	static final String TAB_ACTIVITY = "activity";
	static final String TAB_OFFERS = "offers";
	static final String TAB_FRIENDS = "friends";
	
	private Model model;
    private Credentials creds;
    private SiteCatalyst siteCat;
    private CustomFontUtil customFontUtil;
    private TextView tabActivity;
    private TextView tabOffers;
    private TextView tabFriends;
    private TextView listErrorView;
    private ProfileViewHolder profileHolder;
    private ViewPager pager;
    private String mCurrentTab;
    private FragmentStatePagerAdapter viewPagerAdapter;

    /**
     * Guards both registerReceiver and unregisterReceiver, because the receiver outlives onPause
     * and is released only in onDestroyView.
     */
    private boolean receiverRegistered = false;
    private DataServiceReceiver dataReceiver = null;
    private DataServiceHelper dataHelper;

    private SwipeRefreshHelper mSwipeRefreshHelper;
    private ScrollProxySwipeRefreshLayout mSwipeRefreshLayout;

    private SubscriberObject mRootSubscriber;

    private LinearLayout mStickyView;
    private View headerView;
    /**
     * Cached header height; it stays 0 until getHeaderHeight measures it with a positive result.
     */
    private int headerHeight;

    /**
     * Set once the other children have been pushed to item 1, top 0, so that later scroll events
     * past the header do not push them again each time.
     */
    private boolean mListsLockedToTop;
    private int mLastTop;
    /**
     * Last scroll state seen, used to drop repeated events; the layout listener resets it to -1 so
     * the next event always applies.
     */
    private int mLastFirstVisiblePosition;

    /**
     * Children keyed by tab name; a tab has an entry only after registerChildFragment has been
     * called for it, so lookups can return null.
     */
    private Map<String, Fragment> childFragments;

    @Override
    public boolean hasScoreboard() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataReceiver = new DataServiceReceiver();
        if (siteCat == null) {
            siteCat = SiteCatalyst.getInstance();
        }

        if (model == null) {
            model = Model.getInstance();
        }

        if (creds == null) {
            creds = Credentials.getInstance();
        }

        if (dataHelper == null) {
            dataHelper = DataServiceHelper.getInstance(getActivity().getApplicationContext());
        }

        customFontUtil = new CustomFontUtil(getActivity());

        // A restored tab wins; on a first launch the activity tab is the default.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_TAB)) {
            mCurrentTab = savedInstanceState.getString(STATE_TAB);
        } else {
            mCurrentTab = TAB_ACTIVITY;
        }
        childFragments = new HashMap<>();

        // Built once per fragment instance and reused if the view is recreated. Its page count is
        // read from the model when it is constructed, so model must already be set above. The
        // child fragment manager makes the pages nested fragments.
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TAB, mCurrentTab);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.my_cartwheel_fragment, container, false);

        mSwipeRefreshLayout = (ScrollProxySwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshHelper = new SwipeRefreshHelper(mSwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setScrollProxy(this);

        mStickyView = (LinearLayout) view.findViewById(R.id.sticky);
        tabActivity = (TextView) view.findViewById(R.id.activity_tv);
        tabActivity.setOnClickListener(new TabListener(TAB_ACTIVITY));
        customFontUtil.setBoldTypeFace(tabActivity);
        tabOffers = (TextView) view.findViewById(R.id.offers_tv);
        tabOffers.setOnClickListener(new TabListener(TAB_OFFERS));
        customFontUtil.setBoldTypeFace(tabOffers);
        tabFriends = (TextView) view.findViewById(R.id.friends_tv);
        tabFriends.setOnClickListener(new TabListener(TAB_FRIENDS));
        customFontUtil.setBoldTypeFace(tabFriends);

        headerView = view.findViewById(R.id.header);
        profileHolder = new ProfileViewHolder(headerView);

        pager = (ViewPager) view.findViewById(R.id.viewPager);
        // A limit of 2 keeps all pages (at most three) alive, so every child stays around to
        // receive updateListPosition while another tab is shown.
        pager.setOffscreenPageLimit(2);

        // A cached profile is painted at once; otherwise, if services are known, the profile is
        // requested and its id tracked so the refresh spinner follows it, and DataServiceReceiver
        // paints the reply. With neither, the header stays unfilled.
        if (model.getMyProfile() != null) {
            if (model.isSocialExperience()) {
                populateFacebookViews();
            } else if (model.isGoogleLogin()) {
            	populateGoogleViews();
            }
            populateSavingsViews();
        } else if (model.getServices() != null) {
            long reqId = dataHelper.getMyProfile();
            mSwipeRefreshHelper.registerApiCall(reqId);
        }

        // Looked up and styled here but not otherwise used by this class.
        listErrorView = (TextView) view.findViewById(R.id.list_error);
        customFontUtil.setMediumTypeFace(listErrorView);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is attached here because the pager only exists once onCreateView has
        // returned.
        pager.setAdapter(viewPagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Turns a page index back into a tab key, so swiping pages goes through the same
                // setTabs styling and tracking as tapping a tab.
                switch (position) {
                    case 0:
                        mCurrentTab = TAB_ACTIVITY;
                        setTabs(mCurrentTab);
                        break;
                    case 1:
                        mCurrentTab = TAB_OFFERS;
                        setTabs(mCurrentTab);
                        break;
                    case 2:
                        mCurrentTab = TAB_FRIENDS;
                        setTabs(mCurrentTab);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Without the social experience the adapter has only two pages, so the friends tab is
        // hidden to match; without Google login as well, there is no picture, and the name takes
        // the freed width through a weight of 1.
        if (!model.isSocialExperience()) {
            // hide tab
            tabFriends.setVisibility(View.GONE);
            // extend the name span (not extend savings view, just make name span all the way to right edge)
            if (!model.isGoogleLogin()) {
                // hide profile pic alone
                profileHolder.profilePic.setVisibility(View.GONE);
                // modify name's layout name to fill the screen
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1);
                profileHolder.nameContainer.setLayoutParams(params);
            }
        }

        // Styles the restored or default tab; this also sends a tracking call.
        setTabs(mCurrentTab);

        // Runs once, after the first layout, when the sticky strip has a measured height. It then
        // pushes the pager below the strip by that height and removes itself so later layouts do
        // not redo it. removeOnGlobalLayoutListener exists only from API 16, hence the branch.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                ViewGroup.MarginLayoutParams pagerParams = (ViewGroup.MarginLayoutParams) pager.getLayoutParams();
                pagerParams.topMargin = mStickyView.getMeasuredHeight();
                pager.setLayoutParams(pagerParams);
                mLastFirstVisiblePosition = -1;

                ViewTreeObserver obs = view.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Moves the header and sticky strip from the current child's scroll. For example, with header
     * bottom 300 and top -120 on item 0, the strip sits at max(0, 180) = 180 and the header moves
     * up 120. With top -350 the strip is held at 0. Past item 0 the header is moved fully off by
     * its height, and the other children are locked at item 1, top 0 once.
     */
    private void onScrollChanged(int firstVisiblePosition, final int top) {
        // Identical consecutive reports are skipped, so views are not re-translated needlessly.
        if (mLastFirstVisiblePosition != firstVisiblePosition || top != mLastTop) {
            mLastFirstVisiblePosition = firstVisiblePosition;
            mLastTop = top;
            // While item 0 is visible the other lists copy the exact offset, so switching tabs
            // shows the header at the same place.
            if (firstVisiblePosition == 0) {
                mStickyView.setTranslationY(Math.max(0, headerView.getBottom() + top));
                headerView.setTranslationY(top);
                mListsLockedToTop = false;
                updateChildListPositions(firstVisiblePosition, top);
            } else {
                mStickyView.setTranslationY(0);
                headerView.setTranslationY(-getHeaderHeight());
                if (!mListsLockedToTop) {
                    // we're currently scrolled, lock the other fragments
                    updateChildListPositions(1, 0);
                    mListsLockedToTop = true;
                }
            }
        }
    }

    /**
     * Every registered child other than the current one is moved; each registered child must
     * implement MyCartwheelChild, or the cast throws ClassCastException.
     */
    private void updateChildListPositions(int firstVisiblePosition, int top) {
        if (childFragments.containsKey(TAB_ACTIVITY) && !mCurrentTab.equals(TAB_ACTIVITY)) {
            ((MyCartwheelChild)childFragments.get(TAB_ACTIVITY)).updateListPosition(firstVisiblePosition, top);
        }
        if (childFragments.containsKey(TAB_OFFERS) && !mCurrentTab.equals(TAB_OFFERS)) {
            ((MyCartwheelChild)childFragments.get(TAB_OFFERS)).updateListPosition(firstVisiblePosition, top);
        }
        if (childFragments.containsKey(TAB_FRIENDS) && !mCurrentTab.equals(TAB_FRIENDS)) {
            ((MyCartwheelChild)childFragments.get(TAB_FRIENDS)).updateListPosition(firstVisiblePosition, top);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The router subscription follows resume and pause, while the broadcast receiver
        // registered here stays until onDestroyView.
        setListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        removeListeners();
    }

    @Override
    public void onDestroyView() {
        // Unregistered here, not in onPause, so replies that arrive while paused still reach the
        // swipe helper. The flag prevents registering twice and unregistering a receiver that is
        // not registered; Android throws in the latter case.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }
        super.onDestroyView();
    }

    private void removeListeners() {
        MessageRouter.removeListener(mRootSubscriber);
    }

    /**
     * A new subscriber object is made on each resume; removeListeners drops the most recent one.
     */
    private void setListeners() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DataServiceBroadcastReceiver.GET_MY_PROFILE_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.GET_MY_PROFILE_FAILED);
            getActivity().registerReceiver(dataReceiver, filter);
            receiverRegistered = true;
        }

        mRootSubscriber = new SubscriberObject(this, "rootRefreshed");
        MessageRouter.addListener(mRootSubscriber);
    }

    /**
     * An unknown key leaves the pager where it is.
     */
    private void updatePager(String selectedTab) {
        if (selectedTab.equals(TAB_ACTIVITY)) {
            pager.setCurrentItem(0);
        } else if (selectedTab.equals(TAB_OFFERS)) {
            pager.setCurrentItem(1);
        } else if (selectedTab.equals(TAB_FRIENDS)) {
            pager.setCurrentItem(2);
        }
    }

    /**
     * Stores the tab, colors the selected tab and clears the other two, then sends one tracking
     * call. A key matching none of the tabs still becomes mCurrentTab but changes no styling.
     */
    private void setTabs(String selectedTab) {
        mCurrentTab = selectedTab;
        if (selectedTab.equals(TAB_ACTIVITY)) {
            tabActivity.setTextColor(getResources().getColor(R.color.eden_red));
            tabActivity.setBackgroundResource(R.drawable.tab_selected_background);
            tabFriends.setTextColor(getResources().getColor(R.color.eden_grey_4));
            tabFriends.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            tabOffers.setTextColor(getResources().getColor(R.color.eden_grey_4));
            tabOffers.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            siteCat.trackActionClick("activity feed", "my cw tab - activity");
        } else if (selectedTab.equals(TAB_OFFERS)) {
            tabOffers.setTextColor(getResources().getColor(R.color.eden_red));
            tabOffers.setBackgroundResource(R.drawable.tab_selected_background);
            tabActivity.setTextColor(getResources().getColor(R.color.eden_grey_4));
            tabActivity.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            tabFriends.setTextColor(getResources().getColor(R.color.eden_grey_4));
            tabFriends.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            siteCat.trackActionClick("activity feed", "my cw tab - trending offers");
        } else if (selectedTab.equals(TAB_FRIENDS)) {
            tabFriends.setTextColor(getResources().getColor(R.color.eden_red));
            tabFriends.setBackgroundResource(R.drawable.tab_selected_background);
            tabActivity.setTextColor(getResources().getColor(R.color.eden_grey_4));
            tabActivity.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            tabOffers.setTextColor(getResources().getColor(R.color.eden_grey_4));
            tabOffers.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            siteCat.trackActionClick("activity feed", "my cw tab - friends");
        }
    }

    /**
     * Looks up the header's views once, so the populate methods can reuse them.
     */
    private static final class ProfileViewHolder {
        ImageView profilePic;
        TextView name;
        LinearLayout nameContainer;
        TextView savingsDate;
        TextView offersRedeemed;
        TextView offersRedeemedLabel;
        TextView friends;
        TextView totalSavings;

        TextView friendsLabel;
        TextView totalSavingsLabel;

        ProfileViewHolder(View container) {
            nameContainer = (LinearLayout) container.findViewById(R.id.name_holder);
            profilePic = (ImageView) container.findViewById(R.id.profile_pic);
            name = (TextView) container.findViewById(R.id.user_name);
            savingsDate = (TextView) container.findViewById(R.id.saving_date);
            offersRedeemed = (TextView) container.findViewById(R.id.offers_redeemed);
            offersRedeemedLabel = (TextView) container.findViewById(R.id.offers_redeemed_text);
            friends = (TextView) container.findViewById(R.id.friends);
            totalSavings = (TextView) container.findViewById(R.id.total_savings);

            friendsLabel = (TextView) container.findViewById(R.id.friends_text);
            totalSavingsLabel = (TextView) container.findViewById(R.id.total_savings_text);
        }
    }

    /**
     * Needs a non-null profile. Both name parts give two upper-cased lines in the default locale,
     * e.g. "Ann" and "Lee" become "ANN\nLEE"; if either part is null, a placeholder string is
     * shown.
     */
    private void populateName() {
        if (model.getMyProfile().firstName != null && model.getMyProfile().lastName != null) {
            customFontUtil.setBoldTypeFace(profileHolder.name);
            String fullName = model.getMyProfile().firstName+"\n"+model.getMyProfile().lastName;
            fullName = fullName.toUpperCase(Locale.getDefault());
            profileHolder.name.setText(fullName);
        } else {
            profileHolder.name.setText(R.string.settings_empty_user_name);
        }
    }

    /**
     * Each stat is filled when its view and value exist, otherwise it and its label are set to
     * GONE. populateName runs first, so the profile must be non-null even though later checks test
     * it again.
     */
    private void populateSavingsViews() {
    	populateName();
        if (profileHolder.savingsDate != null && model.getMyProfile() != null) {
            customFontUtil.setBookTypeFace(profileHolder.savingsDate);
            profileHolder.savingsDate.setText("Saving since "+model.getMyProfile().userSince);
        } else {
            profileHolder.savingsDate.setVisibility(View.GONE);
        }
        
        if (profileHolder.offersRedeemed != null && model.getMyProfile() != null && StringUtils.isNotBlank(model.getMyProfile().redeemCount)) {
            customFontUtil.setBoldTypeFace(profileHolder.offersRedeemed);
            profileHolder.offersRedeemed.setText(model.getMyProfile().redeemCount);
            customFontUtil.setLightTypeFace(profileHolder.offersRedeemedLabel);
        } else {
            profileHolder.offersRedeemed.setVisibility(View.GONE);
            profileHolder.offersRedeemedLabel.setVisibility(View.GONE);
        }

        // Without the social experience the friends slot shows offer spots from the user
        // metadata's totalEarned, and is left as is when that metadata is null.
        if (!model.isSocialExperience()) {
            customFontUtil.setBoldTypeFace(profileHolder.friends);
            customFontUtil.setLightTypeFace(profileHolder.friendsLabel);
            profileHolder.friendsLabel.setText(getString(R.string.offer_spots));
            if (model.getUserMetaData() != null) {
                profileHolder.friends.setText(model.getUserMetaData().totalEarned);
            }
        } else if (profileHolder.friends != null && model.getMyProfile() != null && StringUtils.isNotBlank(model.getMyProfile().totalFriends)) {
            customFontUtil.setBoldTypeFace(profileHolder.friends);
            profileHolder.friends.setText(model.getMyProfile().totalFriends);
            customFontUtil.setLightTypeFace(profileHolder.friendsLabel);
        } else {
            profileHolder.friends.setVisibility(View.GONE);
            profileHolder.friendsLabel.setVisibility(View.GONE);
        }
        
        if (profileHolder.totalSavings != null && model.getMyProfile() != null && StringUtils.isNotBlank(model.getMyProfile().totalSaved)) {
            customFontUtil.setBoldTypeFace(profileHolder.totalSavings);
            profileHolder.totalSavings.setText(model.getMyProfile().totalSaved);
            customFontUtil.setLightTypeFace(profileHolder.totalSavingsLabel);
        } else {
            profileHolder.totalSavings.setVisibility(View.GONE);
            profileHolder.totalSavingsLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the Graph API picture URL from socialMergeId with type=large and loads it
     * circle-cropped to fit the view; with no id, only the name is filled.
     */
    private void populateFacebookViews() {
        if (model != null && model.getMyProfile() != null && model.getMyProfile().socialMergeId != null) {
            String large = "?type=large";
            String userId = model.getMyProfile().socialMergeId;

            String fbUrl = "https://graph.facebook.com/"+userId+"/picture"+large;

            Picasso.with(getActivity())
                    .load(fbUrl)
                    .fit()
                    .centerCrop()
                    .transform(new CircleTransformation())
                    .into(profileHolder.profilePic);
        }
        if (profileHolder.name != null) {
            populateName();
        }
    }
    
    /**
     * Drops the last two characters of the stored URL and appends twice the profile_picture
     * dimension in pixels, e.g. a 48px dimension appends 96. A URL shorter than two characters
     * would throw. The name is filled later by populateSavingsViews.
     */
    private void populateGoogleViews(){
        String imageUrl = model.getGoogleProfileImageUrl();
        if (imageUrl != null) {
            int imageSize = getResources().getDimensionPixelSize(R.dimen.profile_picture);
            imageUrl = imageUrl.substring(0, imageUrl.length() - 2);
            imageUrl = imageUrl + (imageSize * 2);

            Picasso.with(getActivity())
                    .load(imageUrl)
                    .fit()
                    .centerCrop()
                    .transform(new CircleTransformation())
                    .into(profileHolder.profilePic);
        }
    }

    /**
     * Sends touches that land in tabSpace to the three tab views; the tabs must already exist, so
     * this needs onCreateView to have run.
     */
    void registerTabTouchDelegate(View tabSpace) {
        ViewTouchDelegator touchDelegator = new ViewTouchDelegator(tabSpace);
        touchDelegator.addDelegate(tabActivity);
        touchDelegator.addDelegate(tabOffers);
        touchDelegator.addDelegate(tabFriends);
    }

    public String getCurrentTab() {
        return mCurrentTab;
    }

    /**
     * A tap on the selected tab does nothing. Otherwise it styles the tabs, then moves the pager,
     * whose onPageSelected calls setTabs again for the same tab.
     */
    private class TabListener implements TextView.OnClickListener {
        private String selectedTab;
        public TabListener(String _selectedTab) {
            super();
            selectedTab = _selectedTab;
        }

        @Override
        public void onClick(View v) {
            if (!selectedTab.equals(mCurrentTab)) {
                setTabs(selectedTab);
                updatePager(selectedTab);
            }
        }
    }

    /**
     * Every broadcast that carries a request id, including failures, releases that id in the swipe
     * helper so the spinner can stop. A completed profile repaints the header the same way
     * onCreateView does, and super runs last.
     */
    public class DataServiceReceiver extends DataServiceBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            if (bundle != null && bundle.containsKey(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID)) {
                long reqId = bundle.getLong(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID);
                mSwipeRefreshHelper.onApiCallReturned(reqId);
            }

            if (action.equals(DataServiceBroadcastReceiver.GET_MY_PROFILE_COMPLETE)) {
                if (model.isSocialExperience()) {
                    populateFacebookViews();
                } else if (model.isGoogleLogin()) {
                	populateGoogleViews();
                }
                populateSavingsViews();
            } else if (action.equals(DataServiceBroadcastReceiver.GET_MY_PROFILE_FAILED)) {
                // nothing to do here
            }
            super.onReceive(context, intent);
        }
    }

    
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
    	/**
    	 * Three pages with the social experience and two without; this must agree with the friends
    	 * tab being hidden in onViewCreated. The initializer reads the outer model, which onCreate
    	 * sets before building the adapter.
    	 */
    	private final int COUNT = model.isSocialExperience() ? 3 : 2;
    	
        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
            
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observer != null) {
                super.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public Fragment getItem(int pos) {

            BaseFragment fragment;
            switch (pos) {
                case 0:
                    fragment = ActivityFragment.newInstance();
                    break;
                case 1:
                    fragment = RecommendedOffersFragment.newInstance();
                    break;
                case 2:
                    fragment = FriendFragment.newInstance();
                    break;
                default:
                    fragment = null;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return COUNT;
        }

    }

    public static MyCartwheelFragment newInstance() {
        MyCartwheelFragment frag = new MyCartwheelFragment();
        return frag;
    }

    /**
     * Measured lazily and kept once positive. On the offers tab the my_cartwheel_header_pad
     * dimension is added, e.g. 400 measured plus 24 gives 424, and that value stays cached after
     * switching tabs. It returns 0 before the view exists or is measured.
     */
    public int getHeaderHeight() {
        if (headerView != null && headerHeight <= 0) {
            // this should have been measured already, but don't trust it
            headerHeight = headerView.getMeasuredHeight();
            int i = mCurrentTab.equals(TAB_OFFERS) ? getResources().getDimensionPixelSize(R.dimen.my_cartwheel_header_pad) : 0;
            headerHeight += i;
        }
        return headerHeight;
    }

    public int getStickyHeight() {
        // Zero until the view exists, since mStickyView is set in onCreateView.
        return mStickyView == null ? 0 : mStickyView.getMeasuredHeight();
    }

    /**
     * Registering again for the same tab replaces the earlier fragment.
     */
    void registerChildFragment(String tabName, Fragment fragment) {
        childFragments.put(tabName, fragment);
    }

    SwipeRefreshHelper getSwipeRefreshHelper() {
        return mSwipeRefreshHelper;
    }

    @Override
    public boolean canScrollUp() {
        // The answer comes from the current child, and is false when that child is unregistered or
        // not a scroll proxy.
        Fragment currentFrag = childFragments.get(mCurrentTab);
        return currentFrag instanceof ScrollProxySwipeRefreshLayout.ScrollProxy
                ? ((ScrollProxySwipeRefreshLayout.ScrollProxy) currentFrag).canScrollUp()
                : false;
    }

    @Override
    public void onRefresh() {
        // Ignored while any request is still pending. Otherwise it announces the refresh for
        // accessibility, refetches the profile and forwards the refresh to the current child if it
        // supports one.
        if (mSwipeRefreshHelper.pendingRequestCount() <= 0) {
            AccessibilityHelper.announce(mSwipeRefreshLayout, R.string.swipe_refresh_accessibility);
            //fetch profile
            long reqId = dataHelper.getMyProfile();
            mSwipeRefreshHelper.registerApiCall(reqId);

            Fragment currentFrag = childFragments.get(mCurrentTab);
            if (currentFrag instanceof SwipeRefreshLayout.OnRefreshListener) {
                ((SwipeRefreshLayout.OnRefreshListener)currentFrag).onRefresh();
            }
        }
    }

    @Override
    public void handleMessageRouterMessages(MessageObject message) {
        // Refetches the profile with no pending-request check and no announcement.
        if (message.getMessageType().equals("rootRefreshed")) {
            long reqId = dataHelper.getMyProfile();
            mSwipeRefreshHelper.registerApiCall(reqId);
        }
    }

    @Override
    public void onBackToTopClicked() {
        // Forwarded only when the current child is registered and scrollable.
        Fragment currentFrag = childFragments.get(mCurrentTab);
        if (currentFrag instanceof IScrollableNewMainFragment) {
            ((IScrollableNewMainFragment) currentFrag).onBackToTopClicked();
        }
    }

    @Override
    public void onListScrollChanged(int firstVisiblePosition, int top) {
        // Children report their list scroll here; the first visible item position and its top
        // offset drive the header translation.
        onScrollChanged(firstVisiblePosition, top);
    }

    /**
     * Lets this fragment move a child's list to a given position and top offset, which is how
     * hidden tabs follow the visible one.
     */
    interface MyCartwheelChild {
        void updateListPosition(int position, int top);
    }
}
