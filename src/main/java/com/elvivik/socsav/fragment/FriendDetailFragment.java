/*
 * Shows one friend's profile: a header with picture, name, "Saving since" date and counts, a list
 * of offer cards, and a footer with milestone badges and a mutual-friend facepile. newInstance
 * puts the friend id in the arguments. onResume registers DataServiceReceiver, shows the loading
 * state and calls grabDetails, which takes cached details from Model or asks DataServiceHelper to
 * fetch them, with the result arriving later as a broadcast. populateFriendDetails fills every
 * section, then hands the offers to the model and records a page view. Taps on badges and mutual
 * friends are sent as navigation messages through MessageRouter instead of changing screens here.
 */
package com.elvivik.socsav.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.Friend;
import com.elvivik.socsav.model.FriendDetails;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Milestone;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.ImageRequestUtil;
import com.elvivik.socsav.view.CircleTransformation;
import com.elvivik.socsav.widget.ExpandableAdapterView;
import com.elvivik.socsav.widget.FacepileAdapter;
import com.elvivik.socsav.widget.FriendBadgeAdapter;
import com.elvivik.socsav.widget.OfferCardAdapter;
import com.lanvenix.uberutils.StringUtils;
import com.lanvenix.uberutils.json.JSONValidator;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.view.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendDetailFragment extends BaseFragment implements IScrollableNewMainFragment
{
	private SiteCatalyst		siteCat;
	private Model				model;
	/**
	 * Starts as the argument value; a completion broadcast whose hash extra equals it replaces it
	 * with the returned id, so later model lookups use that id.
	 */
	private String				friendId;
	private ListView			list;
	private OfferCardAdapter	offerAdapter;
	private FriendBadgeAdapter friendBadgeAdapter;
	/**
	 * Null until read from the saved-state bundle, found in the model, or delivered by the
	 * receiver; most populate steps check it before touching views.
	 */
	private FriendDetails		friendDetails;
	private DataServiceReceiver	dataReceiver		= null;
	/**
	 * Keeps onResume and onPause from registering or unregistering the same receiver twice.
	 */
	private boolean				receiverRegistered	= false;
	/**
	 * Key for the parcelable that onCreate reads back from the saved-state bundle.
	 */
	private static final String KEY_FRIEND_DETAILS	= "friendDetails";

	private View				headerView;
	private View				footerView;
	private HeaderHolder		headerHolder;
	private FooterHolder		footerHolder;

	private View				loadingView;
	private View				emptyContentView;
	private View				errorView;

	private CustomFontUtil		customFontUtil;

	/**
	 * Argument key written by newInstance and read in both onCreate and onResume.
	 */
	private static final String	KEY_FRIEND_DETAILS_ID	= "friendDetailsId";

	@Override
    public int getLevel() {
	    return 2;
    }

	@Override
    public boolean hasScoreboard()
	{
		return false;
	}

	/**
	 * Caches footer views looked up once per view creation; facepileAdapter is not set here but in
	 * onCreateView, after the holder exists.
	 */
	private class FooterHolder
	{
		TextView			milestonesLabel;
		ExpandableAdapterView friendBadges;
		TextView			mutualFriendsHeader;
		ExpandableAdapterView facepile;
		TextView			facepileExpandControl;
		FacepileAdapter		facepileAdapter;

		public FooterHolder(View footerView)
		{
			milestonesLabel = (TextView) footerView.findViewById(R.id.friend_milestones_label);

			friendBadges = (ExpandableAdapterView) footerView.findViewById(R.id.friend_badges);

			mutualFriendsHeader = (TextView) footerView.findViewById(R.id.mutual_friends_header);
			facepile = (ExpandableAdapterView) footerView.findViewById(R.id.mutual_friends);
			facepileExpandControl = (TextView) footerView.findViewById(R.id.mutual_expand_toggle);
		}
	}

	private class HeaderHolder
	{
		ImageView	profilePic;
		TextView	name;

		// view for the "Saving since" date
		TextView	savingsDate;
		TextView	offersRedeemed;
		TextView	offersRedeemedLabel;
		TextView	friends;
		TextView	totalSavings;
		TextView	friendsLabel;
		TextView	totalSavingsLabel;
		TextView offersLabel;

		public HeaderHolder(View headerView)
		{
			profilePic = (ImageView) headerView.findViewById(R.id.profile_pic);
			name = (TextView) headerView.findViewById(R.id.user_name);
			savingsDate = (TextView) headerView.findViewById(R.id.saving_date);
			offersRedeemed = (TextView) headerView.findViewById(R.id.offers_redeemed);
			offersRedeemedLabel = (TextView) headerView.findViewById(R.id.offers_redeemed_text);
			friends = (TextView) headerView.findViewById(R.id.friends);
			totalSavings = (TextView) headerView.findViewById(R.id.total_savings);
			friendsLabel = (TextView) headerView.findViewById(R.id.friends_text);
			totalSavingsLabel = (TextView) headerView.findViewById(R.id.total_savings_text);
			offersLabel = (TextView) headerView.findViewById(R.id.offers_header);

			// onCreateView sets a background color on the same view right after constructing this
			// holder, and that later call is the one that stays.
			headerView.setBackgroundResource(R.color.text_color_primary_inverse);
		}

		/**
		 * Uses GONE so hidden fields take no space. Because populateFriendDetails calls this
		 * through setLoadedViewVisible before populateProfileHeader, any field that
		 * populateProfileHeader hides for missing data stays hidden.
		 */
		public void setContentVisibility(boolean visible)
        {
			int visibility = visible ? View.VISIBLE : View.GONE;
	        
	        ViewUtils.setVisibility(name, visibility);
	        ViewUtils.setVisibility(savingsDate, visibility);
	        ViewUtils.setVisibility(offersRedeemed, visibility);
	        ViewUtils.setVisibility(offersRedeemedLabel, visibility);
	        ViewUtils.setVisibility(friends, visibility);
	        ViewUtils.setVisibility(friendsLabel, visibility);
	        ViewUtils.setVisibility(totalSavings, visibility);
	        ViewUtils.setVisibility(totalSavingsLabel, visibility);
	        ViewUtils.setVisibility(profilePic, visibility);
	        ViewUtils.setVisibility(offersLabel, visibility);
        }

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// One receiver instance per fragment, reused by every setListeners and removeListeners
		// call.
		dataReceiver = new DataServiceReceiver();

		if (getArguments() != null)
			friendId = getArguments().getString(KEY_FRIEND_DETAILS_ID);

		if (siteCat == null)
		{
			siteCat = SiteCatalyst.getInstance();
		}
		if (model == null)
		{
			model = Model.getInstance();
		}

		// Restored details let onViewCreated draw the page at once, before any lookup in onResume.
		if (null != savedInstanceState) {
			friendDetails = (FriendDetails) savedInstanceState.getParcelable(KEY_FRIEND_DETAILS);
		}

		customFontUtil = new CustomFontUtil(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.friend_detail_fragment, container, false);

		list = (ListView) view.findViewById(R.id.friend_detail_listview);

		// Add a header
		headerView = inflater.inflate(R.layout.friend_detail_header, list, false);
		headerHolder = new HeaderHolder(headerView);
		headerView.setBackgroundColor(getResources().getColor(R.color.eden_white));
		// Passing false makes the header non-selectable, so taps on it do not count as list item
		// clicks.
		list.addHeaderView(headerView, null, false);

		View emptyView = view.findViewById(R.id.empty);
		// The ListView shows this container while it has no adapter or the adapter is empty; its
		// three children are switched by the set*ViewVisible methods.
		list.setEmptyView(emptyView);
		loadingView = emptyView.findViewById(R.id.featured_landing_loading);
		emptyContentView = emptyView.findViewById(R.id.featured_landing_empty);
		errorView = emptyView.findViewById(R.id.featured_landing_unavailable);

		// Add the footer
		footerView = inflater.inflate(R.layout.friend_detail_footer, list, false);
		footerHolder = new FooterHolder(footerView);
		// Header and footer are added before any adapter is set, which older platform versions
		// require for ListView.
		list.addFooterView(footerView);

		// Created empty here; populateMutualFriends later fills it with data.
		footerHolder.facepileAdapter = new FacepileAdapter(getActivity());
		footerHolder.facepile.setAdapter(footerHolder.facepileAdapter);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Draws restored details right away instead of waiting for the network path.
		if (friendDetails != null)
		{
			setLoadedViewVisible();
			populateFriendDetails();
		}

		// Hides the milestone and mutual-friend sections when their lists are null or empty.
		updateFriendDetailsContentVisibility();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		setListeners();
		// The loading state is shown even when details are already known; grabDetails replaces it
		// right away on a cache hit.
		setLoadingViewVisible();

		// Reads the id from the arguments again, so an id swapped in by the receiver does not
		// carry over to a later resume.
		friendId = getArguments().getString(KEY_FRIEND_DETAILS_ID);

		grabDetails();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Unregister our receiver since we are no longer active
		removeListeners();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The holders point into the view hierarchy being torn down; onCreateView builds new ones.
		headerHolder = null;
		footerHolder = null;
	}

	private void setListeners()
	{
		if (!receiverRegistered)
		{
			IntentFilter filter = new IntentFilter();
			// Only these two actions reach DataServiceReceiver, which handles each of them.
			filter.addAction(DataServiceBroadcastReceiver.GET_FRIEND_DETAILS_COMPLETE);
			filter.addAction(DataServiceBroadcastReceiver.GET_FRIEND_DETAILS_FAILED);


			getActivity().registerReceiver(dataReceiver, filter);
			receiverRegistered = true;
		}
	}

	private void removeListeners()
	{
		try
		{
			if (receiverRegistered)
			{
				getActivity().unregisterReceiver(dataReceiver);
				receiverRegistered = false;
			}
		}
		catch (Exception e)
		{
			// unregisterReceiver can throw an exception if no longer
			// registered, just catch and continue on for now
		}
	}

	/**
	 * Tapping the error view retries through grabDetails, so a retry again checks the model before
	 * requesting.
	 */
	private void setErrorViewVisible()
	{
		ViewUtils.setVisibility(loadingView, View.GONE);
		ViewUtils.setVisibility(errorView, View.VISIBLE);
		ViewUtils.setVisibility(emptyContentView, View.GONE);
		headerHolder.setContentVisibility(false);
		
		errorView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				grabDetails();
			}
		});
	}

	private void setLoadedViewVisible()
	{
		ViewUtils.setVisibility(loadingView, View.GONE);
		ViewUtils.setVisibility(errorView, View.GONE);
		ViewUtils.setVisibility(emptyContentView, View.GONE);
		headerHolder.setContentVisibility(true);
	}

	private void setLoadingViewVisible()
	{
		ViewUtils.setVisibility(loadingView, View.VISIBLE);
		ViewUtils.setVisibility(emptyContentView, View.GONE);
		ViewUtils.setVisibility(errorView, View.GONE);
		headerHolder.setContentVisibility(false);
	}

	/**
	 * On a cache hit the page is filled at once; on a miss a request starts and the result arrives
	 * in DataServiceReceiver. A null friendId does nothing, leaving the current state on screen.
	 */
	private void grabDetails()
	{
		// Check to see if we already have the contents
		if (friendId != null)
		{
			friendDetails = model.getFriendDetailsById(friendId);
			if (friendDetails == null)
			{
				// It wasn't already present, we should attempt to retrieve it
				DataServiceHelper mHelper = DataServiceHelper.getInstance(getActivity());
				mHelper.getFriendDetails(friendId);
			}
			else
			{
				populateFriendDetails();
			}
		}
	}
	
	// Once this list is populated, we should notify the model for friend detail page
	private void populateFriendDetails()
	{
		if (friendDetails != null)
		{
			// Copies the offers so a placeholder added below never enters friendDetails.offers,
			// which is what the model receives later.
			ArrayList<Offer> finalOffers = new ArrayList<Offer>(friendDetails.offers);
			
			// With no offers, one placeholder Offer built from an empty JSONObject gives the list
			// a single row, which an adapter of type "empty" shows with the message set below.
			if (finalOffers.isEmpty())
			{
				try {
					JSONObject json = new JSONObject();
					JSONValidator jsonValidator = new JSONValidator("SocialSavings");
					finalOffers.add(new Offer(json, jsonValidator));
					offerAdapter = new OfferCardAdapter(getActivity(), finalOffers, "empty", null);
					// Takes the text before the first space, so "Ana Lopez" yields "Ana"; a
					// one-word name is used whole.
					String friendFirstName = friendDetails.name.split(" ")[0];
					String emptyText = getString(R.string.friend_no_offers, friendFirstName);
					offerAdapter.setEmptyText(emptyText);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				offerAdapter = new OfferCardAdapter(getActivity(), finalOffers, SortableOfferCardFragment.FRAGMENT_TYPE_FRIEND_DETAIL, null);
			}
			
			offerAdapter.setData(finalOffers);
			offerAdapter.notifyDataSetChanged();
			// Setting an adapter with rows makes the ListView hide its empty view.
			list.setAdapter(offerAdapter);

			setLoadedViewVisible();

			populateProfileHeader();

			populateMutualFriends();

			populateMilestones();

			updateFriendDetailsContentVisibility();

			// Set page name then notify model.
			for (Offer o : friendDetails.offers)
			{
				o.offerListType = friendDetails.id;
				o.pageName = "friends offer list";
			}
			model.setOfferList(friendDetails.offers);
			siteCat.trackPageView("friends offer list", "friends offers - browse");
		}
	}

	private void populateProfileHeader()
	{
		if (friendDetails != null)
		{
			// Set the profile picture image
			String fbUrl = ImageRequestUtil.returnFBImageUrl(friendDetails.imageRequest, "large");
			// Loads the URL from ImageRequestUtil for size "large", scaled to fill the ImageView,
			// cropped from the center and made round.
			Picasso.with(getActivity()).load(fbUrl)
					.fit().centerCrop().transform(new CircleTransformation())
					.into(headerHolder.profilePic);
		
			// Populate "Saving Since"
			if ((headerHolder.savingsDate != null) && (friendDetails != null))
			{
				customFontUtil.setBookTypeFace(headerHolder.savingsDate);

				// The visible text uses the short pattern, while the content description uses the
				// spelled-out month for screen readers; "M" and "d" are not zero-padded, so
				// single-digit months and days print as one digit.
				SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy", Locale.getDefault());
				SimpleDateFormat accessibleFormat = new SimpleDateFormat("MMMM d yyyy", Locale.getDefault());
				// startedUsing goes to Date(long), which reads it as milliseconds since the epoch.
				Date savingsStartDate = new Date(friendDetails.startedUsing);
				headerHolder.savingsDate.setText("Saving since " + sdf.format(savingsStartDate));
				headerHolder.savingsDate.setContentDescription("Saving since " + accessibleFormat.format(savingsStartDate));
			}
			else
			{
				headerHolder.savingsDate.setVisibility(View.GONE);
			}

			// Populate "Offers Redeemed"
			if ((headerHolder.offersRedeemed != null) && (friendDetails != null) && (StringUtils.isNotBlank(friendDetails.redeemCount)))
			{
				customFontUtil.setBoldTypeFace(headerHolder.offersRedeemed);
				headerHolder.offersRedeemed.setText(String.valueOf(friendDetails.redeemCount));

				customFontUtil.setLightTypeFace(headerHolder.offersRedeemedLabel);

			}
			else 
			{
				headerHolder.offersRedeemed.setVisibility(View.GONE);
				headerHolder.offersRedeemedLabel.setVisibility(View.GONE);
			}
			
			if ((headerHolder.friends != null) && (friendDetails != null) && (StringUtils.isNotBlank(friendDetails.totalFriends)))
			{
				customFontUtil.setBoldTypeFace(headerHolder.friends);
				headerHolder.friends.setText(String.valueOf(friendDetails.totalFriends));

				customFontUtil.setLightTypeFace(headerHolder.friendsLabel);

			}
			else 
			{
				headerHolder.friends.setVisibility(View.GONE);
				headerHolder.friendsLabel.setVisibility(View.GONE);
			}

			// Unlike the counts above, blank savings keep the field visible with a "$ - "
			// placeholder and a spoken "Savings hidden" description.
			if ((headerHolder.totalSavings != null) && StringUtils.isNotBlank(friendDetails.totalSaved))
			{
				customFontUtil.setBoldTypeFace(headerHolder.totalSavings);
				headerHolder.totalSavings.setText(friendDetails.totalSaved);

				customFontUtil.setLightTypeFace(headerHolder.totalSavingsLabel);
			}
			else
			{
				headerHolder.totalSavings.setText("$ - ");
				headerHolder.totalSavings.setContentDescription("Savings hidden");
			}
			
			customFontUtil.setMediumTypeFace(headerHolder.name);
			headerHolder.name.setText(friendDetails.name);
			customFontUtil.setMediumTypeFace(headerHolder.offersLabel);
		}
	}

	private void populateMilestones() {

		if (friendDetails != null)
		{
			// A new adapter is built on each call; when milestones is null no adapter is attached,
			// and updateFriendDetailsContentVisibility hides the section.
			friendBadgeAdapter = new FriendBadgeAdapter(getActivity());
	
			List<Milestone> milestones = friendDetails.milestones;
		
			ExpandableAdapterView friendBadges = footerHolder.friendBadges;
			friendBadges.setHorizontalSpacing(3);
			if (milestones != null)
			{
				friendBadgeAdapter.setData(milestones);
				friendBadges.setAdapter(friendBadgeAdapter);
			}

			// The click sends the tapped Milestone under "payloadDataKey" as a
			// "navigateBadgeDetail" message; whichever component handles that message does the
			// navigation.
			friendBadges.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Milestone badge = friendBadgeAdapter.getItem(position);
	
					MessageObject mo = new MessageObject();
					mo.setMessageType("navigateBadgeDetail");
					HashMap<String, Object> payload = new HashMap<String, Object>();
					payload.put("payloadDataKey", badge);
					mo.setPayload(payload);
					MessageRouter.dispatchMessage(mo);
				}
	
			});
			customFontUtil.setMediumTypeFace(footerHolder.milestonesLabel);
		}
	}

	private void populateMutualFriends()
	{
		List<Friend> mutualFriends = friendDetails.mutualFriends;
		// A null list is treated as empty, so the header shows the zero-count plural and the
		// facepile has no items.
		if (mutualFriends == null) {
			mutualFriends = new ArrayList<Friend>(0);
		}

		int friendCount = mutualFriends.size();

		String friendCountString = Integer.toString(friendCount);
		// getQuantityString picks the plural form by friendCount and also formats that count into
		// the text.
		String injectedString = getResources().getQuantityString(R.plurals.mutual_friend_header, friendCount, friendCount);
		SpannableStringBuilder builder = new SpannableStringBuilder(injectedString);
		// Finds the digits of the count so only they get the label style; with 3 friends the span
		// covers the one character "3". If the text does not contain the digits, indexOf returns
		// -1 and no span is applied.
		int formatStartIndex = injectedString.indexOf(friendCountString);
		if (formatStartIndex >= 0) {
			TextAppearanceSpan appearance = new TextAppearanceSpan(getActivity(), R.style.eden_friend_detail_label);
			builder.setSpan(appearance, formatStartIndex,
					formatStartIndex + friendCountString.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		footerHolder.mutualFriendsHeader.setText(builder);
		customFontUtil.setMediumTypeFace(footerHolder.mutualFriendsHeader);
		
		footerHolder.facepileAdapter.setData(mutualFriends);
		footerHolder.facepileAdapter.notifyDataSetChanged();
		footerHolder.facepile.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Pull the friend out, and dispatch a new load event
				Friend friend = friendDetails.mutualFriends.get(position);
				loadNewFriend(friend.friendRequest);
			}

		});
		footerHolder.facepile
				.setDefaultStateChangeTransition();

		// Set the expand/collapse handler
		footerHolder.facepileExpandControl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Collapsing shows the "expand" text with the count of hidden friends again;
				// expanding switches it to "collapse".
				if (footerHolder.facepile.isExpandRequested()) {
					footerHolder.facepile.collapse();
					String expandText = getString(R.string.expand, footerHolder.facepile.getRemainder());
					footerHolder.facepileExpandControl.setText(expandText);
				} else {
					footerHolder.facepile.expand();
					footerHolder.facepileExpandControl.setText(R.string.collapse);
				}
			}
		});

		// Runs once, after layout and before the first draw, when the facepile knows whether some
		// friends do not fit. With hidden friends the toggle shows their count; with none it is
		// hidden. Returning false cancels that one draw so the next frame shows the new text.
		footerHolder.facepile.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				if (footerHolder.facepile.hasRemainder()) {
					String expandText = getString(R.string.expand, footerHolder.facepile.getRemainder());
					footerHolder.facepileExpandControl.setText(expandText);
				} else {
					footerHolder.facepileExpandControl.setVisibility(View.GONE);
				}
				footerHolder.facepile.getViewTreeObserver().removeOnPreDrawListener(this);
				return false;
			}

		});

	}

	/**
	 * Does nothing while friendDetails is null, so the footer sections keep their current
	 * visibility.
	 */
	private void updateFriendDetailsContentVisibility() {
		if (friendDetails != null) {
			setMilestonesVisible(friendDetails.milestones != null && !friendDetails.milestones.isEmpty());
			setMutualFriendsVisible(friendDetails.mutualFriends != null && !friendDetails.mutualFriends.isEmpty());
		}
	}

	/**
	 * Sends the tapped friend's HttpRequest as a "navigateFriendDetail" message instead of
	 * reloading this fragment directly.
	 */
	private void loadNewFriend(HttpRequest friendRequest) {
		MessageObject mo = new MessageObject();
		mo.setMessageType("navigateFriendDetail");
		HashMap<String, Object> payload = new HashMap<String, Object>();
		payload.put("payloadDataKey", friendRequest);
		mo.setPayload(payload);
		MessageRouter.dispatchMessage(mo);
	}

	@Override
	public void onBackToTopClicked() {
		list.smoothScrollToPosition(0);
		
	}

	// Handles the results of friend detail requests
	public class DataServiceReceiver extends DataServiceBroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A completion broadcast is followed by a model lookup; the page is filled only if the
			// model now holds the friend, otherwise the error state is shown.
			if (action.equals(DataServiceBroadcastReceiver.GET_FRIEND_DETAILS_COMPLETE)) {
				String hash = intent.getStringExtra(DataServiceBroadcastReceiver.GET_FRIEND_DETAILS_HASH);
				String id = intent.getStringExtra(DataServiceBroadcastReceiver.GET_FRIEND_DETAILS_ID);
				
				// The request can be keyed by a hash; when the broadcast's hash matches the
				// current friendId, the returned id replaces it so the model lookup below finds
				// the entry.
				if ((id != null) && friendId.equals(hash))
					friendId = id;
				
				// Pull the friend details out of the model and display them
				if (model.hasFriendId(friendId) == true) {
					friendDetails = model.getFriendDetailsById(friendId);
					populateFriendDetails();
				} else {
					setErrorViewVisible();
				}
			} else if (action.equals(DataServiceBroadcastReceiver.GET_FRIEND_DETAILS_FAILED)) {
				setErrorViewVisible();
			}
			
			// The base class receiver runs after this fragment's handling.
			super.onReceive(context, intent);
		}
	}

	/**
	 * Stores the id only as an argument, so onCreate and onResume can read it again whenever the
	 * fragment is recreated.
	 */
	public static FriendDetailFragment newInstance(String friendId) {
		FriendDetailFragment fragment = new FriendDetailFragment();
		Bundle args = new Bundle();
		args.putString(KEY_FRIEND_DETAILS_ID, friendId);
		fragment.setArguments(args);
		return fragment;
		
	}

	private void setMutualFriendsVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		setVisibility(footerHolder.mutualFriendsHeader, visibility);
		setVisibility(footerHolder.facepile, visibility);
		setVisibility(footerHolder.facepileExpandControl, visibility);
	}

	private void setMilestonesVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		setVisibility(footerHolder.milestonesLabel, visibility);
		setVisibility(footerHolder.friendBadges, visibility);
	}

	/**
	 * Null-safe, so the visibility helpers work even when a footer view was not found in the
	 * layout.
	 */
	public static void setVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}
}
