/*
 * Lists the user's recent activity items as one child page of a MyCartwheelFragment parent,
 * fetching them in pages through DataServiceHelper and drawing them with
 * ActivityFragmentListAdapter. Requests go out from loadFirstRequestForActivity (first page, on
 * view creation, pull to refresh or a "rootRefreshed" router message) and from
 * loadAdditionalActivity (next page, when the adapter asks for a lazy load). Replies come back as
 * broadcasts to DataServiceReceiver, which reads the result from the shared Model and hands it to
 * handleActivityComplete. The parent supplies the swipe-refresh helper that tracks request ids,
 * the header height used to pad the list top, and the scroll listener that receives list offsets.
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
import android.widget.ProgressBar;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.NewNewsItem;
import com.elvivik.socsav.model.NewsItemsResult;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.view.ScrollProxySwipeRefreshLayout;
import com.elvivik.socsav.widget.ActivityFragmentListAdapter;
import com.elvivik.socsav.widget.IListViewScroll;
import com.elvivik.socsav.widget.MyOffersLoadingAdapter;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;
import com.lanvenix.util.view.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityFragment
extends BaseFragment
implements IScrollableNewMainFragment
, ActivityFragmentListAdapter.AdapterLazyLoadListener
, ScrollProxySwipeRefreshLayout.ScrollProxy
, SwipeRefreshLayout.OnRefreshListener
, MyCartwheelFragment.MyCartwheelChild
, IMessageSubscriber
{
	/*
	 * component vars
	 */
	private Model model;
	private DataServiceHelper dataHelper;
	private SiteCatalyst siteCat;
    private SubscriberObject mRootSubscriber;

	/*
	 * gui vars
	 */
	private ListView list;
	/**
	 * Items shown so far; null means the next successful reply replaces the list rather than
	 * appending to it.
	 */
	private List<NewNewsItem> newsItems;
	private View emptyContentView;
	private View errorView;
	private View footerWrapper;
	private ProgressBar footerLoadingView;
	private ActivityFragmentListAdapter activityAdapter;
	private MyCartwheelFragment parentFrag;
	private View mListHeaderSpace;

	/*
	 * data receiver vars
	 */
	private DataServiceReceiver dataReceiver = null;
	private boolean receiverRegistered = false;

	/*
	 * misc vars
	 */
	private boolean hasInitData;
	private IListViewScroll scrollListener;
	/**
	 * Set when the header sizing ran while the fragment was not added, so onAttach can run it
	 * again.
	 */
	private boolean requestHeaderPositionOnAttach;
	
	/*
	 * lifecycle methods
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		dataReceiver = new DataServiceReceiver();

		if (siteCat == null) {
			siteCat = SiteCatalyst.getInstance();
		}

		if (dataHelper == null) {
			dataHelper = DataServiceHelper.getInstance(getActivity().getApplicationContext());
		}
	
		model = Model.getInstance();

		// The parent is looked up by a tag equal to the activity page title string, and this child
		// registers itself with it under the name "activity".
		parentFrag =
				(MyCartwheelFragment) getActivity().getSupportFragmentManager().findFragmentByTag(
						getString(R.string.page_title_activity));
		// The scroll listener is set only when the parent also implements IListViewScroll;
		// otherwise onScroll reports nothing.
		if ((parentFrag != null) && (parentFrag instanceof IListViewScroll)) {
			scrollListener = (IListViewScroll) parentFrag;
		}
		
		parentFrag.registerChildFragment("activity", this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_my_cartwheel_child, container, false);
		list = (ListView) view.findViewById(R.id.my_cartwheel_list);
		View emptyView = view.findViewById(R.id.empty);
		list.setEmptyView(emptyView);
		emptyContentView = emptyView.findViewById(R.id.my_cartwheel_empty);
		errorView = emptyView.findViewById(R.id.my_cartwheel_unavailable);
		footerWrapper = inflater.inflate(R.layout.sortable_offer_list_footer, list, false);
		footerLoadingView = (ProgressBar) footerWrapper.findViewById(R.id.footer_loading);

		list.addFooterView(footerWrapper);
		
        mListHeaderSpace = new View(getActivity());
        // An empty, non-selectable header reserves space under the parent's header; its height is
        // set later in requestResetHeaderPosition.
        list.addHeaderView(mListHeaderSpace, null, false);
        
        // the header space is handed to the parent as a tab touch delegate
        parentFrag.registerTabTouchDelegate(mListHeaderSpace);
		
		// Until a first page has been drawn the list shows a loading adapter; after a view
		// recreation the kept items are drawn again straight away.
		if(!hasInitData){
			list.setAdapter(new MyOffersLoadingAdapter(getActivity()));
		} else{
			drawActivityItems();
		}
		
		return view;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Listeners are set on every resume; the broadcast receiver is guarded by a flag, while
		// the router subscriber is created anew each time and removed in onPause.
		setListeners();
	}

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	
		list.setOnScrollListener(new AbsListView.OnScrollListener(){
		    @Override
			public void onScrollStateChanged(AbsListView view, int scrollState){
		        /* no-op */
			}
		
		    @Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		        // Calc the scrollY position
		        if((scrollListener != null) && (list != null)){
		            View v = list.getChildAt(0);
		            // Example: a first child with top 40 in a list with top padding 10 gives an
		            // offset of 30, reported with the first visible position; an empty list
		            // reports minus the padding, here -10.
		            int top = (v == null) ? 0 : v.getTop();
		            top -= list.getPaddingTop();
		
		            scrollListener.onListScrollChanged(firstVisibleItem, top);
		        }
		    }
		});
		
        // size the header space to the parent's header height once layout is done
        requestResetHeaderPosition();
        // The first page is only requested once the Model has its service list; passing false lets
        // items already held be redrawn instead of fetched.
        if(null != model.getServices()){
            loadFirstRequestForActivity(false);
        }
    }
    
    @Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(requestHeaderPositionOnAttach && list != null){
            requestResetHeaderPosition();
        }
    }

    private void requestResetHeaderPosition() {
        ViewTreeObserver vto = list.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
			@Override
            public void onGlobalLayout() {
                // When the fragment is not added the header can't be sized from the parent, so the
                // listener stays registered and the flag asks onAttach to run the sizing again.
                if (isAdded() && !isDetached()) {
                    int headerHeight = parentFrag.getHeaderHeight();
                    AbsListView.LayoutParams spaceParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight);
                    mListHeaderSpace.setLayoutParams(spaceParams);
                    ViewTreeObserver obs = list.getViewTreeObserver();
					// The listener removes itself after one successful sizing; the removal method
					// is named differently from Jelly Bean on, hence the version check.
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
        // The flag keeps the receiver from being registered twice. onDestroyView clears it, so
        // replies that arrive while paused are still handled.
        if (!receiverRegistered) {
    		IntentFilter iFilter = new IntentFilter();
    		iFilter.addAction(DataServiceBroadcastReceiver.GET_MY_NEWS_ITEMS_SUCCESS);
    		iFilter.addAction(DataServiceBroadcastReceiver.GET_MY_NEWS_ITEMS_FAILED);
            getActivity().registerReceiver(dataReceiver, iFilter);
            receiverRegistered = true;
        }

        mRootSubscriber = new SubscriberObject(this, "rootRefreshed");
        MessageRouter.addListener(mRootSubscriber);
	}

	private void removeListeners() {
		try{
            MessageRouter.removeListener(mRootSubscriber);
        } catch (Exception ex) {
			// nothing to worry about
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		
		removeListeners();

		MessageObject mo = new MessageObject();
		mo.setMessageType("scoreboardClearCategories");
		MessageRouter.dispatchMessage(mo);
	}
	
	@Override
	public void onDestroyView(){
		if (receiverRegistered) {
			getActivity().unregisterReceiver(dataReceiver);
			receiverRegistered = false;
		}
		super.onDestroyView();

		// Only the view references are cleared; newsItems and hasInitData survive, so a recreated
		// view redraws the same items.
		list = null;
		emptyContentView = null;
		errorView = null;
	}

	/*
	 * gui methods
	 */
	private void setErrorViewVisible(){
		ViewUtils.setVisibility(errorView, View.VISIBLE);
		ViewUtils.setVisibility(emptyContentView, View.GONE);

		// Tapping the error view forces a fresh first-page request.
		errorView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				loadFirstRequestForActivity(true);
			}
		});
	}

	private void setLoadedViewVisible(){
		ViewUtils.setVisibility(errorView, View.GONE);
		ViewUtils.setVisibility(emptyContentView, View.GONE);
	}

	/*
	 * business methods
	 */
	private void loadFirstRequestForActivity(boolean force){
		// Without force, items already held are redrawn as long as the list exists. Otherwise
		// newsItems is cleared so the reply replaces rather than appends, and the shared
		// myNewsItems request is reused with offset 0 and limit 10.
		if(!force && ((newsItems != null) && (newsItems.size() > 0)) && (list != null)){
			drawActivityItems();
		} 
		else{
			newsItems = null;

			int offset = 0;
			int pageSize = 10;
			Map<String, String> parameterValues = new HashMap<String, String>();
			parameterValues.put("offset", String.valueOf(offset));
			parameterValues.put("limit", String.valueOf(pageSize));

			if (model == null) {
				model = Model.getInstance();
			}

			if (model.getServiceByName(RestService.ServiceName.myNewsItems) != null) {
				HttpRequest firstLoadRequest = model.getServiceByName(RestService.ServiceName.myNewsItems).serviceRequest;
				firstLoadRequest.setParameterMap(parameterValues);
				loadDataForActivity(firstLoadRequest);
			}
		}
	}

	private void handleActivityComplete(){
		setLoadedViewVisible();
		if(footerLoadingView != null){
			footerLoadingView.setVisibility(View.INVISIBLE);
		}

		NewsItemsResult result = model.getMyNewsItems();
		// A missing result or missing item list shows the error view; an empty item list leaves
		// the current items and adapter as they are.
		if((result != null) && (result.newsItems != null)){
			trackActivityPageView();
			// With items already shown, the new page is appended to newsItems and passed to the
			// adapter; with none held yet, the page becomes the list and a new adapter is drawn.
			if((result.newsItems.size() > 0) && (newsItems != null)){
				newsItems.addAll(result.newsItems);
				if(activityAdapter == null){
					activityAdapter = new ActivityFragmentListAdapter(getActivity(), newsItems, this);
				}
				activityAdapter.addData(newsItems);
				activityAdapter.notifyDataSetChanged();
			} 
			else if(result.newsItems.size() > 0){
				newsItems = (ArrayList<NewNewsItem>) result.newsItems;
				drawActivityItems();
			}
		} 
		else{
			setErrorViewVisible();
		}
	}

	private void drawActivityItems(){
		// A fresh adapter is built on each call, and hasInitData marks that real data has been
		// drawn.
		activityAdapter = new ActivityFragmentListAdapter(getActivity(), newsItems, this);
		activityAdapter.notifyDataSetChanged();
		list.setAdapter(activityAdapter);
		hasInitData = true;
	}

	private void loadDataForActivity(HttpRequest request){
		
		if (SocialSavingsApplication.isConnected()){
			// The request id is registered with the parent's swipe-refresh helper, which the
			// receiver notifies when the matching reply arrives; when offline, only a toast is
			// shown.
			long reqId = dataHelper.getNextNewsitems(request);
			parentFrag.getSwipeRefreshHelper().registerApiCall(reqId);
		}
		else {
			ToastUtils.showNoNetworkToast();	
		}
	}

	private void loadAdditionalActivity(){

		if (model == null) {
			model = Model.getInstance();
		}

		// The next page is fetched only when the last result carries a nextPageRequest; the footer
		// spinner shows until handleActivityComplete hides it.
		if (model.getMyNewsItems() != null && model.getMyNewsItems().nextPageRequest != null){
			if(footerLoadingView != null){
				footerLoadingView.setVisibility(View.VISIBLE);
			}

			loadDataForActivity(model.getMyNewsItems().nextPageRequest);
		}
	}

	private void trackActivityPageView(){
		// The page view is tracked only while the parent's current tab is "activity". Before that,
		// all offers of the latest result's items are flattened into the Model's offer list.
		if((parentFrag != null) && (parentFrag.getCurrentTab() != null) && (parentFrag.getCurrentTab().equalsIgnoreCase("activity"))){

			ArrayList<Offer> offersDisplayed = new ArrayList<Offer>();
			for(NewNewsItem item : model.getMyNewsItems().newsItems){
				if((item.offers != null) && (item.offers.size() > 0)){
					for(Offer offer : item.offers){
						offersDisplayed.add(offer);
					}
				}
			}

			Model model = Model.getInstance();
			model.setOfferList(offersDisplayed);
			SiteCatalyst.getInstance().trackPageView("home page", "recent activity");
		}
	}

	/*
	 * factory methods
	 */
	public static ActivityFragment newInstance(){	
		ActivityFragment frag = new ActivityFragment();
		return frag;
	}

	@Override
	public boolean hasScoreboard() {
		return false;
	}

	@Override
	public void onBackToTopClicked() {
		list.setSelection(0);	
	}

	@Override
	public void OnLazyLoad() {
		loadAdditionalActivity();	
	}

	@Override
	public boolean canScrollUp() {
		// Example: first visible position 0 with its child top at 5 and top padding 10 counts as
		// able to scroll up; position 0 with top at 10 does not, and an empty list never does.
		return ((list.getChildCount() > 0) && 
                  ((list.getFirstVisiblePosition() > 0) || 
                   (list.getChildAt(0).getTop() < list.getPaddingTop())));
	}

	@Override
	public void onRefresh() {
		loadFirstRequestForActivity(true);	
	}
	
	/* 
	 * Moves the list to the given scroll position.
	 * 
	 * @param firstVisiblePosition - first visible row, as listview pos
	 * @param top - px offset of the first row child view from the top of the list
	 */
	@Override
	public void updateListPosition(int firstVisiblePosition, int top) {
		if (list != null){
	    	list.setSelectionFromTop(firstVisiblePosition, top);
		}
    }
	
    @Override
	public void handleMessageRouterMessages(MessageObject message){
        // Only "rootRefreshed" messages act here, forcing a reload of the first page.
        if(message.getMessageType().equals("rootRefreshed")){
            loadFirstRequestForActivity(true);
        }
    }

	/*
	 * Convenience classes
	 */
	public class DataServiceReceiver extends DataServiceBroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			// Any reply carrying a request id is reported to the parent's swipe-refresh helper
			// before the action is checked.
			if ((extras != null) && (extras.containsKey(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID))){
			   long reqId = extras.getLong(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID);
               parentFrag.getSwipeRefreshHelper().onApiCallReturned(reqId);
			}
			if (action.equals(DataServiceBroadcastReceiver.GET_MY_NEWS_ITEMS_SUCCESS)){
				// Success is handled only when the Model holds a news result.
				if (model.getMyNewsItems() != null){
					handleActivityComplete();
				}
			} 
			else if(action.equals(DataServiceBroadcastReceiver.GET_MY_NEWS_ITEMS_FAILED)){
				setErrorViewVisible();
			}
			super.onReceive(context, intent);
		}
	}
}
