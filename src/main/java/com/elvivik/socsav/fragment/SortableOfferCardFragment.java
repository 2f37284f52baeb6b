/*
 * Hosts four sort buttons above a ViewPager with four pages, each an OfferCardListFragment that
 * shares the same category, type, query and category ID but uses its own sort option. A button
 * click runs setTab, which selects the button and stores the sort, then updatePager, which moves
 * to the matching page; a swipe reaches setTab through tabChangeListener. Category, type, query
 * and ID come from the arguments set by newInstance or, after recreation, from saved state, which
 * also keeps the sort. The page order (0 latest, 1 discount, 2 trending, 3 expiring) is repeated
 * in SORT_OPTIONS, updatePager and onPageSelected, and must stay the same in all three.
 */
package com.elvivik.socsav.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.accessibility.AccessibilityHelper;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Category;
import com.elvivik.socsav.model.SortOption;
import com.elvivik.socsav.util.CustomFontUtil;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.util.HashMap;

/**
 * This fragment provides the sort buttons for all instances of OfferCardListFragment (browse,
 * search, activity, collections, trending insights, friends insights, barcode).
 */
public class SortableOfferCardFragment extends BaseFragment implements IScrollableNewMainFragment {

    public static final String FRAG_TAG = "sortableOfferCardFragment";

    /**
     * Keys shared by the arguments bundle and the saved instance state; only saved state ever
     * holds ARG_KEY_SORT_TYPE, since newInstance never puts it.
     */
    private static final String ARG_KEY_TYPE = "fragType";
    private static final String ARG_KEY_CATEGORY_ID = "argKeyCategoryID";
    private static final String ARG_KEY_SEARCH_QUERY = "argKeySearchQuery";
    private static final String ARG_KEY_CATEGORY = "category";
    private static final String ARG_KEY_SORT_TYPE = "argKeySortType";

    /**
     * Sort type strings passed between the buttons, onPageSelected and setTab; setTab maps each
     * one to a SortOption.
     */
    private static String SORT_TYPE_DISCOUNT = "sortTypeDiscount";
    private static String SORT_TYPE_EXPIRING = "sortTypeExpiring";
    private static String SORT_TYPE_LATEST = "sortTypeLatest";
    private static String SORT_TYPE_TRENDING = "sortTypeTrending";

    /**
     * Type values passed to newInstance; every page receives the type, and initData compares it
     * with browse and search to choose its analytics tracking.
     */
    public static String FRAGMENT_TYPE_BROWSE = "fragmentTypeBrowse";
    public static String FRAGMENT_TYPE_SEARCH = "fragmentTypeSearch";

    public static String FRAGMENT_TYPE_COLLECTION = "fragmentTypeCollection";
    public static String FRAGMENT_TYPE_ACTIVITY = "fragmentTypeActivity";

    public static String FRAGMENT_TYPE_TRENDING = "fragmentTypeTrending";
    public static String FRAGMENT_TYPE_FRIEND_DETAIL = "fragmentTypeFriendDetail";
    public static String FRAGMENT_TYPE_BARCODE = "fragmentTypeBarcode";

    // Properties
    private String categoryID;
    private Category category;
    private String searchQuery;
    private String fragmentType;
    /**
     * Starts at the default for a new instance; a restored instance takes the saved ordinal
     * instead.
     */
    private SortOption currentSortOption = SortOption.DEFAULT_SORT_OPTION;

    // Analytics
    private String sortValueForTracking;
    /**
     * Analytics label for the current sort; set by updatePager and sent by initData.
     */
    private SiteCatalyst siteCat;

    // View Elements
    private View view;
    private TextView sortDiscountButton;
    private TextView sortExpiringButton;
    private TextView sortLatestButton;
    private TextView sortTrendingButton;
    private CustomFontUtil customFontUtil;
    private LayoutInflater inflater;

    private ViewPager viewPager;

    @Override
    public int getLevel() {
        return 2;
    }

