package com.elvivik.socsav.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.accessibility.AccessibilityHelper;
import com.elvivik.socsav.model.Category;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.SwipeRefreshHelper;
import com.elvivik.socsav.widget.AnimatedExpandableListView;
import com.elvivik.socsav.widget.BrowseAdapter;
import com.elvivik.socsav.widget.ToastUtils;

import java.util.ArrayList;

/**
 * Browse fragment that lets you browse through all of the categories
 * and view them in a list.
 */
public class BrowseFragment extends BaseFragment implements ExpandableListView.OnChildClickListener,
        SwipeRefreshLayout.OnRefreshListener, ExpandableListView.OnGroupClickListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AnimatedExpandableListView mList;

    private View mLoadingView;
    private View mErrorView;

    private BrowseAdapter mAdapter;

    private DataServiceReceiver mReceiver;
    private boolean mReceiverRegistered;
    /**
     * Set when the view is created without an adapter. onResume clears it and requests the
     * category list once.
     */
    private boolean mLoadDataOnResume;

    private DataServiceHelper mDataHelper;
    private Model mModel;

    private SwipeRefreshHelper mSwipeRefreshHelper;

    private OnBrowseItemSelectedListener mListener;

    /**
     * Required listener if the fragment is going to attach.
     */
    public interface OnBrowseItemSelectedListener {
        /**
         * Called by the fragment when a browse item is selected.
         *
         * @param category the selected category item
         */
        void onBrowseNavigationItemSelected(Category category);
    }

    /**
     * Called when the fragment is created.
     *
     * @param savedInstanceState Bundle saving the fragment state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDataHelper = DataServiceHelper.getInstance(getActivity());
        mReceiver = new DataServiceReceiver();
        mModel = Model.getInstance();
    }

    /**
     * Called when the fragment goes onscreen, after creation.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Registered in onResume and unregistered in onDestroyView, so results that arrive while
        // paused are still applied.
        if(! mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DataServiceBroadcastReceiver.GET_CATEGORY_LIST_SUCCESS);
            filter.addAction(DataServiceBroadcastReceiver.GET_CATEGORY_LIST_FAILED);

            getActivity().registerReceiver(mReceiver, filter);
            mReceiverRegistered = true;
        }

        if(mLoadDataOnResume) {
            mLoadDataOnResume = false;
            // With no services in the Model, no request is sent. Because the flag is already
            // cleared, nothing retries until a swipe refresh or a tap on the error view.
            if(mModel.getServices() != null) {
                mLoadingView.setVisibility(View.VISIBLE);
                mDataHelper.getCategoryList();
            }
        }
    }

    /**
     * Called when the fragment's view is destroyed.
     */
    @Override
    public void onDestroyView() {
        if (mReceiverRegistered) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }

        super.onDestroyView();
    }

    /**
     * Called when the fragment is attached to an activity.
     *
     * @param activity the activity the fragment is being attached to.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast on attach, so the later calls on mListener never see an activity of the wrong
        // type.
        if (!(activity instanceof OnBrowseItemSelectedListener)) {
            throw new IllegalStateException("BrowseFragment's Activity must implement OnBrowseItemSelected.");
        }

        mListener = (OnBrowseItemSelectedListener) activity;
    }

    /**
     * Inflates the browse fragment's view.
     *
     * @param inflater           Inflater to inflate the fragment
     * @param container          Container for the fragment
     * @param savedInstanceState Bundle saving the fragment's state
     * @return the fragment's view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browse, container, false);
    }

    /**
     * Initializes fragment references after the view has
     * been created.
     *
     * @param view The inflated fragment view
     * @param savedInstanceState Bundle containing the fragment state
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoadingView = view.findViewById(R.id.loading);
        mErrorView = view.findViewById(R.id.error_button);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshHelper = new SwipeRefreshHelper(mSwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mList = (AnimatedExpandableListView) view.findViewById(R.id.browse_list);
        mList.setGroupIndicator(null);
        mList.setIsRoot(true);
        mList.setOnChildClickListener(this);
        mList.setOnGroupClickListener(this);

        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });

        // When the view is recreated, for example after returning from the back stack, the
        // existing adapter is reused and no reload is made.
        if(mAdapter != null) {
            mList.setAdapter(mAdapter);
        } else {
            mLoadDataOnResume = true;
        }
    }

    /**
     * Called when a group is clicked. Notifies the listener for groups without
     * children and toggles the group's expansion.
     *
     * @param parent The ExpandableListView where the click happened.
     * @param v The view within the expandable list view that was clicked.
     * @param groupPosition The group position of the view that was clicked.
     * @param id The row ID of the group that was clicked.
     *
     * @return Always true to indicate that this is handled
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        Category group = mAdapter.getGroup(groupPosition);

        // no request and no children, select nothing
        if (group.categoryRequest == null && group.children.size() == 0) {
            mListener.onBrowseNavigationItemSelected(null);
        } else {
            // no children, select the group itself
            if (group.children.size() == 0) {
                Category category = mAdapter.getGroup(groupPosition);
                mListener.onBrowseNavigationItemSelected(category);
            }
        }

        // Expansion is toggled on every group click, whichever case above applied. Returning true
        // stops the list's own expand handling from running as well.
        if (mList.isGroupExpanded(groupPosition)) {
            mList.collapseGroupWithAnimation(groupPosition);
        } else {
            mList.expandGroupWithAnimation(groupPosition);
        }

        return true;
    }

    /**
     * Called when a child in the list is clicked. Passes the clicked child
     * up to the listener.
     *
     * @param list The ExpandableListView where the click happened.
     * @param view The view within the expandable list view that was clicked.
     * @param groupPosition The group position the child is in
     * @param childPosition The child position within the group
     *
     * @return True to indicate we clicked
     */
    @Override
    public boolean onChildClick(ExpandableListView list, View view, int groupPosition, int childPosition, long id) {
        Category category = mAdapter.getChild(groupPosition, childPosition);
        mListener.onBrowseNavigationItemSelected(category);

        return true;
    }

    /**
     * Called when the list is swiped down to refresh. If already refreshing, does nothing.
     * Otherwise, requests the category list again, or shows the error view when offline.
     */
    @Override
    public void onRefresh() {
        // Ignored while any registered request is still pending, so repeated swipes or error-view
        // taps never stack requests.
        if (mSwipeRefreshHelper.pendingRequestCount() <= 0) {
            AccessibilityHelper.announce(getView(), R.string.swipe_refresh_accessibility);
            if(SocialSavingsApplication.isConnected()){
                mSwipeRefreshHelper.registerApiCall(mDataHelper.getCategoryList());
            } else {
                ToastUtils.showNoNetworkToast();
                // Offline, the list is emptied and the error view is shown, the same as a failed
                // request.
                mAdapter = new BrowseAdapter(getActivity(), new ArrayList<Category>(), R.layout.browse_header_row, R.layout.browse_category_row, false, false, mListener);
                mList.setAdapter(mAdapter);
                mErrorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Broadcast receiver that loads data if the api calls succeed.
     */
    public class DataServiceReceiver extends DataServiceBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Bundle extras = intent.getExtras();
            // The request id is reported before the action is checked, so a success and a failure
            // both count down the pending requests that gate onRefresh.
            if(extras != null && extras.containsKey(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID) == true) {
                long reqId = extras.getLong(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID);
                mSwipeRefreshHelper.onApiCallReturned(reqId);
            }

            if (action.equals(DataServiceBroadcastReceiver.GET_CATEGORY_LIST_SUCCESS)) {
                mErrorView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.GONE);

                // The adapter is rebuilt from the Model's categories. The error and loading views
                // are hidden first, so a retry that succeeds clears the error.
                mAdapter = new BrowseAdapter(getActivity(), mModel.getCategories().categories, R.layout.browse_header_row, R.layout.browse_category_row, true, false, mListener);
                mList.setAdapter(mAdapter);

            } else if (action.equals(DataServiceBroadcastReceiver.GET_CATEGORY_LIST_FAILED)) {
                mLoadingView.setVisibility(View.GONE);
                mAdapter = new BrowseAdapter(getActivity(), new ArrayList<Category>(), R.layout.browse_header_row, R.layout.browse_category_row, false, false, mListener);
                mList.setAdapter(mAdapter);
                mErrorView.setVisibility(View.VISIBLE);
            }

            super.onReceive(context, intent);
        }
    }
}
