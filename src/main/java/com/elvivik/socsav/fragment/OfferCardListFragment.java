/*
 * Shows a pageable list of offer cards in browse (category) or search mode, fetching pages through
 * DataServiceHelper and receiving the replies on a broadcast receiver. State comes from saved
 * instance state when present, otherwise from the arguments built by newInstance. onResume either
 * redraws offers already held or sends the first-page request. Each request id is kept in
 * currentReqID so a success reply is applied only when it answers the latest request, and the
 * reply's meta carries the next-page request used when the adapter reports the end of the list.
 * Swipe-to-refresh and the "offerListBackToTop" message reload the list or scroll it to the top.
 */
package com.elvivik.socsav.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.accessibility.AccessibilityHelper;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Category;
import com.elvivik.socsav.model.CategoryOffersResponse;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.OfferSearchResults;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.model.SortOption;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.SwipeRefreshHelper;
import com.elvivik.socsav.view.ScrollProxySwipeRefreshLayout;
import com.elvivik.socsav.widget.OfferCardAdapter;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * sortable list of cards. Used anywhere you see a list of cards
 */
public class OfferCardListFragment extends Fragment implements OfferCardAdapter.AdapterListener, SwipeRefreshLayout.OnRefreshListener,
        ScrollProxySwipeRefreshLayout.ScrollProxy, IMessageSubscriber {
	
	/**
	 * Named sort choices for callers; SORT_TYPE_LATEST is also the fallback when the arguments
	 * carry no sort.
	 */
	public final static SortOption SORT_TYPE_DISCOUNT = SortOption.percent_off_desc;
	public final static SortOption SORT_TYPE_EXPIRING = SortOption.expiration_date_asc;
	public final static SortOption SORT_TYPE_LATEST = SortOption.newest_asc;
	public final static SortOption SORT_TYPE_TRENDING = SortOption.popular_desc;
	
	/**
	 * Type tags passed through the arguments; only BROWSE and SEARCH drive loading here, while the
	 * tag is also handed to OfferCardAdapter.
	 */
	public static String FRAGMENT_TYPE_BROWSE = "fragmentTypeBrowse";
	public static String FRAGMENT_TYPE_SEARCH = "fragmentTypeSearch";
	public static String FRAGMENT_TYPE_COLLECTION = "fragmentTypeCollection";
	public static String FRAGMENT_TYPE_ACTIVITY = "fragmentTypeActivity";
	public static String FRAGMENT_TYPE_TRENDING = "fragmentTypeTrending";
	public static String FRAGMENT_TYPE_FRIEND_DETAIL = "fragmentTypeFriendDetail";
	public static String FRAGMENT_TYPE_BARCODE = "fragmentTypeBarcode";

	/**
	 * Keys shared by the arguments bundle and saved state; the offer list, meta, scroll and top
	 * keys are written only by onSaveInstanceState.
	 */
	private static final String ARG_KEY_OFFER_LIST = "argKeyOfferList";
	private static final String ARG_KEY_TYPE = "fragType";
	private static final String ARG_KEY_SEARCH_QUERY = "argKeySearchQuery";
	private static final String ARG_KEY_CATEGORY = "category";
	private static final String ARG_KEY_CATEGORY_ID = "argKeyCategoryID";
	private static final String ARG_KEY_CATEGORY_META = "argKeyCategoryMeta";
	private static final String ARG_KEY_SEARCH_META = "argKeySearchMeta";
	private static final String ARG_KEY_SORT_TYPE = "argKeySortType";
	private static final String ARG_KEY_SCROLL_POSITION = "argKeyScrollPosition";
	private static final String ARG_KEY_TOP_POSITION = "argKeyTopPosition";
	
	private View view;
	private SiteCatalyst siteCat;
	private ListView offerList;
	private View footerWrapper;
	private TextView footerErrorView;
	private ProgressBar listLoadingProgress;
	private ProgressBar footerLoadingView;
	private TextView listErrorView;
	private ScrollProxySwipeRefreshLayout mSwipeRefreshLayout;
	private SwipeRefreshHelper mSwipeRefreshHelper;
	private Model model;
	private LayoutInflater inflater;
	private OfferCardAdapter adapter;
	private Category category;
	private CategoryOffersResponse.CategoryOffersResponseMeta categoryMeta;
	private OfferSearchResults.OfferSearchResultsMeta searchResultsMeta;
	private dataServiceReceiver dataReceiver = null;
	/**
	 * Set in onCreateView when no adapter exists yet and cleared by onResume once it has started
	 * the first load.
	 */
	private boolean loadDataOnResume;
	private List<SubscriberObject> subscriberList;
	
	
	private boolean receiverRegistered =  false;
	private String fragmentType;
	private String searchQuery;
	private String categoryID;
	/**
	 * Id of the most recent request; 0 after its success reply has been handled.
	 */
	private long currentReqID = 0;
	private DataServiceHelper dataHelper;
	/**
	 * Pixel offset of the first visible row, paired with scrollPosition (its index) to restore the
	 * scroll point.
	 */
	private int topPosition = 0;
	private int scrollPosition = 0;
	private SortOption currentSortOption = SortOption.DEFAULT_SORT_OPTION;

	/**
	 * Null means nothing has loaded yet; later pages are appended to this same list.
	 */
	private ArrayList<Offer> offers = null; 
	private CustomFontUtil customFontUtil;

	
	public OfferCardListFragment() { }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataReceiver = new dataServiceReceiver();
		Bundle arguments = getArguments();
		// Saved state wins over arguments, so a recreated fragment keeps its loaded offers and any
		// query replaced by an alternate one.
		if (savedInstanceState != null) {
			loadSavedState(savedInstanceState);
		} else if (arguments != null) {
			loadArgumentState();
		}
		if(siteCat == null){
			siteCat = SiteCatalyst.getInstance();
		}
	}
	
	private Model getModel(){
		if(model == null){
			model = Model.getInstance();
		}
		return model;
	}
	
	/**
	 * Needs the fragment to be attached, since it reads the application context through
	 * getActivity().
	 */
	private DataServiceHelper getDataHelper(){
		if(dataHelper == null){
			dataHelper = DataServiceHelper.getInstance(getActivity().getApplicationContext());
		}
		return dataHelper;
	}

	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		customFontUtil = new CustomFontUtil(getActivity());

		inflater = _inflater;
		
		view = inflater.inflate(R.layout.fragment_offer_card_list, container, false);

		offerList = (ListView)view.findViewById(R.id.offer_list);
		// Inflated with the ListView as parent but not attached, so it gets ListView layout
		// params; it holds the spinner and error text for pages after the first.
		footerWrapper = inflater.inflate(R.layout.sortable_offer_list_footer, offerList, false);
		footerLoadingView = (ProgressBar)footerWrapper.findViewById(R.id.footer_loading);
		footerErrorView = (TextView)footerWrapper.findViewById(R.id.footer_error);
		customFontUtil.setMediumTypeFace(footerErrorView);
		// With a footer present, setAdapter wraps whatever adapter it is given in a
		// HeaderViewListAdapter, which is what the instanceof checks in the first-request methods
		// see.
		offerList.addFooterView(footerWrapper);
		
		mSwipeRefreshLayout = (ScrollProxySwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // The layout asks canScrollUp before starting a pull-to-refresh.
        mSwipeRefreshLayout.setScrollProxy(this);
        // The helper counts calls registered with registerApiCall until onApiCallReturned reports
        // them; onRefresh reads that count.
        mSwipeRefreshHelper = new SwipeRefreshHelper(mSwipeRefreshLayout);
		
		listErrorView = (TextView)view.findViewById(R.id.list_error);
		listErrorView.setOnClickListener(new ErrorViewListener());
		customFontUtil.setMediumTypeFace(listErrorView);
		listLoadingProgress = (ProgressBar)view.findViewById(R.id.loading_list_progress);
		// When the view is rebuilt while this instance still holds its adapter, the cards are
		// reattached without a reload; otherwise a zero-row placeholder is shown and loading waits
		// for onResume.
		if(adapter != null){
			offerList.setAdapter(adapter);
		}else {
			loadDataOnResume = true;
			offerList.setAdapter(new EmptyAdapter());
		}
        return view;
    }
	
	private void loadSavedState(Bundle savedState){
		if(savedState != null){
			if(savedState.containsKey(ARG_KEY_TYPE)){
				fragmentType = savedState.getString(ARG_KEY_TYPE);
			}
			if(savedState.containsKey(ARG_KEY_CATEGORY_ID)){
				categoryID = savedState.getString(ARG_KEY_CATEGORY_ID);
			}
			if(savedState.containsKey(ARG_KEY_SEARCH_QUERY)){
				searchQuery = savedState.getString(ARG_KEY_SEARCH_QUERY);
			}

            if(savedState.containsKey(ARG_KEY_CATEGORY)){
                category = savedState.getParcelable(ARG_KEY_CATEGORY);
            }

			// A missing key yields null, leaving offers null so onResume goes on to request data.
			ArrayList<Offer> topOffers = savedState.getParcelableArrayList(ARG_KEY_OFFER_LIST);
			if(topOffers != null){
				offers = topOffers;
			}
			if(savedState.containsKey(ARG_KEY_CATEGORY_META)){
				categoryMeta = savedState.getParcelable(ARG_KEY_CATEGORY_META);
			}
			if(savedState.containsKey(ARG_KEY_SEARCH_META)){
				searchResultsMeta = savedState.getParcelable(ARG_KEY_SEARCH_META);
			}
			if(savedState.containsKey(ARG_KEY_SORT_TYPE)){
				int sortOptionOrdinal = savedState.getInt(ARG_KEY_SORT_TYPE);
				// The sort is stored as an ordinal, so SortOption's declaration order must match
				// between save and restore; an index out of range throws.
				currentSortOption = SortOption.values()[sortOptionOrdinal];

			}
			if(savedState.containsKey(ARG_KEY_SCROLL_POSITION)){
				scrollPosition = savedState.getInt(ARG_KEY_SCROLL_POSITION);
			}
			if(savedState.containsKey(ARG_KEY_TOP_POSITION)){
				topPosition = savedState.getInt(ARG_KEY_TOP_POSITION);
			}
		}
	}
	
	private void loadArgumentState(){
		Bundle argState = getArguments();
		if(argState != null){
			if(argState.containsKey(ARG_KEY_TYPE)){
				fragmentType = argState.getString(ARG_KEY_TYPE);
			}
			if(argState.containsKey(ARG_KEY_CATEGORY_ID)){
				categoryID = argState.getString(ARG_KEY_CATEGORY_ID);
			}
			if(argState.containsKey(ARG_KEY_SEARCH_QUERY)){
				searchQuery = argState.getString(ARG_KEY_SEARCH_QUERY);
			}
			if(argState.containsKey(ARG_KEY_CATEGORY)){
				category = argState.getParcelable(ARG_KEY_CATEGORY);
			}
			if(argState.containsKey(ARG_KEY_SORT_TYPE)){
				// Same ordinal encoding as newInstance writes; with no sort argument the list
				// defaults to latest, not DEFAULT_SORT_OPTION.
				int sortOptionOrdinal = argState.getInt(ARG_KEY_SORT_TYPE);
				currentSortOption = SortOption.values()[sortOptionOrdinal];
			}
			else {
				currentSortOption = SORT_TYPE_LATEST;
			}
		}
		else {
			fragmentType = "unknown";
			currentSortOption = SORT_TYPE_LATEST;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setListeners();
		// Offers held from saved state or an earlier view are redrawn without a network call, and
		// the scoreboard is told again.
		if(offers != null){
			drawOfferCards();

			// fragmentType must be non-null here; newInstance stores it only when a type is
			// passed.
			if(fragmentType.equals(FRAGMENT_TYPE_BROWSE)){
				MessageObject mo = new MessageObject();
				mo.setMessageType("scoreboardBrowseUpdate");
				MessageRouter.dispatchMessage(mo);

			}
			else if(fragmentType.equals(FRAGMENT_TYPE_SEARCH) && searchResultsMeta != null){
				updateScoreboardForSearch();
			}
		}
		else if(loadDataOnResume) {
			loadDataOnResume = false;
			loadData(false);
		}
	}

	private void setListeners(){
		// The flag keeps repeated resumes from registering the receiver twice.
		if(!receiverRegistered){
			IntentFilter filter = new IntentFilter();
			filter.addAction(DataServiceBroadcastReceiver.GET_CATEGORY_OFFERS_SUCCESS);
			filter.addAction(DataServiceBroadcastReceiver.GET_CATEGORY_OFFERS_FAILED);
			filter.addAction(DataServiceBroadcastReceiver.GET_SEARCH_COMPLETE);
			filter.addAction(DataServiceBroadcastReceiver.GET_SEARCH_FAILED);
			getActivity().registerReceiver(dataReceiver, filter);
			receiverRegistered = true;
		}
		// A fresh list on every resume; onPause removes these entries from the router.
		subscriberList = new ArrayList<SubscriberObject>();
		createSubscriber("offerListBackToTop");
		MessageRouter.addListenerList(subscriberList);
	}

	private void createSubscriber(String messageType) {
		SubscriberObject so = new SubscriberObject();
		// The identifier is the sort option's name, so lists with different sorts register
		// separate subscribers.
		so.setIdentifier(currentSortOption.toString());
		so.setMessageType(messageType);
		so.setSubscriber(this);
		subscriberList.add(so);
	}

	/**
	 * Types other than browse and search load nothing.
	 */
	private void loadData(boolean force){
		if(fragmentType.equals(FRAGMENT_TYPE_BROWSE)){
			loadFirstRequestForBrowse(force);
		}
		else if(fragmentType.equals(FRAGMENT_TYPE_SEARCH)){
			loadFirstRequestForSearch(force);
		}
	}
	
	private void loadFirstRequestForSearch(boolean force){
        // A forced load, or one over a non-empty list, empties it first so the page-0 reply
        // replaces rather than appends; e.g. a refresh over 20 cards clears them and the reply
        // fills the empty list.
        if(force || (offers != null && offers.size() > 0 && offerList != null)) {
			offers = new ArrayList<Offer>();
			if(adapter != null && offerList.getAdapter() instanceof HeaderViewListAdapter){
				adapter.setData(offers);
				adapter.notifyDataSetChanged();
			}
		}
		listLoadingProgress.setVisibility(View.VISIBLE);
		// When no search service is found, no request is sent.
		RestService service = getModel().getServiceByName(RestService.ServiceName.offersSearch);
		if(service != null){
			HttpRequest request = service.serviceRequest;
			int pageSize = getResources().getInteger(R.integer.offer_search_page_size);
			Map<String, String> parameterValues = new HashMap<>();
			// The first page always starts at offset 0; with a page size of 20 the request carries
			// offset=0 and limit=20.
			parameterValues.put("offset", String.valueOf(0));
			parameterValues.put("limit", String.valueOf(pageSize));
			parameterValues.put("q", searchQuery);
			if(currentSortOption != null){
				parameterValues.put("sort", currentSortOption.toString());
			}
			request.setParameterMap(parameterValues);
			loadDataForSearch(request);
		}
	}
	
	private void loadDataForSearch(HttpRequest request){
		if(SocialSavingsApplication.isConnected()){
			// Overwriting currentReqID makes the receiver ignore success replies to any earlier
			// request.
			currentReqID = getDataHelper().getSearch(request);
			mSwipeRefreshHelper.registerApiCall(currentReqID);
		}
		else {
			// Offline, nothing is sent and currentReqID keeps its old value.
			ToastUtils.showNoNetworkToast();
		}
	}
	
	private void loadFirstRequestForBrowse(boolean force){
		// Unlike search, the non-forced reset here also requires an adapter.
		if(force || (offers != null && offers.size() > 0 && offerList != null && adapter != null)) {
			offers = new ArrayList<Offer>();
			if(adapter != null && offerList.getAdapter() instanceof HeaderViewListAdapter){
				adapter.setData(offers);
				adapter.notifyDataSetChanged();
			}
		}

		HttpRequest firstLoadRequest;

		int pageSize = getResources().getInteger(R.integer.browse_page_size);
		Map<String, String> parameterValues = new HashMap<>();
		parameterValues.put("offset", String.valueOf(0));
		parameterValues.put("limit", String.valueOf(pageSize));
		parameterValues.put("sort", currentSortOption.toString());
		if(currentSortOption != null){
			parameterValues.put("sort", currentSortOption.toString());
		}
		// A request is built only once the model has its services; the category's own request is
		// preferred, otherwise the all-category-offers service is used.
		if(getModel().getServices() != null){
			if (category != null && category.categoryRequest != null) {
				category.categoryRequest.setParameterMap(parameterValues);

				firstLoadRequest = category.categoryRequest;
			} else {
				//need to pull that data from elsewhere
				firstLoadRequest = getModel().getServiceByName(RestService.ServiceName.allCategoryOffers).serviceRequest;
				firstLoadRequest.setParameterMap(parameterValues);
			}
			loadDataForBrowse(firstLoadRequest, true);
		}

	}

	
	/**
	 * The flag is false for later pages, which show the footer spinner instead of the full-list
	 * one.
	 */
	private void loadDataForBrowse(HttpRequest request, boolean displayLoadingProgress){
        if (SocialSavingsApplication.isConnected()) {
            if (displayLoadingProgress) {
                listLoadingProgress.setVisibility(View.VISIBLE);
            }
            currentReqID = getDataHelper().getCategoryOffers(request);
            mSwipeRefreshHelper.registerApiCall(currentReqID);
        } else {
            ToastUtils.showNoNetworkToast();
        }
    }
	
	/**
	 * Called when the adapter reports the end of the list; a null nextPageRequest means the last
	 * page has been reached and nothing is sent.
	 */
	private void loadAdditionalOffers(){

        // Browse paging is checked first, so when both metas hold a next-page request the category
        // one is used.
        if (categoryMeta != null && categoryMeta.nextPageRequest != null) {
            if (footerLoadingView != null) {
                footerLoadingView.setVisibility(View.VISIBLE);
            }
            loadDataForBrowse(categoryMeta.nextPageRequest, false);
        }
		else if(searchResultsMeta != null && searchResultsMeta.nextPageRequest != null){
            if (footerLoadingView != null) {
                footerLoadingView.setVisibility(View.VISIBLE);
            }
            loadDataForSearch(searchResultsMeta.nextPageRequest);
		}

	}
	
	/**
	 * The adapter is created once, over the current offers list; later pages reach it through
	 * setData.
	 */
	private void drawOfferCards(){
		if(adapter == null){
			adapter = new OfferCardAdapter(getActivity(), offers, fragmentType, this);
			offerList.setAdapter(adapter);
		}
		
		// A saved index of 0 means the top, so nothing is restored; the value is reset so the
		// restore runs once.
		if(scrollPosition > 0){
			final int restorePosition = scrollPosition;
			final int restoreTop = topPosition;
			scrollPosition = 0;
			// Posted so the selection is applied after the ListView has laid out the rows of the
			// new adapter.
			offerList.post(new Runnable() {
		        public void run() {
		        	offerList.setSelectionFromTop(restorePosition, restoreTop);
		        }
		    });
		}
	}
	
	/**
	 * Handles a browse success reply: tags each offer with its list and page name, then appends it
	 * to the list or starts the list with it.
	 */
	private void handleBrowseOffersComplete(CategoryOffersResponse result){
		listErrorView.setVisibility(View.GONE);

		if(footerLoadingView != null) {
			footerLoadingView.setVisibility(View.INVISIBLE);
		}
		if(result != null){
			MessageObject mo = new MessageObject();
			mo.setMessageType("scoreboardBrowseUpdate");
			MessageRouter.dispatchMessage(mo);

			if(result.offers != null){
				for(Offer o : result.offers){
					o.offerListType = "browse";
					o.pageName = "browse";
				}
			}

			// Appends to an existing list; e.g. 20 shown plus 20 returned gives 40 rows, while a
			// first reply becomes the list itself.
			if(result.offers != null && result.offers.size() > 0 && offers != null && adapter != null){
				offers.addAll(result.offers);
				adapter.setData(offers);
				adapter.notifyDataSetChanged();
			}
			else if(result.offers != null && result.offers.size() > 0) {
				// The cast requires the reply's offers to be an ArrayList.
				offers = (ArrayList<Offer>)result.offers;
				drawOfferCards();
			}
			
			// The meta is replaced only when present; its nextPageRequest drives the next page.
			if(result.meta != null){
				categoryMeta = result.meta;
			}

			// The model receives only this page, not the accumulated list.
			getModel().setOfferList(result.offers);
			String[] categoryHierarchy = getModel().getBrowseSelectedCategories();
			siteCat.trackPageView("browse", categoryHierarchy, "browse");
		}
		
	}
	
	/**
	 * When an alternate query was used, alternateCount is reported instead of count; e.g. count 0
	 * and alternateCount 12 sends "12".
	 */
	private void updateScoreboardForSearch(){
		int resultCount = searchResultsMeta.count;
		if(searchResultsMeta.alternateSearchQuery != null){
			resultCount = searchResultsMeta.alternateCount;
		}
		MessageObject mo = new MessageObject();
		mo.setMessageType("scoreboardSearchResultsUpdate");
		HashMap<String, String> map = new HashMap<>();
		map.put("searchResultsCount", String.valueOf(resultCount));
		map.put("searchResultsQuery", searchQuery);
		mo.setStringPayload(map);
		MessageRouter.dispatchMessage(mo);
	}
	
	/**
	 * The result must be non-null, since its meta is read at once; nothing is added when the meta
	 * or the query is null.
	 */
	private void handleSearchComplete(OfferSearchResults result){
		listErrorView.setVisibility(View.GONE);
		if(footerLoadingView != null) {
			footerLoadingView.setVisibility(View.INVISIBLE);
		}
		searchResultsMeta = result.meta;
		if(searchResultsMeta != null && searchQuery != null){
			if(searchResultsMeta.alternateSearchQuery != null){
				// Later scoreboard updates and saved state then carry the alternate query.
				searchQuery = searchResultsMeta.alternateSearchQuery;
			}
			updateScoreboardForSearch();
			if(result.offers != null){
				if(offers == null){
					// Tracked only when offers is null; after a refresh the list is empty rather
					// than null, so this is skipped.
					SiteCatalyst.getInstance().trackSearchResults("search:results", searchQuery, result.meta.count);
					offers = (ArrayList<Offer>)result.offers;
					drawOfferCards();
				}
				else {
					offers.addAll(result.offers);
					if(adapter != null){
						adapter.setData(offers);
						adapter.notifyDataSetChanged();
					}
					else {
						drawOfferCards();
					}
				}
				getModel().setOfferList(result.offers);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the router subscriptions end here; the receiver stays until onDestroyView.
		removeListeners();
	}

	@Override
	public void onDestroyView() {
		// The receiver stays registered while paused, so replies that arrive then still reach the
		// swipe helper. The flag keeps unregisterReceiver from being called for a receiver that is
		// not registered, which would throw IllegalArgumentException.
		if(receiverRegistered){
			getActivity().unregisterReceiver(dataReceiver);
			receiverRegistered = false;
		}
		super.onDestroyView();
	}

	private void removeListeners(){
		for(SubscriberObject so : subscriberList){
			MessageRouter.removeListener(so);
		}
	}
	
	/**
	 * Null parameters are left out of the arguments; the sort is stored by ordinal and read back
	 * in loadArgumentState.
	 */
	public static OfferCardListFragment newInstance(Category category, String type, String query, String categoryID, SortOption sort){
		OfferCardListFragment frag = new OfferCardListFragment();
		Bundle args = new Bundle();
		if(type != null){
			args.putString(ARG_KEY_TYPE, type);
		}
		if(category != null){
			args.putParcelable(ARG_KEY_CATEGORY, category);
		}
		if(query != null){
			args.putString(ARG_KEY_SEARCH_QUERY, query);
		}
		if(categoryID != null){
			args.putString(ARG_KEY_CATEGORY_ID, categoryID);
		}
		if(sort != null){
			args.putInt(ARG_KEY_SORT_TYPE, sort.ordinal());
		}
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saving the offers and metas lets a recreated fragment redraw and keep paging without
		// reloading page 0.
		if(searchResultsMeta != null){
			outState.putParcelable(ARG_KEY_SEARCH_META, searchResultsMeta);
		}
		if(categoryMeta != null){
			outState.putParcelable(ARG_KEY_CATEGORY_META, categoryMeta);
		}
        if(searchQuery != null){
            outState.putString(ARG_KEY_SEARCH_QUERY, searchQuery);
        }
        if(offers != null){
            outState.putParcelableArrayList(ARG_KEY_OFFER_LIST, offers);
        }
        if(categoryID != null){
            outState.putString(ARG_KEY_CATEGORY_ID, categoryID);
        }

        if(category != null){
            outState.putParcelable(ARG_KEY_CATEGORY, category);
        }
		if(fragmentType != null){
			outState.putString(ARG_KEY_TYPE, fragmentType);
		}

        // currentSortOption must be non-null here, since its ordinal is read directly.
        outState.putInt(ARG_KEY_SORT_TYPE, currentSortOption.ordinal());

		if(offerList != null){
			// The first visible index and its row's top offset; e.g. index 5 scrolled 30px past
			// the top saves 5 and -30, later passed to setSelectionFromTop.
			int index = offerList.getFirstVisiblePosition();
			View v = offerList.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			outState.putInt(ARG_KEY_SCROLL_POSITION, index);
			outState.putInt(ARG_KEY_TOP_POSITION, top);
		}
	}
	
	/**
	 * Retry on tapping the list error text; the load is not forced, so held offers are cleared
	 * only when the list is non-empty.
	 */
	private class ErrorViewListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(fragmentType.equals(FRAGMENT_TYPE_BROWSE)){
				loadFirstRequestForBrowse(false);
			}
			else if(fragmentType.equals(FRAGMENT_TYPE_SEARCH) && searchQuery != null){
				loadFirstRequestForSearch(false);
			}
			
		}
	}
	
	/**
	 * Receives the replies for both modes; the request id of each reply is reported to the swipe
	 * helper before the action is checked, so stale replies still lower the pending count.
	 */
	public class dataServiceReceiver extends DataServiceBroadcastReceiver {
		
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        Bundle extras = intent.getExtras();
	        if(extras != null && extras.containsKey(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID)){
	        	long reqId = extras.getLong(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID);
	        	mSwipeRefreshHelper.onApiCallReturned(reqId);
	        }
	        // The full-list spinner is hidden on every reply, including failures and stale ones.
	        listLoadingProgress.setVisibility(View.INVISIBLE);
	        
	        if(action.equals(DataServiceBroadcastReceiver.GET_CATEGORY_OFFERS_SUCCESS)){
        		Bundle bundle = intent.getExtras();
        		long id = bundle.getLong(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID);
            	// Success replies for older requests are dropped; resetting to 0 stops a duplicate
            	// reply from being applied twice.
            	if(id == currentReqID){
            		CategoryOffersResponse result = (CategoryOffersResponse) bundle.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            		handleBrowseOffersComplete(result);
            		currentReqID = 0;
            	}
	        }
	        else if(action.equals(DataServiceBroadcastReceiver.GET_CATEGORY_OFFERS_FAILED)){
	        	// Failure replies show the error without matching the request id.
	        	listErrorView.setVisibility(View.VISIBLE);
	        }
	        else if(action.equals(DataServiceBroadcastReceiver.GET_SEARCH_COMPLETE)){
	        	Bundle bundle = intent.getExtras();
        		long id = bundle.getLong(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID);
            	if(id == currentReqID){
		        	handleSearchComplete((OfferSearchResults) bundle.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY));
            		currentReqID = 0;
            	}
	        }
	        else if(action.equals(DataServiceBroadcastReceiver.GET_SEARCH_FAILED)){
	        	listErrorView.setVisibility(View.VISIBLE);
	        }
	        
	        super.onReceive(context, intent);
		}
	}

	@Override
	public void OnViewingEndOfList() {
		loadAdditionalOffers();
	}


	@Override
	public void handleMessageRouterMessages(MessageObject message) {
		if(message.getMessageType().equals("offerListBackToTop")){
			// The payload carries the SortOption under "payloadDataKey"; comparing enum constants
			// with == selects only the list with that sort.
			SortOption sort = (SortOption) message.getPayload().get("payloadDataKey");
			if(sort == currentSortOption){
				onBackToTopClicked();
			}
		}
	}


	public void onBackToTopClicked(){
		offerList.setSelection(0);
	}

	@Override
	public void onRefresh() {
		// A pull is ignored while any registered call is still pending; otherwise the list is
		// announced for accessibility and reloaded with the force flag, which empties it first.
		if (mSwipeRefreshHelper.pendingRequestCount() == 0) {
			AccessibilityHelper.announce(mSwipeRefreshLayout, R.string.swipe_refresh_accessibility);
			loadData(true);
		}
	}

	@Override
	public boolean canScrollUp() {
		// True when the first row is not at the top or sits above the top padding, so refresh
		// starts only when the list is fully scrolled up; with row 0 at the padding it returns
		// false.
		return offerList.getChildCount() > 0 &&
			(offerList.getFirstVisiblePosition() > 0 || offerList.getChildAt(0).getTop() < offerList.getPaddingTop());
	}

    /**
     * Zero rows, so getView is never asked for a view; used until real data arrives.
     */
    private class EmptyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }
}