    /**
     * Restores the fields before the view exists, so onCreateView can select the right button and
     * page.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // Saved state takes priority over the arguments; it holds the same keys plus the sort, so
        // a recreated fragment keeps the sort the user chose.
        if (savedInstanceState != null) {
            loadSavedState(savedInstanceState);
        } else if (arguments != null) {
            loadArgumentState();
        }

        if (null == siteCat) {
            siteCat = SiteCatalyst.getInstance();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Initializing properties
        customFontUtil = new CustomFontUtil(getActivity());
        inflater = layoutInflater;

        view = inflater.inflate(R.layout.sortable_offer_card_fragment, container, false);

        // Setting up sort buttons
        sortDiscountButton = (TextView) view.findViewById(R.id.sort_discount_button);
        // Each button gets its own listener, bound to one sort type string.
        sortDiscountButton.setOnClickListener(new SortListener(SORT_TYPE_DISCOUNT));
        customFontUtil.setBoldTypeFace(sortDiscountButton);

        sortExpiringButton = (TextView) view.findViewById(R.id.sort_expiring_button);
        sortExpiringButton.setOnClickListener(new SortListener(SORT_TYPE_EXPIRING));
        customFontUtil.setBoldTypeFace(sortExpiringButton);

        sortLatestButton = (TextView) view.findViewById(R.id.sort_latest_button);
        sortLatestButton.setOnClickListener(new SortListener(SORT_TYPE_LATEST));
        customFontUtil.setBoldTypeFace(sortLatestButton);

        sortTrendingButton = (TextView) view.findViewById(R.id.sort_trending_button);
        sortTrendingButton.setOnClickListener(new SortListener(SORT_TYPE_TRENDING));
        customFontUtil.setBoldTypeFace(sortTrendingButton);

        // Setting up Pager
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // The child fragment manager keeps the page fragments nested inside this fragment.
        viewPager.setAdapter(new OfferListFragmentAdapter(getChildFragmentManager()));
        // Attached before updatePager, so when updatePager moves to a page other than the current
        // one, onPageSelected fires and runs setTab for that page.
        viewPager.setOnPageChangeListener(tabChangeListener);

        // Init selected tab
        switch (currentSortOption) {
            case percent_off_desc:
                sortDiscountButton.setSelected(true);
                break;
            case expiration_date_asc:
                sortExpiringButton.setSelected(true);
                break;
            case newest_asc:
                sortLatestButton.setSelected(true);
                break;
            case popular_desc:
                sortTrendingButton.setSelected(true);
                break;
        }

        // Update pager item
        this.updatePager();

        // Tracks the sort label that updatePager has just set, only for the browse and search
        // types. Every other type sends nothing here.
        initData();

        return view;
    }

    /**
     * Maps the stored sort option to an analytics label and a page index. Example: when
     * currentSortOption equals OfferCardListFragment.SORT_TYPE_EXPIRING, the label becomes "sort -
     * expiring" and the pager moves to page 3. If the option matches none of the four constants,
     * both the label and the page stay as they were.
     */
    private void updatePager() {
        if (currentSortOption == OfferCardListFragment.SORT_TYPE_TRENDING) {
            sortValueForTracking = "sort - trending";
            viewPager.setCurrentItem(2);
        } else if (currentSortOption == OfferCardListFragment.SORT_TYPE_LATEST) {
            sortValueForTracking = "sort - newest";
            viewPager.setCurrentItem(0);
        } else if (currentSortOption == OfferCardListFragment.SORT_TYPE_EXPIRING) {
            sortValueForTracking = "sort - expiring";
            viewPager.setCurrentItem(3);
        } else if (currentSortOption == OfferCardListFragment.SORT_TYPE_DISCOUNT) {
            sortValueForTracking = "sort - discount";
            viewPager.setCurrentItem(1);
        }
    }

    private ViewPager.OnPageChangeListener tabChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(final int state) {
        }

        @Override
        public void onPageScrolled(final int position,
                                   final float positionOffset,
                                   final int positionOffsetPixels) {
        }

