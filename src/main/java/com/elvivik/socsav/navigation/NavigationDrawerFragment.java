/*
 * Hosts an Android activity's side navigation list. It builds NavDrawerItem entries from parallel
 * resource arrays (titles, icons, keys and ids), shows them through NavDrawerListAdapter, and
 * reports the chosen item's key string to the host through NavigationDrawerCallbacks. The
 * lifecycle fixes the order of calls: onAttach binds the callbacks and creates the search handler,
 * onCreate restores saved state and builds the adapter, and onCreateView shows the list and
 * selects MY_CARTWHEEL on the first load only. The host must call setUp afterwards to wire the
 * DrawerLayout and the action bar toggle. Selection position, first-load flag, notification count
 * and the item list go through the Bundle, so a recreated fragment keeps its items and its
 * selection.
 */
package com.elvivik.socsav.navigation;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.accessibility.AccessibilityHelper;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.search.SearchSuggestHandler;

import java.util.ArrayList;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Bundle key under which onSaveInstanceState stores mCurrentSelectedPosition and onCreate
     * reads it back.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    // our nav drawer item keys
    public static String MY_CARTWHEEL = "MY_CARTWHEEL";
    /**
     * These keys are compared with the entries of R.array.nav_drawer_keys; loadMainNavItems treats
     * SUPPORT and NOTIFICATIONS specially, and getNavDrawerItemPosition matches keys
     * case-insensitively.
     */
    public static String BROWSE_COUPONS = "BROWSE_COUPONS";
    public static String BARCODE_SCAN = "BARCODE_SCAN";
    public static String COLLECTIONS = "COLLECTIONS";
    public static String NEWS_FEED = "NEWS_FEED";
    public static String BADGES = "BADGES";
    public static String NOTIFICATIONS = "NOTIFICATIONS";
    public static String SUPPORT = "SUPPORT";
    public static String HELP = "HELP";
    public static String FEEDBACK = "FEEDBACK";
    public static String SETTINGS = "SETTINGS";
    public static String SEARCH = "SEARCH";

    public static String FRIEND_DETAIL = "FRIEND_DETAIL";

    public static String COLLECTION_DETAIL = "COLLECTION_DETAIL";

    public static String OFFER_DETAIL = "OFFER_DETAIL";

    /**
     * navMenuTitles and navMenuKeys are parallel arrays indexed like the drawer rows: row i maps
     * to navMenuKeys[i], which selectItem passes to the host.
     */
    private String[] navMenuTitles;
    private String[] navMenuKeys;
    private NavDrawerListAdapter adapter;
    private LinearLayout bullseyeLayout;
    /**
     * A Parcelable list that is saved and restored whole, so after recreation the items come from
     * the Bundle rather than from resources.
     */
    private ArrayList<NavDrawerItem> navDrawerItems;

    /**
     * The attached activity, cast in onAttach and cleared in onDetach; while it is null,
     * selectItem skips both the callback and closing the drawer.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * The drawer's own view inside the DrawerLayout, found by the id passed to setUp; it is the
     * view that is opened, closed and tested by isDrawerOpen.
     */
    private View mFragmentContainerView;

    private int mCurrentSelectedPosition = 0;
    public static String STATE_IS_FIRST_LOAD = "stateIsFirstLoad";
    /**
     * True until showMainMenu has run once; it is restored from the Bundle so a recreated fragment
     * does not select MY_CARTWHEEL again.
     */
    private boolean isFirstLoad = true;
    public static String STATE_NOTIFICATION_COUNT = "stateNotificationCount";
    /**
     * The last count given to setNotificationCount; it is saved and restored, but only
     * setNotificationCount pushes it into the views.
     */
    private int notificationCount;
    public static String STATE_NAV_DRAWER_ITEMS = "stateNavDrawerItems";

    private View view;

    private SiteCatalyst siteCat;
    private SearchSuggestHandler mSearchHandler;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The analytics singleton that onOptionsItemSelected uses to track action bar clicks.
        if( siteCat == null ) {
            siteCat = SiteCatalyst.getInstance();
        }

        // A list restored here makes loadMainNavItems skip building items from resources; if the
        // key is absent, the getter yields null and the list is built fresh.
        if( savedInstanceState != null ) {
            mCurrentSelectedPosition = savedInstanceState.getInt( STATE_SELECTED_POSITION );
            isFirstLoad = savedInstanceState.getBoolean( STATE_IS_FIRST_LOAD );
            notificationCount = savedInstanceState.getInt( STATE_NOTIFICATION_COUNT );
            navDrawerItems = savedInstanceState.getParcelableArrayList( STATE_NAV_DRAWER_ITEMS );
        }

        // Runs on every create, so a new adapter is bound to the current activity even when the
        // items came from the Bundle.
        loadMainNavItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mSearchHandler is created in onAttach, which precedes onResume; registration here is
        // paired with unregisterListener in onPause.
        mSearchHandler.registerListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        mSearchHandler.unregisterListener();
    }

    private void loadMainNavItems() {

        // load titles
        if( navMenuTitles == null ) {
            // Titles and keys are cached in fields, while the icon and id TypedArrays are obtained
            // on each call and recycled below.
            navMenuTitles = getResources().getStringArray( R.array.nav_drawer_titles );
        }

        // get the menu icons
        TypedArray navMenuIcons = getResources().obtainTypedArray( R.array.nav_drawer_icons );

        // get the menu keys
        if( navMenuKeys == null ) {
            navMenuKeys = getResources().getStringArray( R.array.nav_drawer_keys );
        }

        // get the menu ids
        TypedArray navMenuIds = getResources().obtainTypedArray( R.array.nav_drawer_ids );

        // Items are built only when no list exists yet; a list restored in onCreate or built on an
        // earlier call is kept.
        if(  navDrawerItems == null || navDrawerItems.size()<0) {
            navDrawerItems = new ArrayList<NavDrawerItem>();

            // The loop runs over navMenuKeys, so the titles array must have at least as many
            // entries; an undefined icon entry yields -1 and an undefined id yields 0.
            for( int i = 0; i < navMenuKeys.length; i++ ) {
                String itemKey = navMenuKeys[i];
                String itemTitle = navMenuTitles[i];
                int itemIconResID = navMenuIcons.getResourceId(i, -1);
                int itemId = navMenuIds.getResourceId( i, 0 );

                if(itemKey.equals(SUPPORT)) {
                    // SUPPORT is the only key whose fifth constructor argument is true;
                    // NOTIFICATIONS gets the same arguments as the rest, and its real count
                    // arrives later through setNotificationCount.
                    navDrawerItems.add(new NavDrawerItem(itemTitle, itemIconResID, false, "80", true, itemKey, itemId));
                } else if (itemKey.equals(NOTIFICATIONS)) {
                    navDrawerItems.add(new NavDrawerItem(itemTitle, itemIconResID, false, "80", false, itemKey, itemId));
                    // decoupled how the notification count comes in. Use defaults until we get it.
                } else {
                    navDrawerItems.add(new NavDrawerItem(itemTitle, itemIconResID, false, "80", false, itemKey, itemId));
                }
            }
        }

        // recycle arrays
        navMenuIcons.recycle();
        // TypedArrays must be recycled once read, and neither is used after this point.
        navMenuIds.recycle();

        // Each call makes a new adapter, so any caller that rebuilds must also rebind it, as
        // showMainMenu does with setAdapter.
        adapter = new NavDrawerListAdapter( getActivity(), navDrawerItems );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        // Makes this fragment take part in the options menu, so onCreateOptionsMenu and
        // onOptionsItemSelected below are called.
        setHasOptionsMenu( true );
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState ) {

        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(
                R.layout.fragment_navigation_drawer,
                container,
                false );

        mDrawerListView = (ListView) view.findViewById( R.id.nav_drawer_listview );
        bullseyeLayout = (LinearLayout) view.findViewById( R.id.bullseye_layout );

        // Needs the adapter from onCreate and mCallbacks from onAttach; both of those lifecycle
        // steps run before onCreateView.
        showMainMenu();

        return view;
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has supplied the DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen( mFragmentContainerView );
    }

    /**
     * The host calls this once the activity layout holds fragmentId. It stores the drawer and
     * installs mDrawerToggle, which onConfigurationChanged, setDrawerIndicatorEnabled and
     * onOptionsItemSelected use, so it must run before any of them.
     */
    public void setUp(
            int fragmentId,
            DrawerLayout drawerLayout ) {

        mFragmentContainerView = getActivity().findViewById( fragmentId );
        mDrawerLayout = drawerLayout;

        mDrawerLayout.setDrawerShadow( R.drawable.drawer_shadow, Gravity.START );
        mDrawerLayout.setFocusableInTouchMode( false );

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setHomeButtonEnabled( true );
        actionBar.setCustomView( R.layout.action_bar_title );

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.drawable.ic_navigation_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed( View drawerView ) {
                super.onDrawerClosed( drawerView );
                // The drawer can finish closing after the fragment has been removed, and
                // getActivity() would then be null.
                if( !isAdded() ) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()

                // announce the menu closing
                AccessibilityHelper.announce( mDrawerLayout, "menu closed" );
            }

            @Override
            public void onDrawerOpened( View drawerView ) {
                // announce the menu opening
                AccessibilityHelper.announce( drawerView, "menu opened" );
                super.onDrawerOpened( drawerView );

                if( !isAdded() ) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post( new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        } );

        // The toggle receives open and close events only after it is set as the listener; without
        // this line the overrides above never run.
        mDrawerLayout.setDrawerListener( mDrawerToggle );
    }

    /**
     * Maps a resource id to a row through the adapter and checks that row, without calling the
     * host or closing the drawer; an unknown id gives a negative position and changes nothing.
     */
    public void selectItemById( int id ) {
        int position = adapter.getPositionForId( id );
        if( position >= 0 ) {
            mCurrentSelectedPosition = position;
            if( mDrawerListView != null ) {
                mDrawerListView.setItemChecked( position, true );
                mDrawerListView.setSelection(position);
            }
        }
    }

    /**
     * Handles user clicks by checking the row, sending navMenuKeys[position] to the host and
     * closing the drawer; position must be a valid index into navMenuKeys, or the array access
     * throws.
     */
    public void selectItem( int position ) {
        mCurrentSelectedPosition = position;
        if( mDrawerListView != null ) {
            mDrawerListView.setItemChecked( position, true );
            mDrawerListView.setSelection(position);
        }
        if( mCallbacks != null ) {
            mCallbacks.onNavigationDrawerItemSelected( navMenuKeys[position] );
            // The drawer is closed only once setUp has supplied the layout.
            if( mDrawerLayout != null ) {
                // announce the menu closing
                AccessibilityHelper.announce( mDrawerLayout, "menu closed" );
                mDrawerLayout.closeDrawer( mFragmentContainerView );
            }
        }
    }

    private void showMainMenu() {
        // This also rebinds the adapter, so calling it after loadMainNavItems shows the newly
        // built adapter.
        mDrawerListView.setBackgroundColor( getResources().getColor( R.color.eden_grey_3 ) );
        bullseyeLayout.setVisibility( View.VISIBLE );
        mDrawerListView.setAdapter( adapter );

        // On the first load only, the host is told to show MY_CARTWHEEL directly, without closing
        // the drawer, and the row at mCurrentSelectedPosition (0 by default) is checked.
        if( isFirstLoad ) {
            mCallbacks.onNavigationDrawerItemSelected( MY_CARTWHEEL );
            mDrawerListView.setItemChecked( mCurrentSelectedPosition, true );
            isFirstLoad = false;
        } else {
            mDrawerListView.setItemChecked( mCurrentSelectedPosition, true );
        }

        // A new listener is made on each call; it replaces the previous one rather than adding a
        // second.
        mDrawerListView.setOnItemClickListener( new OnMainItemClicked() );
    }

    private class OnMainItemClicked implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(
                AdapterView<?> parent,
                View view,
                int position,
                long id ) {

            selectItem( position );
        }
    }

    public void closeNavigationFragment() {
        if( mDrawerLayout != null && mFragmentContainerView != null ) {
            mDrawerLayout.closeDrawer( mFragmentContainerView );
        }
    }

    public void openNavigationFragment() {
        if( mDrawerLayout != null && mFragmentContainerView != null ) {
            mDrawerLayout.openDrawer( mFragmentContainerView );
        }
    }

    public void setNotificationCount( int notificationCount ) {
        this.notificationCount = notificationCount;
        updateNotificationCount();
    }

    private void updateNotificationCount() {

        if( mDrawerListView != null ) {
            // Updates the row on screen directly; getChildAt gives null for a missing key
            // (position -1) or a row that is not a current child, and such cases are skipped.
            View v = mDrawerListView.getChildAt( getNavDrawerItemPosition( NOTIFICATIONS ) );
            if( v != null ) {
                TextView count = (TextView) v.findViewById( R.id.counter );
                if( count != null ) {
                    count.setText( Integer.toString(notificationCount) );
                    count.setVisibility( notificationCount > 0 ? View.VISIBLE : View.GONE );
                }
            }
        }

        if( adapter != null ) {
            // Storing the count in the adapter's item keeps it through list redraws; for example,
            // a count of 3 sets the text "3" and shows the counter, while 0 hides it.
            NavDrawerItem navItem = adapter.getItem( getNavDrawerItemPosition( NOTIFICATIONS ) );
            if( navItem != null ) {
                navItem.setCount( Integer.toString( notificationCount ) );
                navItem.setCounterVisibility( notificationCount > 0 );
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A linear, case-insensitive search over the item keys that returns the first matching index
     * or -1; items with a null key are skipped, and navDrawerItems must already be set by
     * onCreate.
     */
    public int getNavDrawerItemPosition( String itemKey ) {
        for(int i=0; i<navDrawerItems.size(); i++ ) {
            NavDrawerItem navItem = navDrawerItems.get(i);
            if( navItem.getItemKey() != null && navItem.getItemKey().equalsIgnoreCase( itemKey ) ) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        // Fails attachment early when the activity does not implement NavigationDrawerCallbacks,
        // because later steps call it without checking its type.
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch( ClassCastException e ) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }

        // Created here, before onCreate and onResume, so onResume, onPause and onCreateOptionsMenu
        // can rely on it.
        mSearchHandler = new SearchSuggestHandler( getActivity() );
        mSearchHandler.attachActivity( activity );
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops selectItem from calling a detached activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        outState.putInt( STATE_SELECTED_POSITION, mCurrentSelectedPosition);
        outState.putBoolean( STATE_IS_FIRST_LOAD, isFirstLoad);
        outState.putInt( STATE_NOTIFICATION_COUNT, notificationCount);
        // The whole item list is saved so that onCreate can reuse it instead of rebuilding it from
        // resources.
        outState.putParcelableArrayList( STATE_NAV_DRAWER_ITEMS, navDrawerItems);
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * mDrawerToggle is assigned only in setUp, so setUp must have run before this call.
     */
    public void setDrawerIndicatorEnabled(boolean enable) {
        mDrawerToggle.setDrawerIndicatorEnabled(enable);
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {

        // While the drawer is open, the action bar shows the global context instead of the search
        // menu; invalidateOptionsMenu in the toggle callbacks re-runs this check on each open and
        // close.
        if( mDrawerLayout != null && isDrawerOpen() ) {
            showGlobalContextActionBar();
        } else {
            mSearchHandler.init( menu );
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    public int getSelectedPosition() {
        return mCurrentSelectedPosition;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The toggle consumes the drawer icon tap first, and other items fall through to the
        // checks below.
        if( mDrawerToggle.onOptionsItemSelected( item ) ) {
            return true;
        }

        // Defaults to handled, so both tracked actions return true and only unknown ids defer to
        // super.
        boolean returnVal = true;

        if( item.getItemId() == R.id.action_search ) {
            if( siteCat != null ) {
                // Tracking is skipped when no current page name is known.
                String pageName = siteCat.getCurrentPageName();
                if( pageName != null ) {
                    siteCat.trackActionClick( pageName, "extra persistent menu - search" );
                }
            }
        } else if( item.getItemId() == R.id.action_my_cartwheel ) {

            if( siteCat != null ) {
                String pageName = siteCat.getCurrentPageName();
                if( pageName != null ) {
                    siteCat.trackActionClick( pageName, "extra persistent menu - my cartwheel" );
                }
            }

            if( adapter != null ) {
                // For example, if row 2 is selected and its key is not MY_CARTWHEEL, a new adapter
                // is made and rebound before the MY_CARTWHEEL row is selected; selectItem then
                // also calls the host and closes the drawer.
                NavDrawerItem navItem = adapter.getItem( mCurrentSelectedPosition );
                if( navItem != null ) {
                    if( !navItem.getItemKey().equalsIgnoreCase( MY_CARTWHEEL ) ) {
                        loadMainNavItems();
                        showMainMenu();
                    }
                    selectItem( getNavDrawerItemPosition( MY_CARTWHEEL ) );
                }
            }
        } else {
            returnVal = super.onOptionsItemSelected( item );
        }

        return returnVal;
    }

    /**
     * Per the navigation drawer design guidelines, updates the action bar to show the global app
     * 'context', rather than just what's in the current screen.
     */
    private void showGlobalContextActionBar() {
        // While the drawer is open, this hides the title and sets the standard navigation mode.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled( false );
        actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );
    }

    private ActionBar getActionBar() {
        // Uses the activity's platform action bar, so the fragment must be attached for
        // getActivity() to be non-null.
        return getActivity().getActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Receives the chosen item's key string: MY_CARTWHEEL on the first load, or
         * navMenuKeys[position] on a click.
         */
        void onNavigationDrawerItemSelected(String itemKey );
    }
}
