/*
 * Shows the offers of one collection in a list, under a header row holding a title image, a share
 * button and a sponsor section. On each resume it registers a receiver for collection-detail
 * broadcasts. Until data has been shown, grabOffers asks DataServiceHelper for the details; after
 * that it rebuilds from the details already held. When the completion broadcast arrives, the
 * receiver reads the details from the shared Model and calls populateListDetails, which fills the
 * adapter and header and sends analytics. Three helpers switch among the loading, empty and error
 * views; the receiver is unregistered on pause.
 */
package com.elvivik.socsav.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.OfferListDetails;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.ImageRequestUtil;
import com.elvivik.socsav.widget.OfferCardAdapter;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.view.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class CollectionDetailFragment extends BaseFragment implements IScrollableNewMainFragment {

	/**
	 * Both keys share one Bundle namespace: the first is read from the fragment arguments and the
	 * second from the saved instance state.
	 */
	private static final String ARG_KEY_COLLECTION_ID = "collectionId";
	private static final String ARG_KEY_COLLECTION_OFFER_LIST = "collectionOfferList";
	
	private String collectionId;
	private Model model;
	private OfferListDetails offerListDetails;
	/**
	 * Holds the header's child views; it is nulled in onDestroyView along with the other view
	 * fields.
	 */
	private CollectionHeaderHolder headerHolder;

	private View headerView;
	private ListView list;
	private OfferCardAdapter adapter;
	private SiteCatalyst siteCat;
	/**
	 * Guards registerReceiver and unregisterReceiver so repeated resume or pause calls register
	 * and unregister the receiver at most once each.
	 */
	private boolean receiverRegistered = false;
	private DataServiceReceiver dataReceiver = null;
	/**
	 * Becomes true only after populateListDetails has shown at least one offer; until then
	 * grabOffers issues a new request instead of reusing offerListDetails.
	 */
	private boolean hasInitData = false;
	private CustomFontUtil customFontUtil;
	private View loadingView;
	private View emptyContentView;
	private View errorView;
	/**
	 * Filled by trackPageView and read later by the share click listener; it stays 0 until a page
	 * view has been tracked.
	 */
	private int offerListAnalyticsId;

	@Override
	public int getLevel() {
		return 2;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One receiver per fragment instance, registered in onResume and unregistered in onPause.
		dataReceiver = new DataServiceReceiver();

		if (getArguments() != null) {
			collectionId = getArguments().getString(ARG_KEY_COLLECTION_ID);
		}

		if (siteCat == null) {
			siteCat = SiteCatalyst.getInstance();
		}

		// The restored details are kept, but hasInitData is not restored, so the first grabOffers
		// after re-creation still asks for the details again.
		if (savedInstanceState != null) {
			offerListDetails = savedInstanceState.getParcelable(ARG_KEY_COLLECTION_OFFER_LIST);
		}
		
		customFontUtil = new CustomFontUtil(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.collection_detail, container, false);
		list = (ListView) view.findViewById(R.id.collection_offer_listview);

		// The header is inflated with the list as parent, only to get layout params, and is added
		// as a non-selectable header before any adapter is set.
		headerView = inflater.inflate(R.layout.featured_header, list, false);
		headerHolder = new CollectionHeaderHolder(headerView);

		customFontUtil.setMediumTypeFace(headerHolder.sponsorNameView);
		customFontUtil.setBookTypeFace(headerHolder.sponsorMessageView);

		list.addHeaderView(headerView, null, false);

		// empty state views: loading, empty and unavailable
		View emptyView = view.findViewById(R.id.empty);
		list.setEmptyView(emptyView);
		loadingView = emptyView.findViewById(R.id.featured_landing_loading);
		emptyContentView = emptyView.findViewById(R.id.featured_landing_empty);
		errorView = emptyView.findViewById(R.id.featured_landing_unavailable);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered before the request is made, so a completion broadcast sent
		// soon after the request is not missed.
		setListeners();
		grabOffers();
	}

	private void setListeners() {
		if (!receiverRegistered) {
			// This fragment receives broadcasts for featured collections
			IntentFilter filter = new IntentFilter();
			filter.addAction(DataServiceBroadcastReceiver.GET_COLLECTION_COMPLETE);
			filter.addAction(DataServiceBroadcastReceiver.GET_COLLECTION_FAILED);
			getActivity().registerReceiver(dataReceiver, filter);
			receiverRegistered = true;
		}
	}

	private void removeListeners() {
		// Any exception from unregistering is ignored, and receiverRegistered then keeps its old
		// value.
		try {
			if (receiverRegistered) {
				getActivity().unregisterReceiver(dataReceiver);
				receiverRegistered = false;
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		removeListeners();

		// Tells message listeners to clear scoreboard categories whenever this screen leaves the
		// foreground.
		MessageObject mo = new MessageObject();
		mo.setMessageType("scoreboardClearCategories");
		MessageRouter.dispatchMessage(mo);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The header and state views are released here; they are rebuilt by the next onCreateView.
		headerHolder = null;
		headerView = null;
		list = null;
		loadingView = null;
		emptyContentView = null;
		errorView = null;
	}

	/**
	 * The error view also works as a retry button: a click calls grabOffers, which sends a new
	 * request while hasInitData is still false.
	 */
	private void setErrorViewVisible() {
		ViewUtils.setVisibility(loadingView, View.GONE);
		ViewUtils.setVisibility(errorView, View.VISIBLE);
		ViewUtils.setVisibility(emptyContentView, View.GONE);
		headerHolder.setContentVisibility(false);
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				grabOffers();
			}
		});
	}

	private void setLoadedViewVisible() {
		ViewUtils.setVisibility(loadingView, View.GONE);
		ViewUtils.setVisibility(errorView, View.GONE);
		ViewUtils.setVisibility(emptyContentView, View.GONE);
		headerHolder.setContentVisibility(true);
	}

	private void setLoadingViewVisible() {
		ViewUtils.setVisibility(loadingView, View.VISIBLE);
		ViewUtils.setVisibility(emptyContentView, View.GONE);
		ViewUtils.setVisibility(errorView, View.GONE);
		headerHolder.setContentVisibility(false);
	}

	/**
	 * Shows the loading view and requests the details the first time; later resumes rebuild the
	 * list from the details already loaded.
	 */
	private void grabOffers() {
		if (!hasInitData) {
			setLoadingViewVisible();
			DataServiceHelper helper = DataServiceHelper.getInstance(getActivity());
			helper.getCollectionDetails(collectionId, true);
		}
		else {
			populateListDetails();
		}
	}

	private void populateListDetails() {

		// If no image URL comes back, the header image is left unchanged.
		String imgUrl = ImageRequestUtil.returnCWImageUrl(offerListDetails.offerList.imageRequest, 963, 460);
		if (!CommonUIUtils.isNullOrEmpty(imgUrl)) {
			Picasso.with(getActivity()).load(imgUrl).into(headerHolder.titleView);
		}

		// used to update the scoreboard
		MessageObject mo = new MessageObject();
		// Lets scoreboard listeners know which collection is on screen; this is sent every time
		// the list is rebuilt, even when the offers turn out to be empty.
		mo.setMessageType("scoreboardCollectionUpdate");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("collectionId", collectionId);
		mo.setStringPayload(map);
		MessageRouter.dispatchMessage(mo);

		// The adapter gets its own copy, so it does not share the list held by offerListDetails.
		ArrayList<Offer> finalOffers = new ArrayList<Offer>(offerListDetails.offers);
		
		// With no offers the error view is shown instead, and hasInitData stays false so that a
		// retry fetches again.
		if (finalOffers.size() > 0) {
			adapter = new OfferCardAdapter(getActivity(), finalOffers, SortableOfferCardFragment.FRAGMENT_TYPE_COLLECTION, null);
			adapter.setData(finalOffers);
			adapter.notifyDataSetChanged();
			list.setAdapter(adapter);
			// Shown before the share button and sponsor section below hide what the collection lacks.
			setLoadedViewVisible();

			// The share button appears only when a share URL exists; the click handler sends a
			// "share" message carrying text, URL and image, then tracks the share.
			if (offerListDetails.facebookURL != null) {
				headerHolder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String shareText = getString(R.string.share_collection);
						String imageUrl = ImageRequestUtil.returnCWImageUrl(offerListDetails.offerList.imageRequest);

						MessageObject mo = new MessageObject();
						mo.setMessageType("share");
						HashMap<String, Object> payload = new HashMap<String, Object>();
						payload.put("payloadShareText", shareText);
						payload.put("payloadShareUrl", offerListDetails.facebookURL);
						payload.put("payloadShareImage", imageUrl);
						mo.setPayload(payload);
						MessageRouter.dispatchMessage(mo);

						siteCat.trackShareCollection("list detail", "share featured list", String.valueOf(offerListAnalyticsId));
					}
				});

				headerHolder.shareButton.setVisibility(View.VISIBLE);
			}
			else {
				headerHolder.shareButton.setVisibility(View.GONE);
			}

			headerHolder.titleView.setContentDescription(offerListDetails.offerList.name);

			// The sponsor section and page view come last, and hasInitData is set only after the
			// whole screen has been filled.
			populateSponsorSection();
			trackPageView();
			hasInitData = true;
		}
		else {
			setErrorViewVisible();
		}
	}

	private void populateSponsorSection() {
		// The sponsor group is shown only for a brand with a non-blank name. The logo is loaded
		// only when iconRequest is non-null and yields a non-empty URL.
		if (offerListDetails.sponsoringBrand != null && !StringUtils.isBlank(offerListDetails.sponsoringBrand.name)) {
			headerHolder.sponsorGroup.setVisibility(View.VISIBLE);
			headerHolder.sponsorNameView.setText(offerListDetails.sponsoringBrand.name);
			if (offerListDetails.sponsoringBrand.iconRequest != null) {
				String imgUrl = ImageRequestUtil.returnFBImageUrl(offerListDetails.sponsoringBrand.iconRequest, "160");
				if (!CommonUIUtils.isNullOrEmpty(imgUrl)) {
					Picasso.with(getActivity()).load(imgUrl).fit().centerCrop().into(headerHolder.sponsorLogoView);
				}
			}
		}
		else {
			headerHolder.sponsorGroup.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This stores whatever is held at that point, which is null if no details have been loaded
		// yet.
		outState.putParcelable(ARG_KEY_COLLECTION_OFFER_LIST, offerListDetails);
	}

	/**
	 * Caches the header's child views once per onCreateView, so later updates need no repeated
	 * findViewById calls.
	 */
	private class CollectionHeaderHolder {
		public final ImageButton shareButton;
		public final ImageView titleView;
		public final ViewGroup sponsorGroup;
		public final ImageView sponsorLogoView;
		public final TextView sponsorMessageView;
		public final TextView sponsorNameView;

		public CollectionHeaderHolder(View headerView) {
			shareButton = (ImageButton) headerView.findViewById(R.id.btn_share);
			titleView = (ImageView) headerView.findViewById(R.id.featured_list_title);
			sponsorGroup = (ViewGroup) headerView.findViewById(R.id.sponsor_group);
			sponsorLogoView = (ImageView) headerView.findViewById(R.id.featured_list_sponsor_logo);
			sponsorMessageView = (TextView) headerView.findViewById(R.id.sponsor_message);
			sponsorNameView = (TextView) headerView.findViewById(R.id.sponsor_name);
		}

		/**
		 * Hides or shows all header parts together; the loading, error and loaded helpers call it
		 * so the header matches the list state.
		 */
		public void setContentVisibility(boolean visible) {
			int visibility = visible ? View.VISIBLE : View.GONE;
			ViewUtils.setVisibility(shareButton, visibility);
			ViewUtils.setVisibility(titleView, visibility);
			ViewUtils.setVisibility(sponsorLogoView, visibility);
			ViewUtils.setVisibility(sponsorMessageView, visibility);
			ViewUtils.setVisibility(sponsorNameView, visibility);
			ViewUtils.setVisibility(sponsorGroup, visibility);
		}
	}

	// this reciever listens for data for a SINGLE collection
	public class DataServiceReceiver extends DataServiceBroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String hash = intent.getStringExtra(COLLECTION_HASH);
			int id = intent.getIntExtra(COLLECTION_ID, 0);

			// When the broadcast's hash matches the current id, later lookups use the numeric id.
			// For example, with the hash equal to collectionId and a COLLECTION_ID extra of 42,
			// collectionId becomes "42".
			if (id != 0 && collectionId.equals(hash)) {
				// switch from the hash to the numeric collection id
				collectionId = String.valueOf(id);
			}

			if (action.equals(GET_COLLECTION_COMPLETE)) {
				// make sure its the collection this screen was sent for
				if (getModel().hasLoadedCollection(collectionId)) {
					// get the data
					offerListDetails = getModel().getCollectionById(collectionId);

					populateListDetails();
				}
			}
			else if (action.equals(DataServiceBroadcastReceiver.GET_COLLECTION_FAILED)) {
				setErrorViewVisible();
			}
			// The base receiver's handling runs after this fragment has updated its views.
			super.onReceive(context, intent);
		}

	}

	private void trackPageView() {
		// Each of the three parts is checked for null, so the model and analytics are not updated
		// until the details are complete.
		if (offerListDetails != null && offerListDetails.offerList != null && offerListDetails.offers != null) {
			// Hands this collection's offers to the shared Model before the page view is tracked.
			getModel().setOfferList(offerListDetails.offers);
			String collectionName = offerListDetails.offerList.name;
			offerListAnalyticsId = offerListDetails.offerList.analyticsId;
			siteCat.trackPageView("list detail", "featured lists", String.valueOf(offerListAnalyticsId), collectionName);
		}
	}

	@Override
	public void onBackToTopClicked() {
		// Position 0 is the header row, so this returns the list to its top.
		list.setSelection(0);
	}

	/**
	 * Fetches the Model singleton on first use and then reuses the cached reference.
	 */
	private Model getModel() {
		if (model == null) {
			model = Model.getInstance();
		}

		return model;
	}

	/**
	 * The collection id passes through the arguments Bundle, so onCreate can read it again after
	 * the system re-creates the fragment.
	 */
	public static CollectionDetailFragment newInstance(String collectionId) {
		CollectionDetailFragment frag = new CollectionDetailFragment();

		Bundle args = new Bundle();
		args.putString(ARG_KEY_COLLECTION_ID, collectionId);
		frag.setArguments(args);

		return frag;
	}
}
