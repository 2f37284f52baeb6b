package com.elvivik.socsav.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Milestone;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.ParcelableUtils;
import com.elvivik.socsav.widget.BadgeAdapter;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.util.HashMap;
import java.util.List;

/**
 * Grid of the user's milestones shown as badges. The list is fetched once per fragment instance,
 * and later resumes rebuild the grid from the shared Model.
 */
public class BadgesFragment extends BaseFragment implements IScrollableNewMainFragment{

    // Member Variables
    private boolean receiverRegistered = false;
    /**
     * Set only when a GET_MY_MILESTONES_COMPLETE broadcast arrives. Until then every resume asks
     * the service again.
     */
    private boolean hasInitData = false;
    private DataServiceHelper dataHelper;
    private dataServiceReceiver dataReceiver;
    private ProgressBar badgeProgress;
    private GridView badgeGrid;
    private BadgeAdapter adapter;
    private SiteCatalyst siteCat;
    private View view;
    private List<Milestone> badges;
    private static final String BADGES_LIST_KEY = "badgesListKey";

    /**
     * Gets whether the fragment has a scoreboard
     *
     * @return boolean whether the fragment has a scoreboard
     */
    @Override
    public boolean hasScoreboard() {
        return false;
    }

    /**
     * Called on creation of the fragment.
     *
     * @param savedInstanceState Bundle containing the fragment state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only a non-empty list is saved in the bundle, so a missing key here leaves badges null.
        // populateGrid replaces this list from the Model anyway.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null){
            badges = savedInstanceState.getParcelableArrayList(BADGES_LIST_KEY);
        }

        dataReceiver = new dataServiceReceiver();

        if (siteCat == null) {
            siteCat = SiteCatalyst.getInstance();
        }

        siteCat.trackPageView("badges");
    }

    /**
     * Called to create the view of the fragment.
     *
     * @param inflater LayoutInflater to inflate the view
     * @param container ViewGroup that contains the view
     * @param savedInstanceState Bundle containing fragment state
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
					         Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.badge_fragment, container, false);

        badgeGrid = (GridView) view.findViewById(R.id.badge_grid);

        badgeProgress = (ProgressBar) view.findViewById(R.id.badge_progress);

        return view;
    }

    /**
     * Called when the fragment is visible to the user
     *
     */
    @Override
    public void onResume() {
        super.onResume();
        setListeners();
        loadData();
    }

    /**
     * Sets the required listeners for the fragment during runtime.
     *
     */
    private void setListeners() {

        // The flag keeps the receiver from being registered twice on repeated resumes. It also
        // stops onPause from unregistering a receiver that was never registered, which would
        // throw.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DataServiceBroadcastReceiver.GET_MY_MILESTONES_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.GET_MY_MILESTONES_FAILED);
            getActivity().registerReceiver(dataReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * Removes the listeners from the fragment during runtime when it loses focus.
     *
     */
    private void removeListeners() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Called when the fragment loses focus.
     *
     */
    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts that arrive while paused are lost. If the first load finished while paused,
        // hasInitData stays false and the next resume requests the milestones again.
        removeListeners();
    }

    /**
     * Called before the last call to onStop(). Saves the fragment state.
     *
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (badges != null && !badges.isEmpty()) {
            outState.putParcelableArrayList(BADGES_LIST_KEY, ParcelableUtils.toArrayList(badges));
        }
    }

    /**
     * Clears the view reference.
     *
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    /**
     * Loads the data into the fragment display (populate the grid)
     *
     */
    private void loadData() {

        if (dataHelper == null){
            dataHelper = DataServiceHelper.getInstance(getActivity());
        }

        // Before the first successful load, a request is sent only when online. Offline, only a
        // toast is shown and the progress bar stays visible.
        if(!hasInitData) {
            if(SocialSavingsApplication.isConnected()){
                dataHelper.getMyMilestones(true);
            } else {
                ToastUtils.showNoNetworkToast();
            }

        }else{
            populateGrid();
        }
    }

    /**
     * Populates the grid with data.
     *
     */
    private void populateGrid() {

        Model model = Model.getInstance();
        // Any list restored in onCreate is replaced here by the Model's current milestones.
        badges = model.getMilestones().milestones;

        if(badges != null) {
            setGridAdapter(badges);
            // A click sends a "navigateBadgeDetail" message with the clicked Milestone under
            // "payloadDataKey", then logs the click.
            badgeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    Milestone badge = (Milestone) adapter.getItem(position);

                    MessageObject mo = new MessageObject();
                    mo.setMessageType("navigateBadgeDetail");
                    HashMap<String, Object> payload = new HashMap<String, Object>();
                    payload.put("payloadDataKey", badge);
                    mo.setPayload(payload);

                    MessageRouter.dispatchMessage(mo);
                    siteCat.trackActionClick("badges", "badge click");
                }
            });
        } else {
            ToastUtils.showErrorToast(R.string.failed_request_title, R.string.failed_request_message);
        }

        // Runs on both success and error, so the spinner never stays up once this method has been
        // reached.
        badgeProgress.setVisibility(View.GONE);
    }

    /**
     * Sets the adapter for the grid.
     *
     * @param badges List of Milestone POJOs to set on the grid
     */
    public void setGridAdapter(List<Milestone> badges){

        // An existing non-empty adapter is reattached as is, and the badges argument is ignored. A
        // new adapter is built only when none exists yet or the current one is empty.
        if  (adapter != null && !adapter.isEmpty()){
            badgeGrid.setAdapter(adapter);
        } else {
            adapter = new BadgeAdapter(getActivity(), badges);
            badgeGrid.setAdapter(adapter);
        }


    }

    /**
     * @return a new instance of BadgesFragment
     */
    public static BadgesFragment newInstance() {

        BadgesFragment frag = new BadgesFragment();

        return frag;
    }

    @Override
    public void onBackToTopClicked() {
        badgeGrid.smoothScrollToPosition(0);
    }

    /******************************************************
     * BROADCAST RECEIVER THAT HANDLES RETURNED INTENTS
     */
    public class dataServiceReceiver extends DataServiceBroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // populateGrid is called only on COMPLETE. FAILED shows a toast, leaves the progress
            // bar visible and keeps hasInitData false, so the next resume retries.
            if (action.equals(DataServiceBroadcastReceiver.GET_MY_MILESTONES_COMPLETE)) {
                hasInitData = true;
                populateGrid();
            } else if (action.equals(DataServiceBroadcastReceiver.GET_MY_MILESTONES_FAILED)) {
                ToastUtils.showErrorToast(R.string.failed_request_title, R.string.failed_request_message);
            }

            super.onReceive(context, intent);
        }
    }
}