        // Page indices follow the SORT_OPTIONS order in the adapter; an index outside 0..3 does
        // nothing.
        @Override
        public void onPageSelected(final int position) {
            switch (position) {
                case 0:
                    setTab(SORT_TYPE_LATEST);
                    break;
                case 1:
                    setTab(SORT_TYPE_DISCOUNT);
                    break;
                case 2:
                    setTab(SORT_TYPE_TRENDING);
                    break;
                case 3:
                    setTab(SORT_TYPE_EXPIRING);
                    break;
            }
        }
    };

    /**
     * Stores the SortOption for the given sort type, announces the change to accessibility users
     * and selects exactly one of the four buttons. It doesn't move the pager; callers that need
     * that follow it with updatePager. An unknown sort type changes nothing.
     */
    private void setTab(final String sortType) {
        if (sortType.equals(SORT_TYPE_DISCOUNT)) {
            currentSortOption = SortOption.percent_off_desc;

            AccessibilityHelper.announce(view, getString(R.string.accessibility_sort_discount));

            sortDiscountButton.setSelected(true);
            sortExpiringButton.setSelected(false);
            sortLatestButton.setSelected(false);
            sortTrendingButton.setSelected(false);
        } else if (sortType.equals(SORT_TYPE_EXPIRING)) {
            currentSortOption = SortOption.expiration_date_asc;

            AccessibilityHelper.announce(view, getString(R.string.accessibility_sort_expiring));

            sortExpiringButton.setSelected(true);
            sortDiscountButton.setSelected(false);
            sortLatestButton.setSelected(false);
            sortTrendingButton.setSelected(false);
        } else if (sortType.equals(SORT_TYPE_LATEST)) {
            currentSortOption = SortOption.newest_asc;

            AccessibilityHelper.announce(view, getString(R.string.accessibility_sort_newest));

            sortLatestButton.setSelected(true);
            sortDiscountButton.setSelected(false);
            sortExpiringButton.setSelected(false);
            sortTrendingButton.setSelected(false);
        } else if (sortType.equals(SORT_TYPE_TRENDING)) {
            currentSortOption = SortOption.popular_desc;

            AccessibilityHelper.announce(view, getString(R.string.accessibility_sort_trending));

            sortTrendingButton.setSelected(true);
            sortDiscountButton.setSelected(false);
            sortExpiringButton.setSelected(false);
            sortLatestButton.setSelected(false);
        }
    }

    /**
     * Browse tracking uses the analytics current page name, while search always reports
     * "search:results". Both send the label set by updatePager, which is null if updatePager set
     * no label.
     */
    private void initData() {
        if (FRAGMENT_TYPE_BROWSE.equals(fragmentType)) {
            siteCat.trackActionClick(siteCat.getCurrentPageName(), sortValueForTracking);
        } else if (FRAGMENT_TYPE_SEARCH.equals(fragmentType)) {
            siteCat.trackActionClick("search:results", sortValueForTracking);
        }
    }

    /**
     * FragmentStatePagerAdapter builds pages on demand through getItem and can drop and rebuild
     * them as the user swipes, so each page gets all its inputs through newInstance.
     */
    private class OfferListFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * The order here defines each sort's page index and must match updatePager and
         * onPageSelected.
         */
        private final SortOption[] SORT_OPTIONS = {OfferCardListFragment.SORT_TYPE_LATEST,
                OfferCardListFragment.SORT_TYPE_DISCOUNT,
                OfferCardListFragment.SORT_TYPE_TRENDING,
                OfferCardListFragment.SORT_TYPE_EXPIRING};


        public OfferListFragmentAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int index) {
            // Get the sort that corresponds to the index.
            SortOption sort = SORT_OPTIONS[index];

            // The pages differ only in sort option; category, type, query and category ID are this
            // fragment's current values.
            return OfferCardListFragment
                    .newInstance(category, fragmentType, searchQuery, categoryID, sort);
        }

        @Override
        public int getCount() {
            return SORT_OPTIONS.length;
        }
    }

    /**
     * Reads only the keys present, so a field missing from the bundle keeps its current value.
     */
    private void loadSavedState(final Bundle savedState) {
        if (savedState != null) {
            if (savedState.containsKey(ARG_KEY_TYPE)) {
                fragmentType = savedState.getString(ARG_KEY_TYPE);
            }
            if (savedState.containsKey(ARG_KEY_CATEGORY_ID)) {
                categoryID = savedState.getString(ARG_KEY_CATEGORY_ID);
            }
            if (savedState.containsKey(ARG_KEY_SEARCH_QUERY)) {
                searchQuery = savedState.getString(ARG_KEY_SEARCH_QUERY);
            }
            if (savedState.containsKey(ARG_KEY_CATEGORY)) {
                category = savedState.getParcelable(ARG_KEY_CATEGORY);
            }
            if (savedState.containsKey(ARG_KEY_SORT_TYPE)) {
                final int sortOptionOrdinal = savedState.getInt(ARG_KEY_SORT_TYPE);
                // Example: a saved ordinal of 2 restores values()[2], the third constant in
                // SortOption's declaration order.
                currentSortOption = SortOption.values()[sortOptionOrdinal];
            }
        }
    }

    /**
     * Called from onCreate only when there is no saved state; it never sets the sort, so a new
     * instance starts with the default.
     */
    private void loadArgumentState() {
        // Load the state from the fragment arguments if defined
        Bundle argState = getArguments();
        if (argState != null) {
            if (argState.containsKey(ARG_KEY_TYPE)) {
                fragmentType = argState.getString(ARG_KEY_TYPE);
            }
            if (argState.containsKey(ARG_KEY_CATEGORY_ID)) {
                categoryID = argState.getString(ARG_KEY_CATEGORY_ID);
            }
            if (argState.containsKey(ARG_KEY_SEARCH_QUERY)) {
                searchQuery = argState.getString(ARG_KEY_SEARCH_QUERY);
            }
            if (argState.containsKey(ARG_KEY_CATEGORY)) {
                category = argState.getParcelable(ARG_KEY_CATEGORY);
            }
        } else {
            fragmentType = "unknown";
        }
    }

    // INITIALIZATION //////////////////////////////////////////////////////////////////////////////

    public static SortableOfferCardFragment newInstance(Category category,
                                                        String type,
                                                        String query,
                                                        String categoryID) {
        // Builds the arguments bundle that loadArgumentState reads; null values are left out, so
        // the fragment keeps its field defaults for them.
        final SortableOfferCardFragment frag = new SortableOfferCardFragment();

        final Bundle args = new Bundle();
        if (type != null) {
            args.putString(ARG_KEY_TYPE, type);
        }
        if (category != null) {
            args.putParcelable(ARG_KEY_CATEGORY, category);
        }
        if (query != null) {
            args.putString(ARG_KEY_SEARCH_QUERY, query);
        }
        if (categoryID != null) {
            args.putString(ARG_KEY_CATEGORY_ID, categoryID);
        }
        frag.setArguments(args);
        return frag;
    }

    // LIFECYCLE ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (searchQuery != null) {
            outState.putString(ARG_KEY_SEARCH_QUERY, searchQuery);
        }
        if (categoryID != null) {
            outState.putString(ARG_KEY_CATEGORY_ID, categoryID);
        }
        if (category != null) {
            outState.putParcelable(ARG_KEY_CATEGORY, category);
        }
        if (fragmentType != null) {
            outState.putString(ARG_KEY_TYPE, fragmentType);
        }
        // Saves the sort as its enum ordinal, which loadSavedState turns back into a SortOption.
        outState.putInt(ARG_KEY_SORT_TYPE, currentSortOption.ordinal());
    }

    // INTERACTION /////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackToTopClicked() {
        // Sends a back-to-top request through MessageRouter as an "offerListBackToTop" message.
        final MessageObject message = new MessageObject();
        final HashMap<String, Object> payload = new HashMap<String, Object>();

        // Carries the current sort so that receivers can tell which of the four pages is showing.
        payload.put("payloadDataKey", currentSortOption);

        message.setMessageType("offerListBackToTop");
        message.setPayload(payload);

        MessageRouter.dispatchMessage(message);
    }

    // HELPERS /////////////////////////////////////////////////////////////////////////////////////

    private class SortListener implements View.OnClickListener {
        /**
         * The sort type string fixed at construction for one button.
         */
        private String sortType;

        public SortListener(String type) {
            sortType = type;
        }

        @Override
        public void onClick(View v) {
            // setTab must run first, because updatePager reads the currentSortOption that setTab
            // stores to choose the page and the tracking label.
            setTab(sortType);
            updatePager();
        }

    }
}
