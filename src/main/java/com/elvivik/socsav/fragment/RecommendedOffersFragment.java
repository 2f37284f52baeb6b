/*
 * Shows the recommended offers tab as a child of a parent fragment looked up by tag, requesting
 * offers through the data service helper and drawing them as cards. A request starts from
 * onViewCreated once services are loaded, from pull-to-refresh, from a tap on the error view, or
 * from a "rootRefreshed" router message. Each request id is handed to the parent's swipe-refresh
 * helper, and the broadcast receiver reports it back when the reply arrives. On success the offers
 * are read from the shared Model singleton, tagged and shown; on failure the error view and an
 * empty adapter are shown. hasInitData, offers and adapter outlive the view, so a rebuilt view
 * redraws the loaded list instead of requesting again.
 */
package com.elvivik.socsav.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.RecommendedOffersResponse;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.view.ScrollProxySwipeRefreshLayout;
import com.elvivik.socsav.widget.IListViewScroll;
import com.elvivik.socsav.widget.MyOffersLoadingAdapter;
import com.elvivik.socsav.widget.OfferCardAdapter;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;
import com.lanvenix.util.view.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment represents the Cartwheel Recommended Offers tab.
 */
public class RecommendedOffersFragment extends BaseFragment implements IScrollableNewMainFragment, ScrollProxySwipeRefreshLayout.ScrollProxy,
SwipeRefreshLayout.OnRefreshListener, MyCartwheelFragment.MyCartwheelChild, IMessageSubscriber {

	private OfferCardAdapter adapter;
	private ArrayList<Offer> offers;
	private DataServiceReceiver dataReceiver = null;
	/**
	 * Prevents a second registration of the receiver. It is set in setListeners and cleared in
	 * onDestroyView.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Becomes true on the first successful reply and is never reset. After that, a rebuilt view
	 * draws the cached offers, and only forced loads go to the network.
	 */
	private boolean hasInitData = false;
	
	private SubscriberObject mRootSubscriber;

	private Model model;

	private DataServiceHelper dataHelper;
	private ListView list;
	private View emptyContentView;
	private View errorView;
	private IListViewScroll scrollListener;
	private MyCartwheelFragment parentFrag;
	private View mListHeaderSpace;
	/**
	 * Set when the layout callback ran while the fragment was not attached; onAttach then asks for
	 * the header sizing again.
	 */
	private boolean requestHeaderPositionOnAttach;
	private SiteCatalyst siteCat;

	// Lifecycle
	/* ------------------------------------------------------------------------- */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dataReceiver = new DataServiceReceiver();
		
		if(this.siteCat == null){
			this.siteCat = SiteCatalyst.getInstance();
		}
		
		if(this.dataHelper == null){
			this.dataHelper = DataServiceHelper.getInstance(getActivity().getApplicationContext());
		}

		this.model = Model.getInstance();
		// The parent is found in the activity's fragment manager under the tag taken from the
		// page_title_activity string, so it must already be added under that tag when this
		// fragment is created.
		parentFrag = ((MyCartwheelFragment)getActivity().getSupportFragmentManager().findFragmentByTag(getString(R.string.page_title_activity)));

		if (parentFrag != null && parentFrag instanceof IListViewScroll) {
			scrollListener = (IListViewScroll)parentFrag;
		}
		// The key "offers" is the same string that trackPageView compares with the parent's
		// getCurrentTab().
		parentFrag.registerChildFragment("offers", this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_cartwheel_child, container, false);
		// The top padding leaves room for the parent's header, and both canScrollUp and the scroll
		// listener measure positions relative to this padding.
		view.setPadding(0, getResources().getDimensionPixelSize(R.dimen.my_cartwheel_header_pad), 0, 0);

		list = (ListView)view.findViewById(R.id.my_cartwheel_list);
		// Setup the emptyView
		View emptyView = view.findViewById(R.id.empty);
		list.setEmptyView(emptyView);
		emptyContentView = emptyView.findViewById(R.id.my_cartwheel_empty);
		errorView = emptyView.findViewById(R.id.my_cartwheel_unavailable);

		// Spacer header that sits under the parent's tab header
		mListHeaderSpace = new View(getActivity());
		// The spacer is added as a header with no data that cannot be selected. It shifts every
		// offer row down by one position, so list position 0 is the spacer.
		list.addHeaderView(mListHeaderSpace, null, false);
		parentFrag.registerTabTouchDelegate(mListHeaderSpace);
		// Before the first reply the list shows a loading adapter. After it, a rebuilt view
		// redraws the kept offers at once.
		if(!hasInitData){
			list.setAdapter(new MyOffersLoadingAdapter(getActivity()));
		} else {
			drawOfferCards(); 
		}
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setListeners();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView listview, int scrollState) { }
			
			@Override
			public void onScroll(AbsListView listview, int firstVisibleRow, int visibleRowCount, int totalRowCount) {
				if (scrollListener != null && list != null) {
					View view = list.getChildAt(0);
					// top is the first visible child's offset from the padded top: 0 while that
					// row sits flush under the padding, and negative once it scrolls up. For
					// example, padding 120 and a child top of 80 give -40.
					int top = view != null ? view.getTop() : 0;
					top -= list.getPaddingTop();
					scrollListener.onListScrollChanged(firstVisibleRow, top);
				}
			}
		});
		requestResetHeaderPosition();
		// Offers are requested only once the Model has its services. Otherwise loading waits for a
		// refresh or a rootRefreshed message.
		if(model.getServices() != null) {
			loadOffers(false);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Retries the header sizing if an earlier layout pass found the fragment unattached and
		// the view still exists.
		if(requestHeaderPositionOnAttach && list != null) {
			requestResetHeaderPosition();
		}
	}

	/**
	 * Resize the list header space to the parent's header height once laid out
	 */
	private void requestResetHeaderPosition() {
		list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {

            	// The parent's header height is read only while attached. Otherwise the listener
            	// stays registered so it runs again on the next layout, and the flag makes
            	// onAttach request it too.
            	if(isAdded() && !isDetached()) {
            		int headerHeight = parentFrag.getHeaderHeight();
	                // Making the spacer exactly as tall as the parent's header puts the first card
	                // just below that header.
	                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight);
	                mListHeaderSpace.setLayoutParams(params);

	                ViewTreeObserver obs = list.getViewTreeObserver();
	                // The listener removes itself after one successful sizing.
	                // removeOnGlobalLayoutListener exists from API 16, and older releases use the
	                // deprecated name.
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

	// Listener Setup/Removal
	/* ------------------------------------------------------------------------- */
	private void setListeners() {
		// The flag prevents a second registration across repeated resumes; onDestroyView clears
		// it, so replies that arrive while paused are still handled.
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(DataServiceBroadcastReceiver.GET_RECOMMENDED_OFFERS_SUCCESS);
			filter.addAction(DataServiceBroadcastReceiver.GET_RECOMMENDED_OFFERS_FAILED);
			
			getActivity().registerReceiver(dataReceiver, filter);
			receiverRegistered = true;
		}
		
		// A new subscriber is added on each resume and removed in onPause, so exactly one
		// "rootRefreshed" subscription is live while in the foreground.
		mRootSubscriber = new SubscriberObject(this, "rootRefreshed");
		MessageRouter.addListener(mRootSubscriber);		
	}

	private void removeListeners() {
		// Any exception is discarded so onPause always completes.
		try {
			MessageRouter.removeListener(mRootSubscriber);
		} catch (Exception e) { }
	}

	@Override
	public void onPause() {
		super.onPause();
		removeListeners();
	}

	@Override
	public void onDestroyView() {
		if (receiverRegistered) {
			// The receiver stays registered from the first resume until the view is destroyed. The
			// view fields are then nulled, which is why the scroll listener and updateListPosition
			// check list for null.
			getActivity().unregisterReceiver(dataReceiver);
			receiverRegistered = false;
		}
		super.onDestroyView();
		list = null;
		emptyContentView = null;
		errorView = null;
	}

	// Logic
	/* ------------------------------------------------------------------------- */
	private void setErrorViewVisible() {
		ViewUtils.setVisibility(errorView, View.VISIBLE);
		ViewUtils.setVisibility(emptyContentView, View.GONE);
		// Tapping the error view forces a new request and skips the cached-data shortcut.
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOffers(true);
			}
		});
	}

	/**
	 * Initiate a recommended offers request
	 * @param force should the data request be initiated, regardless of hasInitData status
	 */
	private void loadOffers(boolean force) {
		// Without force, data already loaded is redrawn from memory. Otherwise a request goes out
		// only when connected; when offline, a no-network toast is the only effect.
		if(!force && hasInitData) {
			drawOfferCards();
		} else if(SocialSavingsApplication.isConnected()) {		
			long reqId = dataHelper.getRecommendedOffers();
			// Registering the id lets the parent's swipe-refresh helper track the call until the
			// receiver reports that it returned.
			parentFrag.getSwipeRefreshHelper().registerApiCall(reqId);
		} else {
			ToastUtils.showNoNetworkToast();
		}
	}

	/**
	 * Draws the offers on the cards
	 */
	private void drawOfferCards(){
		
		// The adapter is made once and holds the list that offers pointed to at that moment.
		// Assigning offers later does not reach it unless setData is called.
		if (adapter == null) {
			adapter = new OfferCardAdapter(getActivity(), offers, SortableOfferCardFragment.FRAGMENT_TYPE_TRENDING, null);
		}

		adapter.notifyDataSetChanged();
		// Setting the adapter every time replaces a loading or failure adapter still on the list.
		list.setAdapter(adapter);
	}


	private void handleOffersComplete() {
		setLoadedViewVisible();

		// Set before the result is checked, so a reply with no offers still counts as loaded for
		// later non-forced loads.
		hasInitData = true;

		RecommendedOffersResponse result = model.getRecommendedOffers();

		if (result != null && result.offers != null) {
			for (Offer o : result.offers) {
				o.pageName = "recommended";
				o.offerListType = "recommended";
			}
			
			trackPageView(result.offers);
			// With an existing list the new offers replace its contents and the adapter is refreshed
			// and reattached; otherwise the response list becomes the backing list.
			if(result.offers.size() > 0 && offers != null) {
				offers = new ArrayList<Offer>(result.offers);
				if (adapter == null) {
					adapter = new OfferCardAdapter(getActivity(), offers, SortableOfferCardFragment.FRAGMENT_TYPE_TRENDING, null);
				}
				adapter.setData(offers);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();				
			} else if(result.offers.size() > 0) {
				// The cast works only if the response holds an ArrayList, and offers then shares
				// that same list object with the response.
				offers = (ArrayList<Offer>) result.offers;
				drawOfferCards();
			} else {
				// An empty reply leaves an empty adapter, so the list falls back to its empty
				// view, with both status children hidden.
				offers = new ArrayList<Offer>();
				drawOfferCards();
			}
		} else {
			// A null response or a null offer list is handled the same way as a failed request.
			setErrorViewVisible();
		}
	}

	/**
	 * Make the normal views visible and set the error view to gone 
	 */
	private void setLoadedViewVisible() {
		ViewUtils.setVisibility(errorView, View.GONE);
		ViewUtils.setVisibility(emptyContentView, View.GONE);
	}

	// Analytics
	/* ------------------------------------------------------------------------- */
	private void trackPageView(List<Offer> offerList){
		// The Model's offer list and the page-view tracking are updated only while the parent's
		// current tab is "offers".
		if (parentFrag != null && parentFrag.getCurrentTab() != null && parentFrag.getCurrentTab().equalsIgnoreCase("offers")) {
			model.setOfferList(offerList);
			this.siteCat.trackPageView("recommended", "recommended");
		}
	}

	// Helpers
	/* ------------------------------------------------------------------------- */
	public static RecommendedOffersFragment newInstance() {
		RecommendedOffersFragment frag = new RecommendedOffersFragment();
		return frag;
	}

	// Overrides
	/* ------------------------------------------------------------------------- */
	@Override
	public void onBackToTopClicked() {
		list.setSelection(0);
	}

	@Override
	public boolean hasScoreboard() {
		return false;
	}

	@Override
	public boolean canScrollUp() {
		// True when the first visible row is past position 0, or when it is partly above the
		// padding. For example, position 0 with a child top of 100 under a padding of 120 returns
		// true. An empty list returns false.
		return list.getChildCount() > 0 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < list.getPaddingTop());
	}

	@Override
	public void onRefresh() {
		loadOffers(true);
	}

	@Override
	public void updateListPosition(int firstVisiblePosition, int top) {
		if (list != null) {
			// Lets the parent move this list to a given row and pixel offset, keeping it in step
			// with the other lists.
			list.setSelectionFromTop(firstVisiblePosition, top);
		}
	}
	
	@Override
	public void handleMessageRouterMessages(MessageObject message) {
		if(message.getMessageType().equals("rootRefreshed")) {
			loadOffers(true);
		}
	}

	// BroadcastReceiver
	/* ------------------------------------------------------------------------- */
	/**
	 * This class is used to receive broadcast events for api calls made from
	 * this view
	 */
	public class DataServiceReceiver extends DataServiceBroadcastReceiver{
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			// The request id is reported back for both success and failure, so the parent's
			// refresh tracking ends either way.
			if(extras != null && extras.containsKey(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID)) {
				long reqId = extras.getLong(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID);
				parentFrag.getSwipeRefreshHelper().onApiCallReturned(reqId);
			}
			if (action.equals(DataServiceBroadcastReceiver.GET_RECOMMENDED_OFFERS_SUCCESS)) {
				handleOffersComplete();
			} else if (action.equals(DataServiceBroadcastReceiver.GET_RECOMMENDED_OFFERS_FAILED)) {
				setErrorViewVisible();
				// A new empty adapter replaces whatever is shown, so the list falls back to its
				// empty view with the error message visible. The adapter field and offers are
				// kept.
				list.setAdapter(new OfferCardAdapter(getActivity(), new ArrayList<Offer>(), "", null));
			}
			super.onReceive(context, intent);
		}
	} 


}
