/*
 * Shows every available collection as cells in a GridLayout, each built by CollectionAdapter. On
 * resume it registers for collection-list broadcasts. Until a list has been shown, it requests one
 * through DataServiceHelper, or shows a no-network toast when offline. The completion broadcast
 * triggers populateGrid, which reads the list from the shared Model and rebuilds the grid. Tapping
 * a cell dispatches a "navigateCollectionDetail" message that carries that collection.
 */
package com.elvivik.socsav.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.OfferList;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.ParcelableUtils;
import com.elvivik.socsav.widget.CollectionAdapter;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.util.HashMap;
import java.util.List;

/**
 * CollectionFragment represents the grid of collections that the user can select from.
 * 
 */

public class CollectionFragment extends BaseFragment implements IScrollableNewMainFragment {
	private CollectionAdapter adapter;
    private List<OfferList> collections;
    private DataServiceHelper dataHelper;
    private dataServiceReceiver dataReceiver;
    private SiteCatalyst siteCat;
    private boolean receiverRegistered = false;
    private View view;
    private GridLayout collectionGrid;
    private ProgressBar collectionProgress;
	private ScrollView scrollView;
    /**
     * Set once populateGrid finds a list in the Model; after that a resume rebuilds the grid
     * without a new request.
     */
    private boolean hasInitData = false;
    
    private static final String COLLECTIONS_LIST_KEY = "collectionsListKey";

	/**
	 * This screen reports that it has no scoreboard.
	 */
	@Override
	public boolean hasScoreboard() {
		return false;
	}

	@Override
	public int getLevel() {
		return 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The restored list is not drawn directly: populateGrid replaces it from the Model
			// before building cells. Until then it is only saved again.
			collections = savedInstanceState.getParcelableArrayList(COLLECTIONS_LIST_KEY);
		}
		
        // this reciever listens for data for a list of collections
        dataReceiver = new dataServiceReceiver();

		if (siteCat == null) {
			siteCat = SiteCatalyst.getInstance();
		}

		// track page view
		siteCat.trackPageView("featured");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.collection_fragment, container, false);
		collectionGrid = (GridLayout)view.findViewById(R.id.collection_grid);
		collectionProgress = (ProgressBar)view.findViewById(R.id.collection_progress);
		scrollView = (ScrollView)view.findViewById(R.id.scroll_container);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		setListeners();
		loadData();
	}

	private void setListeners() {
		if (!receiverRegistered) {
			// This fragment receives broadcasts for featured collections
			IntentFilter filter = new IntentFilter();
			filter.addAction(DataServiceBroadcastReceiver.GET_COLLECTION_LIST_COMPLETE);
			filter.addAction(DataServiceBroadcastReceiver.GET_COLLECTION_LIST_FAILED);
			getActivity().registerReceiver(dataReceiver, filter);
			receiverRegistered = true;
		}
	}

	/**
	 * Called from onPause, so list broadcasts are only handled while the fragment is resumed.
	 */
	private void removeListeners() {
		if (receiverRegistered) {
			getActivity().unregisterReceiver(dataReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		removeListeners();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty or missing list is not saved, so after re-creation collections stays null until
		// populateGrid runs.
		if (collections != null && !collections.isEmpty()) {
			outState.putParcelableArrayList(COLLECTIONS_LIST_KEY, ParcelableUtils.toArrayList(collections));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		view = null;
	}

	private void loadData() {
		if (dataHelper == null) {
			dataHelper = DataServiceHelper.getInstance(getActivity());
		}
		
		// When offline, no request is sent and populateGrid does not run, so the progress bar
		// stays visible.
		if (!hasInitData) {
			if (SocialSavingsApplication.isConnected()) {
				dataHelper.getCollectionList(true);
			}
			else {
				ToastUtils.showNoNetworkToast();
			}
		}
		else {
			populateGrid();
		}
	}

	private void populateGrid() {
		Model model = Model.getInstance();

		// A null list from the Model gives an error toast and leaves hasInitData false; the
		// progress bar is hidden in both cases.
		collections = model.getCollectionList();
		if (collections != null) {
			hasInitData = true;
			setGridAdapter(collections);
		}
		else {
			ToastUtils.showErrorToast(R.string.failed_request_title, R.string.failed_request_message);
		}
		
		collectionProgress.setVisibility(View.GONE);
	}

	public void setGridAdapter(final List<OfferList> _collections) {
		// An adapter that already has items is kept. A new one is always built from the
		// collections field, which populateGrid has just set, not from the parameter.
		if (adapter == null || adapter.isEmpty()) {
			// create the adapter if there is none yet or it holds no items
			adapter = new CollectionAdapter(getActivity(), collections);
		}
		// The old cells are removed first, so repeated calls do not stack up duplicate cells.
		collectionGrid.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The loop index is copied into a final variable so that each click listener reads its
			// own cell's item.
			final int position = i;
			View cell = adapter.getView(i, null, collectionGrid);
			collectionGrid.addView(cell);
		
			cell.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					OfferList collection = (OfferList) adapter.getItem(position);
					MessageObject mo = new MessageObject();
					mo.setMessageType("navigateCollectionDetail");
					HashMap<String, Object> payload = new HashMap<String, Object>();
					payload.put("payloadDataKey", collection);
					mo.setPayload(payload);
					MessageRouter.dispatchMessage(mo);
				}
			});
		}
		
		//Hacky way of making each item an equal size, with the width being the deciding factor.
		//We wait till the view is drawn, so it has a width, check to see if it is less then 1/2 the grid width
		//and set it to half the grid width if it is
		ViewTreeObserver observer = collectionGrid.getViewTreeObserver();
		// Each call adds one more listener. For example, with a grid width of 1000, minChildSize
		// is 500, so a 480-wide cell is widened to 500 and a 520-wide cell is left as it is.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				int minChildSize = collectionGrid.getWidth()/2;
				for(int i = 0; i < collectionGrid.getChildCount(); i++) {
					View child = collectionGrid.getChildAt(i);
					if(child.getWidth() < minChildSize) {
						ViewGroup.LayoutParams lps = child.getLayoutParams();
						lps.width = minChildSize;
						child.setLayoutParams(lps);
					}
				}
			}
		});

	}

	// this reciever listens for data for a list of all available Collections
	public class dataServiceReceiver extends DataServiceBroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(DataServiceBroadcastReceiver.GET_COLLECTION_LIST_COMPLETE)) {
				populateGrid();
			}
			else if (action.equals(DataServiceBroadcastReceiver.GET_COLLECTION_LIST_FAILED)) {
				ToastUtils.showErrorToast(R.string.failed_request_title, R.string.failed_request_message);
			}
			// The base receiver's handling runs after the grid or error toast has been updated.
			super.onReceive(context, intent);
		}
	}

	public static CollectionFragment newInstance() {
		CollectionFragment frag = new CollectionFragment();
		return frag;
	}

	@Override
	public void onBackToTopClicked() {
		// Scrolls the grid's ScrollView back to the top with animation.
		scrollView.smoothScrollTo(0, 0);		
	}
}
