/*
 * Shows the details of one offer. It reads an offer ID from its arguments and takes the offer from
 * the shared Model when a fresh copy is cached. Otherwise it asks DataServiceHelper to load the
 * offer and waits for the result broadcast in DataServiceReceiver. Each populate method fills one
 * section through a view holder built in onCreateView, so the holders must exist before any
 * populate call; onDestroyView nulls them. The add, remove and lock buttons carry their current
 * action as a string tag, set by the draw methods that updateState picks from OfferStateUtil
 * codes. Add and remove requests return an ID that is registered with MessageRouter, and the
 * matching completion message marks model data stale and redraws the buttons.
 */
package com.elvivik.socsav.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.accessibility.AccessibilityHelper;
import com.elvivik.socsav.analytics.FacebookEvents;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.dialog.ConfirmManageOffersDialogFragment;
import com.elvivik.socsav.dialog.OfferLimitReachedDialogFragment;
import com.elvivik.socsav.model.Brand;
import com.elvivik.socsav.model.Friend;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.MyOffersResult;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.OfferCategory;
import com.elvivik.socsav.model.OfferList;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.ImageRequestUtil;
import com.elvivik.socsav.util.OfferStateUtil;
import com.elvivik.socsav.widget.CustomProgress;
import com.elvivik.socsav.widget.FacepileAdapter;
import com.elvivik.socsav.widget.FlowLayout;
import com.elvivik.socsav.widget.HorizontalListView;
import com.elvivik.socsav.widget.ToastUtils;
import com.lanvenix.uberutils.StringUtils;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;
import com.lanvenix.util.view.ViewUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements IMessageSubscriber so that add and remove completions routed through MessageRouter
 * reach handleMessageRouterMessages, and IScrollableNewMainFragment for the back-to-top action.
 */
public class OfferDetailsFragment
    extends BaseFragment
    implements IMessageSubscriber, IScrollableNewMainFragment
{
    /**
     * These are argument bundle keys, written by the getInstance factories and read in onCreate
     * and onResume. The one-argument factory never writes KEY_TRACK_SCAN, so trackScan then reads
     * as false.
     */
    private static final String KEY_TRACK_SCAN = "trackScan";
    private static final String KEY_OFFER_DETAILS_ID = "offerDetailsId";
    
    /**
     * True while the main button is in private-add mode. setAddPrivatelyButtons sets it,
     * setAddButtons clears it, and the lock button's click listener flips it.
     */
    private boolean isAddPrivately = false;

    /**
     * The key used for Model lookups. It starts as the argument value and may be replaced by
     * DataServiceReceiver with the numeric ID carried in a details broadcast.
     */
    private String offerId;
    private boolean trackScan;
    /**
     * Keeps registerReceiver and unregisterReceiver paired across onResume and onPause. Android
     * throws IllegalArgumentException when unregistering a receiver that is not registered.
     */
    private boolean receiverRegistered = false;
    /**
     * These listeners are built once in onCreate by createListeners and attached to views on each
     * populate. They read the current offer and buttonHolder at click time, not when they are
     * created.
     */
    private View.OnClickListener onAddRemoveListener;
    private View.OnClickListener onPrivateClickListener;
    private AdapterView.OnItemClickListener onFriendClickListener;
    private View.OnClickListener onCategoryClickListener;
    private View.OnClickListener onShareClickListener;
    private CustomFontUtil customFontUtil;
    private DataServiceReceiver dataReceiver = null;
    /**
     * The offer on screen. It is replaced when details load, through setOffer, or by the changed
     * copy of the offer after an add or remove completes.
     */
    private Offer offer;
    private View view;
    private View contentContainer;
    private View loadingView;
    private View errorView;
    /**
     * Per-section holders that cache findViewById results. They are valid only between
     * onCreateView and onDestroyView.
     */
    private InfoViewHolder infoHolder;
    private FriendsViewHolder friendsHolder;
    private RedemptionsViewHolder redemptionsHolder;
    private SponsorViewHolder sponsorHolder;
    private DetailsViewHolder detailsHolder;
    private TermsAndConditionsViewHolder termsAndConditionsHolder;
    private ButtonsViewHolder buttonHolder;
    /**
     * Content descriptions resolved once in onCreate and applied to the add/remove and lock
     * buttons as their state changes.
     */
    private String removeOfferAccessibility;
    private String addOfferAccessibility;
    private String addPrivatelyOfferAccessibility;
    private String enablePrivateAccessibilty;
    private String disablePrivateAccessibility;
    private String privateOfferAccessibility;
    private DataServiceHelper dataHelper;
    private FacebookEvents fbEvents;
    /**
     * Every router subscription made for an add or remove request, kept so that removeListeners
     * can detach them on pause.
     */
    private List<SubscriberObject> subscribers;
    private SiteCatalyst siteCat;
    private ScrollView scrollView;

    
    @Override
    public int getLevel()
    {
        return 2; 
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments must have been set through getInstance. Without them getArguments() returns
        // null and this line throws.
        this.offerId = getArguments().getString(KEY_OFFER_DETAILS_ID);
        this.trackScan = getArguments().getBoolean(KEY_TRACK_SCAN, false);
        // The receiver is only created here; setListeners registers it from onResume.
        this.dataReceiver = new DataServiceReceiver();
        this.dataHelper = DataServiceHelper.getInstance(getActivity());
        this.customFontUtil = new CustomFontUtil(this.getActivity());
        if (this.siteCat == null)
        {
            this.siteCat = SiteCatalyst.getInstance();
        }
        this.removeOfferAccessibility = getString(R.string.accessibility_remove_button);
        this.addOfferAccessibility = getString(R.string.accessibility_add_button);
        addPrivatelyOfferAccessibility = getString(R.string.accessibility_add_privately_button);
        enablePrivateAccessibilty = getString(R.string.accessibility_private_enable_button);
        disablePrivateAccessibility = getString(R.string.accessibility_private_disable_button);
        privateOfferAccessibility = getString(R.string.accessibility_private_offer);

        // The listeners are built before any view exists and touch views only when clicked, so
        // creating them this early is harmless.
        createListeners();
        this.subscribers = new ArrayList<SubscriberObject>();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated without attaching it to the container, because the fragment
        // framework adds the returned view itself.
        this.view = inflater.inflate(R.layout.offer_details, container, false);

        this.contentContainer = view.findViewById(R.id.content);
        this.loadingView = view.findViewById(R.id.offer_details_loading);
        this.errorView = view.findViewById(R.id.offer_details_unavailable);
        this.scrollView = (ScrollView)view.findViewById(R.id.offer_details_scroller);

        // Loading and error views start hidden. onResume then shows the loading view until the
        // offer is known.
        ViewUtils.setVisibility(this.loadingView, View.GONE);
        ViewUtils.setVisibility(this.errorView, View.GONE);

        this.infoHolder = new InfoViewHolder(this.view.findViewById(R.id.section_info));
        
        this.friendsHolder = new FriendsViewHolder(this.view.findViewById(R.id.section_friends));
        // A fresh adapter is made for each view; populateFriendsSection gives it data.
        this.friendsHolder.facepileAdapter = new FacepileAdapter(getActivity());

        this.redemptionsHolder = new RedemptionsViewHolder(this.view.findViewById(R.id.section_redemptions));
        this.sponsorHolder = new SponsorViewHolder(this.view.findViewById(R.id.section_sponsor));
        this.detailsHolder = new DetailsViewHolder(this.view.findViewById(R.id.section_details));
        this.buttonHolder = new ButtonsViewHolder(this.view.findViewById(R.id.bottom_anchor_layout));
        this.termsAndConditionsHolder = new TermsAndConditionsViewHolder(this.view.findViewById(R.id.section_terms_and_conditions));
        
        return this.view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Cancel any running image requests
        Picasso.with(getActivity()).cancelRequest(infoHolder.image);
        
        // Free holders
        this.infoHolder.image = null;
        // Nulling the holders lets the Picasso callbacks in populateInfoSection notice that the
        // view is gone and skip their updates.
        this.infoHolder = null;
        this.friendsHolder = null;
        this.redemptionsHolder = null;
        this.sponsorHolder = null;
        this.detailsHolder = null;
        this.termsAndConditionsHolder = null;
        this.buttonHolder = null;
    }

    /**
     * Each of the three set...Visible helpers leaves exactly one of loading, error and content
     * visible.
     */
    private void setErrorViewVisible()
    {
        ViewUtils.setVisibility(loadingView, View.GONE);
        ViewUtils.setVisibility(errorView, View.VISIBLE);
        contentContainer.setVisibility(View.GONE);
    }

    private void setLoadedViewVisible()
    {
        ViewUtils.setVisibility(loadingView, View.GONE);
        ViewUtils.setVisibility(errorView, View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
    }

    private void setLoadingViewVisible()
    {
        ViewUtils.setVisibility(loadingView, View.VISIBLE);
        ViewUtils.setVisibility(errorView, View.GONE);
        contentContainer.setVisibility(View.GONE);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Loading is shown first. Content or error replaces it once the offer is resolved, either
        // further down in this method or later in DataServiceReceiver.
        setLoadingViewVisible();

        if (customFontUtil == null)
        {
            customFontUtil = new CustomFontUtil(this.getActivity());
        }
        
        final Model model = Model.getInstance();

        // The ID is read again on every resume, which undoes any ID swap DataServiceReceiver made
        // during an earlier visit.
        offerId = getArguments().getString(KEY_OFFER_DETAILS_ID);

        if (offerId != null)
        {
            // Determine if we already have the offer details in memory
            boolean hasOffer = model.hasOfferId(offerId);

            if (hasOffer)
            {
                // Check for the case where there is an item that is not stale in memory
                Offer transOffer = model.getOfferById(offerId);
                // A cached offer that is marked stale is requested again instead of shown;
                // handleAddOfferComplete marks offers stale this way. The fresh copy arrives as a
                // GET_OFFER_DETAILS broadcast.
                if (transOffer.isStale != true)
                {
                    // We should have the loaded offer from the model at this point.
                    offer = model.getOfferById(offerId);

                    populateAllSections();
                }
                else
                {
                    // The offer return to us is stale, we need to re-request it.
                    final DataServiceHelper helper = DataServiceHelper.getInstance(getActivity().getApplicationContext());
                    helper.refreshOfferById(offerId);
                }

                // For a cached offer, whether stale or not, the scan event is tracked here. For an
                // offer loaded from the service, DataServiceReceiver tracks it.
                if (trackScan)
                {
                    FacebookEvents fbEvents = new FacebookEvents(getActivity());

                    fbEvents.trackSuccessfulBarcodeScan(offer);
                }
            }
            else
            {
                // Trigger retrieval of the offer details
                final DataServiceHelper helper = DataServiceHelper.getInstance(getActivity().getApplicationContext());
                // The result comes back as a GET_OFFER_DETAILS_COMPLETE or
                // GET_OFFER_DETAILS_FAILED broadcast, which DataServiceReceiver handles.
                helper.getOfferById(offerId);
            }
        }

        // Registers the data receiver; removeListeners in onPause undoes this.
        setListeners();

        if (this.fbEvents == null)
        {
            this.fbEvents = new FacebookEvents(getActivity());
        }
    }

    private void setListeners()
    {
        if (receiverRegistered == false)
        {
            // Add listeners for the data service
            final IntentFilter filter = new IntentFilter();
            // Only these three actions are delivered to DataServiceReceiver.
            filter.addAction(DataServiceBroadcastReceiver.GET_OFFER_DETAILS_COMPLETE);
            filter.addAction(DataServiceBroadcastReceiver.GET_OFFER_DETAILS_FAILED);
            filter.addAction(DataServiceBroadcastReceiver.GET_MY_PROFILE_COMPLETE);
            
            getActivity().registerReceiver(dataReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void removeListeners()
    {
        if (receiverRegistered)
        {
            getActivity().unregisterReceiver(dataReceiver);
            receiverRegistered = false;
        }

        // Detaches every SubscriberObject recorded by the set...Listeners methods.
        for (SubscriberObject so : subscribers)
        {
            MessageRouter.removeListener(so);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        removeListeners();
    }

    /**
     * Lets a caller supply the offer directly. The view holders must already exist, because this
     * fills every section at once.
     */
    public void setOffer(final Offer offer)
    {
        onOfferDetailsLoaded(offer);
    }

    private void onOfferDetailsLoaded(final Offer data)
    {
        offer = data;
        populateAllSections();
        AccessibilityHelper.announce(getView(), offer.title);
    }

    private void trackPageView()
    {
        if (offer != null)
        {
            // Marks the offer with this screen's page name before the page view is tracked.
            offer.pageName = "offer detail";

            // Check to see that siteCat isn't null.
            if (siteCat == null)
            {
                siteCat = SiteCatalyst.getInstance();
            }

            Model model = Model.getInstance();
            model.removeOffersViewed();
            model.addOfferViewed(offer.id);

            siteCat.trackOfferDetail("offer detail", Integer.toString(offer.id));
        }

    }

    private void populateAllSections()
    {
        // The page view is tracked on every full populate, so each reload, and each resume with a
        // fresh cached offer, counts again.
        trackPageView();

        setLoadedViewVisible();

        populateInfoSection();
        populateFriendsSection();
        populateRedemptionsSection();
        populateSponsorSection();
        populateOfferDetailsSection();
        populateTermsAndConditionsSection();
        
        AccessibilityHelper.announce(getView(), offer.title);
    }

    /**
     * Fills the header: image, value, special message, title and subtitle. It also wires the
     * bottom buttons and draws their state, so detailsHolder and buttonHolder must exist as well
     * as infoHolder.
     */
    private void populateInfoSection()
    {
        if (offer == null)
        {
            infoHolder.container.setVisibility(View.GONE);
        }
        else
        {
            // Update image and handle visibility of progress bar
            if (offer.imageRequest != null)
            {
                // The URL comes from the offer's image request. An empty URL skips loading and
                // leaves the spinner as the layout shows it.
                final String imgUrl = ImageRequestUtil.returnCWImageUrl(offer.imageRequest);
                if (CommonUIUtils.isNullOrEmpty(imgUrl) == false)
                {
                    // fit() waits until the ImageView is measured, and centerCrop fills it. Both
                    // callbacks do the same work, so a failed load still stops the spinner and
                    // shows the image view.
                    Picasso.with(getActivity()).load(imgUrl).fit().centerCrop().into(infoHolder.image, new Callback() {

                        @Override
                        public void onSuccess()
                        {
                            // The callback can arrive after onDestroyView has nulled infoHolder,
                            // so each reference is checked before use.
                            if (infoHolder != null && infoHolder.image != null && infoHolder.progressBar != null)
                            {
                                infoHolder.image.setVisibility(View.VISIBLE);
                                infoHolder.progressBar.setVisibility(View.GONE);
                                // Redraws the added overlay and opacity once the image has
                                // settled.
                                setAddedState();
                            }
                        }

                        @Override
                        public void onError()
                        {
                            if (infoHolder != null && infoHolder.image != null && infoHolder.progressBar != null)
                            {
                                infoHolder.image.setVisibility(View.VISIBLE);  
                                infoHolder.progressBar.setVisibility(View.GONE);
                                setAddedState();
                            }
                        }
                                             
                    });
                }
            }
            else
            {
                // With no image request, the image and spinner are hidden but still take up their
                // space (INVISIBLE, not GONE).
                infoHolder.progressBar.setVisibility(View.INVISIBLE);
                infoHolder.image.setVisibility(View.INVISIBLE);
            }

            infoHolder.container.setVisibility(View.VISIBLE);
            customFontUtil.setViewMediumText(infoHolder.value, offer.value);
            customFontUtil.setBookTypeFace(infoHolder.specialMessaging);
            // The order decides where the message goes. A reached limit moves specialMessaging
            // into the details section in bold. Otherwise a non-empty message shows in the header.
            // Otherwise an offer redeemable online shows the literal ONLINE. Otherwise both slots
            // are hidden.
            if (offer.limitReached)
            {
                infoHolder.specialMessaging.setVisibility(View.GONE);
                detailsHolder.limitReached.setVisibility(View.VISIBLE);
                customFontUtil.setViewBoldText(detailsHolder.limitReached, offer.specialMessaging);
            }
            else if (CommonUIUtils.isNullOrEmpty(offer.specialMessaging) == false)
            {
                infoHolder.specialMessaging.setVisibility(View.VISIBLE);
                customFontUtil.setViewBookText(infoHolder.specialMessaging, offer.specialMessaging);                
            }
            else
            {
                if (offer.redeemOnline)
                {
                    infoHolder.specialMessaging.setText("ONLINE");
                    infoHolder.specialMessaging.setVisibility(View.VISIBLE);
                }
                else
                {
                    infoHolder.specialMessaging.setVisibility(View.GONE);
                    detailsHolder.limitReached.setVisibility(View.GONE);
                }
            }
            customFontUtil.setViewBookText(infoHolder.title, offer.title);
            customFontUtil.setViewLightText(infoHolder.subTitle, offer.subtitle);
            buttonHolder.addRemove.setOnClickListener(onAddRemoveListener);

            // If the offer is hidden, hide the share button.
            if (offer.hidden)
            {
                buttonHolder.share.setVisibility(View.GONE);
            }
            else
            {
                buttonHolder.share.setTag(offer);
                buttonHolder.share.setOnClickListener(onShareClickListener);
            }

            buttonHolder.lock.setOnClickListener(onPrivateClickListener);

            // Draws the add/remove and lock buttons for the offer's current state.
            updateState(OfferStateUtil.returnState(offer));

            // An offer that is already private keeps the private-offer description on the lock,
            // whatever updateState wrote.
            if (offer.isPrivate == true)
            {
                buttonHolder.lock.setContentDescription(this.privateOfferAccessibility);
            }
        }

    }

    private void populateFriendsSection()
    {
        List<Friend> friends = null;
        if (offer != null)
        {
            if (offer.socialContext != null)
            {
                friends = offer.socialContext.diggedFriends;
            }
        }

        // A null list and an empty list both hide the section.
        if ((friends == null) || (friends.isEmpty()))
        {
            friendsHolder.container.setVisibility(View.GONE);
        }
        else
        {
            friendsHolder.container.setVisibility(View.VISIBLE);
            CharSequence friendsDigMessage = createFormattedFriendsDigMessage(friends.size());
            customFontUtil.setViewMediumText(friendsHolder.friendDigMessage, friendsDigMessage);

            // The adapter is bound again after its data changes, so the horizontal list rebuilds
            // its children.
            friendsHolder.facepileAdapter.setData(friends);
            friendsHolder.facepileAdapter.notifyDataSetChanged();
            friendsHolder.facepileList.setAdapter(friendsHolder.facepileAdapter);
            friendsHolder.facepileList.setOnItemClickListener(onFriendClickListener);
        }
    }

    /**
     * Joins two plural resources chosen by the same count. The first is formatted with the count;
     * the second is only selected by the count and takes no arguments. For 3 friends, both use
     * their plural form for 3, and 3 is placed into the first.
     */
    private CharSequence createFormattedFriendsDigMessage(final int nFriends)
    {
        final SpannableStringBuilder builder = new SpannableStringBuilder();

        final String nFriendsStr = getResources().getQuantityString(R.plurals.offer_details_dig_friends, nFriends, nFriends);
        final String digThisOfferStr = getResources().getQuantityString(R.plurals.offer_details_dig_friends_suffix, nFriends);

        builder.append(nFriendsStr).append(digThisOfferStr);
        return builder;
    }

    private void populateRedemptionsSection()
    {
        if (offer == null)
        {
            redemptionsHolder.container.setVisibility(View.GONE);
        }
        else
        {
            redemptionsHolder.container.setVisibility(View.VISIBLE);

            // Show the total redemptions value if it is greater then zero.
            if (offer.totalRedemptions <= 0)
            {
                redemptionsHolder.redemptionsLabel.setVisibility(View.GONE);
                redemptionsHolder.redemptions.setVisibility(View.GONE);
            }
            else
            {
                customFontUtil.setMediumTypeFace(redemptionsHolder.redemptionsLabel);
                customFontUtil.setViewLightText(
                        redemptionsHolder.redemptions,
                        NumberFormat.getInstance().format(offer.totalRedemptions));
            }

            customFontUtil.setMediumTypeFace(redemptionsHolder.offerIdLabel);
            customFontUtil.setViewLightText(redemptionsHolder.offerId, String.valueOf(offer.id));

            // When details are absent, the collections, brand and category rows are all hidden.
            List<OfferList> featuredIn = (offer.details == null) ? null : offer.details.featuredIn;
            if ((featuredIn == null) || (featuredIn.isEmpty()))
            {
                redemptionsHolder.collections.setVisibility(View.GONE);
            }
            else
            {
                // Only called with a non-empty list, which createCollectionsList needs because it
                // reads the last element.
                createCollectionsList(redemptionsHolder.collections, featuredIn);
            }

            // Create Brand List
            List<Brand> brands = (offer.details == null) ? null : offer.details.otherBrands;
            if ((brands == null) || (brands.isEmpty()))
            {
                redemptionsHolder.brand.setVisibility(View.GONE);
            }
            else
            {
                createBrandList(redemptionsHolder.brand, brands);
            }

            // Create list of categories
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            List<OfferCategory> categories = (offer.details == null) ? null : offer.details.categories;
            // Cleared before rebuilding, so repeated populates do not stack duplicate links.
            redemptionsHolder.categoryLayout.removeAllViews();
            if ((categories == null) || (categories.isEmpty()))
            {
                redemptionsHolder.categoryLayout.setVisibility(View.GONE);
            }
            else
            {
                TextView label = (TextView)inflater.inflate(
                        R.layout.odp_links_label, redemptionsHolder.categoryLayout, false);
                label.setText(R.string.offer_category_label);

                customFontUtil.setMediumTypeFace(label);
                redemptionsHolder.categoryLayout.addView(label);

                // With several categories, each gets one link. With exactly one category that has
                // a parent, the row reads: parent link, arrow, category link. A single category
                // without a parent gets one link.
                for (OfferCategory category : categories)
                {
                    OfferCategory parent = category.parentCategory;

                    if ((categories.size() > 1) || (parent == null))
                    {
                        // When we have more than one top level category or our top level
                        // category doesn't have a parent, we will display a single category link.

                        // Create the category button
                        final Button link = (Button)inflater.inflate(
                                R.layout.link_button, redemptionsHolder.categoryLayout, false);
                        customFontUtil.setViewLightText(link, category.name);
                        // onCategoryClickListener reads this tag to build the search message.
                        link.setTag(category);

                        // Add Category Link listener
                        link.setOnClickListener(onCategoryClickListener);
                        redemptionsHolder.categoryLayout.addView(link);
                    }
                    else
                    {
                        // We get here when we only have top level category and that
                        // category has a parent.

                        final Button link = (Button)inflater.inflate(
                                R.layout.link_button, redemptionsHolder.categoryLayout, false);
                        customFontUtil.setViewLightText(link, parent.name);
                        link.setText(parent.name);
                        link.setTag(parent);

                        // Add Category Link listener
                        link.setOnClickListener(onCategoryClickListener);

                        // Create the category button
                        final Button link2 = (Button)inflater.inflate(
                                R.layout.link_button, redemptionsHolder.categoryLayout, false);
                        customFontUtil.setViewLightText(link2, category.name);
                        link2.setText(category.name);
                        link2.setTag(category);

                        // Add Category Link listener
                        link2.setOnClickListener(onCategoryClickListener);

                        // Drop in an arrow between each category
                        final TextView arrowDivider = (TextView)inflater.inflate(
                                R.layout.link_arrow, redemptionsHolder.categoryLayout, false);
                        customFontUtil.setMediumTypeFace(arrowDivider);

                        redemptionsHolder.categoryLayout.addView(link);
                        redemptionsHolder.categoryLayout.addView(arrowDivider);
                        redemptionsHolder.categoryLayout.addView(link2);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the collections row as a label followed by one link per collection. The list must
     * be non-empty, because its last element is read first. Every link except the last gets a
     * trailing comma, so [Shoes, Toys, Home] shows as "Shoes," "Toys," "Home". The check uses
     * equals, so any entry equal to the last one also loses its comma.
     */
    private void createCollectionsList(final FlowLayout root, final List<OfferList> collections)
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        root.removeAllViews();

        TextView label = (TextView)inflater.inflate(R.layout.odp_links_label, root, false);
        label.setText(R.string.offer_collections_label);
        customFontUtil.setMediumTypeFace(label);
        root.addView(label);

        OfferList lastCollection = collections.get(collections.size() - 1);

        for (OfferList collection : collections)
        {
            Button link = (Button)inflater.inflate(R.layout.link_button, root, false);
            // Each link gets its own listener that holds its collection, rather than using a view
            // tag.
            link.setOnClickListener(new CollectionClickListener(collection));
            root.addView(link);
            if ((collections.size() > 1) && (collection.equals(lastCollection) == false))
            {
                customFontUtil.setViewLightText(link, collection.name+",");
            }
            else
            {
                customFontUtil.setViewLightText(link, collection.name);
            }
        }
    }

    /**
     * Same label, link and comma rule as createCollectionsList, applied to brands. Each link
     * searches by its brand name when clicked.
     */
    private void createBrandList(final FlowLayout root, List<Brand> brands)
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        root.removeAllViews();

        TextView label = (TextView)inflater.inflate(R.layout.odp_links_label, root, false);
        label.setText(R.string.offer_brand_label);
        customFontUtil.setMediumTypeFace(label);
        root.addView(label);

        Brand lastBrand = brands.get(brands.size() - 1);

        for (Brand brand : brands)
        {
            Button link = (Button)inflater.inflate(R.layout.link_button, root, false);
            link.setOnClickListener(new BrandClickListener(brand));
            root.addView(link);
            if ((brands.size() > 1) && (brand.equals(lastBrand) == false))
            {
                customFontUtil.setViewLightText(link, brand.name+",");
            }
            else
            {
                customFontUtil.setViewLightText(link, brand.name);
            }
        }
    }

    private void populateSponsorSection()
    {
        // The section is hidden if the offer, its details or its primary brand is missing, or if
        // the brand name is blank.
        if ((offer == null) || (offer.details == null) || (offer.details.primaryBrand == null)
                || (StringUtils.isBlank(offer.details.primaryBrand.name)))
        {
            sponsorHolder.container.setVisibility(View.GONE);
        }
        else
        {
            sponsorHolder.container.setVisibility(View.VISIBLE);
            customFontUtil.setBookTypeFace(sponsorHolder.message);

            // Update sponsor name
            customFontUtil.setViewMediumText(sponsorHolder.name, offer.details.primaryBrand.name);

            // Update sponsor logo
            if (offer.details.primaryBrand.iconRequest != null)
            {
                final String imgUrl = offer.details.primaryBrand.iconRequest.url;
                if (CommonUIUtils.isNullOrEmpty(imgUrl) == false)
                {
                    Picasso.with(getActivity()).load(imgUrl).fit().centerCrop().into(sponsorHolder.logo);
                }
            }
        }
    }

    private void populateOfferDetailsSection()
    {
        if ((offer == null) || (offer.details == null))
        {
            detailsHolder.container.setVisibility(View.GONE);
        }
        else
        {
            detailsHolder.container.setVisibility(View.VISIBLE);

            // Description
            if (StringUtils.isBlank(offer.details.description))
            {
                detailsHolder.description.setVisibility(View.GONE);
            }
            else
            {
                detailsHolder.description.setVisibility(View.VISIBLE);
                customFontUtil.setViewLightText(detailsHolder.description, offer.details.description);
            }

            // Exclusion
            if (CommonUIUtils.isNullOrEmpty(offer.details.exclusion) == false)
            {
                customFontUtil.setViewLightText(detailsHolder.exclusion, offer.details.exclusion);
            }

            // Expiration date
            setTextViewDetailText(detailsHolder.expiration,
                    R.string.offer_details_label_expiration_date,
                    offer.details.expirationDate);
        }
    }

    /**
     * Hides the view when the value is blank. Otherwise it builds "label value", joined by one
     * space, as a SpannableStringBuilder. The font is chosen by comparing the label resource ID:
     * the expiration label gets the medium face and the exclusion label the light face. Text is
     * applied only for these two IDs.
     */
    private void setTextViewDetailText(final TextView textView,
            final int labelResId,
            final String value)
    {
        if (StringUtils.isBlank(value))
        {
            textView.setVisibility(View.GONE);
        }
        else
        {
            textView.setVisibility(View.VISIBLE);
            final SpannableStringBuilder formatted = new SpannableStringBuilder();
            formatted.append(getString(labelResId)).append(' ').append(value);

            // The font depends on which label is shown.
            if (labelResId == R.string.offer_details_label_expiration_date)
            {
                customFontUtil.setViewMediumText(textView, formatted);
            }
            else
            {
                if (labelResId == R.string.offer_details_label_exclusion)
                {
                    customFontUtil.setViewLightText(textView, formatted);
                }
            }
        }
    }

    private void createListeners()
    {
        onFriendClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view,
                    int position,
                    long id)
            {
                // The friend is read back from the list's own adapter at the clicked position, so
                // it matches the face that was tapped.
                final Adapter listAdapter = parent.getAdapter();
                final Friend selItem = (Friend)listAdapter.getItem(position);

                MessageObject mo = new MessageObject();
                // Navigation goes through a MessageRouter message rather than a direct call. The
                // friend's friendRequest is the payload under payloadDataKey.
                mo.setMessageType("navigateFriendDetail");

                HashMap<String, Object> payload = new HashMap<String, Object>();
                payload.put("payloadDataKey", selItem.friendRequest);
                mo.setPayload(payload);
                MessageRouter.dispatchMessage(mo);
            }
        };

        // Category click listener
        onCategoryClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final OfferCategory category = (OfferCategory)view.getTag();
                // Links without a category tag are ignored.
                if (category != null)
                {
                    MessageObject mo = new MessageObject();
                    mo.setMessageType("navigateSearch");

                    HashMap<String, Object> payload = new HashMap<String, Object>();
                    payload.put("payloadDataKey", category.name);
                    mo.setPayload(payload);
                    MessageRouter.dispatchMessage(mo);
                }
            }

        };

        // Private Click listener
        onPrivateClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The first lock tap ever shows an explanatory dialog. The tap is then recorded in
                // the tutorial preferences, so the dialog is not shown again.
                SharedPreferences sharedPrefs = getActivity().getSharedPreferences("tutorial",Context.MODE_PRIVATE);
                if (!sharedPrefs.getBoolean("menu_first_private_offer_lock",false)){
                    CommonUIUtils.showAlertDialog(getActivity(), R.string.private_dialog_message, R.string.private_dialog_title);

                    if (sharedPrefs != null)
                    {
                        sharedPrefs.edit().putBoolean("menu_first_private_offer_lock", true).commit();
                    }
                }

                // Switches between private and normal add mode. The buttons are redrawn from the
                // new flag plus the offer's limit and added state.
                if (OfferDetailsFragment.this.isAddPrivately)
                {
                    OfferDetailsFragment.this.isAddPrivately = false;
                    buttonHolder.lock.setContentDescription(enablePrivateAccessibilty);
                    updateState(OfferStateUtil.returnState(false, offer.limitReached, offer.added));

                }
                else
                {
                    OfferDetailsFragment.this.isAddPrivately = true;
                    buttonHolder.lock.setContentDescription(disablePrivateAccessibility);
                    updateState(OfferStateUtil.returnState(true, offer.limitReached, offer.added));

                }                

                // For an offer that is already private, the lock description ends up as the
                // private-offer text, whichever way the flag was toggled.
                if (offer.isPrivate == true)
                {
                    buttonHolder.lock.setContentDescription(privateOfferAccessibility);
                }
            }

        };
        // Share click listener
        onShareClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                final Offer transOffer = (Offer)view.getTag();
                if (transOffer != null)
                {
                    shareOffer(transOffer);
                }
            }
        };

        // Add/Remove listener
        onAddRemoveListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The action comes from the button's tag, which setButtonTextAdd sets to "ADD",
                // setButtonTextRemove to "REMOVE" and setAddPrivatelyButtons to "ADD_PRIVATE".
                if (view instanceof Button)
                {
                    final Button btnView = (Button)view;
                    final Model model = Model.getInstance();
                    long reqID;

                    if (btnView.getTag().equals("ADD"))
                    {
                        // A full list shows the manage-offers dialog instead of adding, and
                        // records the offer in the model with its private flag set to false.
                        if (model.isListFull())
                        {
                            ConfirmManageOffersDialogFragment.showIfNecessary(getFragmentManager());
                            model.setOfferListFull(offer, false);
                        }
                        else
                        {
                            if (SocialSavingsApplication.isConnected())
                            {
                                CustomProgress.showProgressDialog(getActivity(), getString(R.string.add_offer_loading_msg), false);

                                // The returned request ID keys the router subscription that waits
                                // for this add to complete.
                                reqID = dataHelper.addOffer(offer, false, true);

                                setAddOfferListeners(String.valueOf(reqID));
                            }
                            else
                            {
                                ToastUtils.showNoNetworkToast();
                            }
                        }

                    }
                    else
                    {
                        if (btnView.getTag().equals("REMOVE"))
                        {
                            // When the limit is reached, removal first goes through a confirmation
                            // dialog; its positive click calls removeOffer.
                            if (offer.limitReached)
                            {
                                new OfferLimitReachedDialogFragment().show(getFragmentManager(), new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which)
                                    {
                                        removeOffer();
                                    }
                                }, null);
                            }
                            else
                            {
                                if (SocialSavingsApplication.isConnected())
                                {
                                    removeOffer();
                                }
                                else
                                {
                                    ToastUtils.showNoNetworkToast();
                                }
                            }
                        }
                        else
                        {
                            // A private add follows the same path as a normal add, with true as
                            // the private flag in both setOfferListFull and addOffer.
                            if (btnView.getTag().equals("ADD_PRIVATE"))
                            {
                                if (model.isListFull())
                                {
                                    ConfirmManageOffersDialogFragment.showIfNecessary(getFragmentManager());
                                    model.setOfferListFull(offer, true);
                                }
                                else
                                {
                                    if (SocialSavingsApplication.isConnected())
                                    {
                                        CustomProgress.showProgressDialog(getActivity(), getString(R.string.add_offer_loading_msg), false);
                                        reqID = dataHelper.addOffer(offer, true, true);
                                        setAddOfferPrivatelyListeners(String.valueOf(reqID));
                                    }
                                    else
                                    {
                                        ToastUtils.showNoNetworkToast();
                                    }
                                }
                            }
                        }

                    }

                }
            }
        };
    }

    /**
     * Holds the header views. offerAddedOverlay is the image that setAddedState shows over the
     * offer picture once the offer is added.
     */
    private static final class InfoViewHolder
    {
        View container;
        TextView value;
        TextView specialMessaging;
        TextView title;
        TextView subTitle;
        ImageView image;
        ProgressBar progressBar;
        ImageView offerAddedOverlay;

        InfoViewHolder(View root)
        {
            container = root;
            value = (TextView)root.findViewById(R.id.percent_off_text);
            specialMessaging = (TextView)root.findViewById(R.id.offer_special_messaging);
            title = (TextView)root.findViewById(R.id.offer_title_text);
            subTitle = (TextView)root.findViewById(R.id.offer_subtitle_text);
            image = (ImageView)root.findViewById(R.id.offer_image);
            progressBar = (ProgressBar)root.findViewById(R.id.offer_image_progress);
            offerAddedOverlay = (ImageView)root.findViewById(R.id.offer_selected_image);
        }
    }

    /**
     * facepileAdapter is not looked up in the layout; onCreateView assigns it after construction.
     */
    private static final class FriendsViewHolder
    {
        View container;
        TextView friendDigMessage;
        HorizontalListView facepileList;
        FacepileAdapter facepileAdapter;

        public FriendsViewHolder(View root)
        {
            container = root;
            friendDigMessage = (TextView)root.findViewById(R.id.friend_dig_message);
            facepileList = (HorizontalListView)root.findViewById(R.id.facepile_list);
        }

    }

    private static final class RedemptionsViewHolder
    {
        View container;
        TextView redemptionsLabel;
        TextView redemptions;
        TextView offerIdLabel;
        TextView offerId;
        FlowLayout collections;
        FlowLayout brand;
        FlowLayout categoryLayout;

        public RedemptionsViewHolder(View root)
        {
            container = root;
            redemptionsLabel = (TextView)root.findViewById(R.id.offer_total_redemptions_label);
            redemptions = (TextView)root.findViewById(R.id.offer_total_redemptions);
            offerIdLabel = (TextView)root.findViewById(R.id.offer_id_label);
            offerId = (TextView)root.findViewById(R.id.offer_id);
            collections = (FlowLayout)root.findViewById(R.id.offer_collections);
            brand = (FlowLayout)root.findViewById(R.id.offer_brand);
            categoryLayout = (FlowLayout)root.findViewById(R.id.offer_category_layout);
        }

    }

    private static final class SponsorViewHolder
    {
        View container;
        ImageView logo;
        TextView name;
        TextView message;

        public SponsorViewHolder(View root)
        {
            container = root;
            logo = (ImageView)root.findViewById(R.id.sponsor_logo);
            name = (TextView)root.findViewById(R.id.sponsor_name);
            message = (TextView)root.findViewById(R.id.sponsor_message);
        }
    }

    private static final class DetailsViewHolder
    {
        View container;
        TextView description;
        TextView exclusion;
        TextView expiration;
        TextView limitReached;

        public DetailsViewHolder(View root)
        {
            container = root;
            description = (TextView)root.findViewById(R.id.offer_details_text);
            exclusion = (TextView)root.findViewById(R.id.offer_exclusion_text);
            expiration = (TextView)root.findViewById(R.id.offer_expires_text);
            limitReached = (TextView)root.findViewById(R.id.offer_limit_reached);
        }
    }

    /**
     * Holds the bottom-anchored buttons. Unlike the other holders it has no container, because the
     * shown code never hides this bar as a whole.
     */
    private static final class ButtonsViewHolder
    {
        ImageButton share;
        ImageButton lock;
        Button addRemove;

        public ButtonsViewHolder(View root)
        {
            share = (ImageButton)root.findViewById(R.id.offer_share_button);
            lock = (ImageButton)root.findViewById(R.id.offer_private_button);
            addRemove = (Button)root.findViewById(R.id.add_remove_button);
        }
    }

    private static final class TermsAndConditionsViewHolder
    {
        View container;
        TextView title;
        TextView termsAndConditions;

        public TermsAndConditionsViewHolder(View root)
        {
            container = root;
            title = (TextView)root.findViewById(R.id.title);
            termsAndConditions = (TextView)root.findViewById(R.id.offer_terms_and_conditions);
        }
    }

    /**
     * Receives the data service's broadcasts while the fragment is resumed. Each result is read
     * from the Model, and the screen switches to content or error.
     */
    public class DataServiceReceiver
            extends DataServiceBroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // A details broadcast can carry the requested key as a hash together with the resolved
            // numeric ID. When the ID is non-zero and offerId equals the hash, offerId becomes the
            // numeric ID. For example, a request for "abc" answered with hash "abc" and id 42
            // leads to lookups under "42".
            String hash = intent.getStringExtra(GET_OFFER_DETAILS_HASH);
            int id = intent.getIntExtra(GET_OFFER_DETAILS_ID, 0);

            if (id != 0 && offerId.equals(hash))
            {
                offerId = String.valueOf(id);
            }

            if (action.equals(DataServiceBroadcastReceiver.GET_OFFER_DETAILS_COMPLETE))
            {
                final Model model = Model.getInstance();

                // The offer is read from the Model, not from the intent, so the data service must
                // have stored it before broadcasting.
                offer = model.getOfferById(offerId);
                if (offer != null)
                {
                    populateAllSections();
                }
                else
                {
                    // Offer details was not found for the offer, so its as if there was an error.
                    setErrorViewVisible();
                    // getActivity() is null when the broadcast lands after the fragment has
                    // detached, and the toast is skipped in that case.
                    if (getActivity() != null)
                    {
                        Toast.makeText(getActivity(), "This item could not be found", Toast.LENGTH_LONG).show();
                    }
                }

                // Scan tracking runs after both the found and the not-found outcomes.
                if (trackScan)
                {
                    FacebookEvents fbEvents = new FacebookEvents(getActivity());

                    fbEvents.trackSuccessfulBarcodeScan(offer);
                }

            }
            else
                if (action.equals(DataServiceBroadcastReceiver.GET_OFFER_DETAILS_FAILED))
                {
                    // We have failed to get the offer details for the offer
                    setErrorViewVisible();
                    if (getActivity() != null)
                    {
                        Toast.makeText(getActivity(), "This item could not be found", Toast.LENGTH_LONG).show();
                    }

                }
                else if (action.equals(DataServiceBroadcastReceiver.GET_MY_PROFILE_COMPLETE))
                {
                    // A completed profile fetch is only passed on as a router message for other
                    // screens.
                    MessageObject mo = new MessageObject();
                    mo.setMessageType("myCartwheelUpdated");
                    MessageRouter.dispatchMessage(mo);
                }

            // The base receiver's handling runs after this fragment's own handling.
            super.onReceive(context, intent);

        }

    }

    /**
     * Opens a collection's detail screen by sending the whole OfferList as the router payload.
     */
    private static class CollectionClickListener
            implements View.OnClickListener
    {
        private OfferList mCollection;

        public CollectionClickListener(final OfferList collection)
        {
            mCollection = collection;
        }

        @Override
        public void onClick(final View view)
        {
            MessageObject mo = new MessageObject();
            mo.setMessageType("navigateCollectionDetail");

            HashMap<String, Object> payload = new HashMap<String, Object>();
            payload.put("payloadDataKey", mCollection);
            mo.setPayload(payload);
            MessageRouter.dispatchMessage(mo);
        }
    }

    /**
     * Uses the same navigateSearch message as the category links, searching by the brand name.
     */
    private static class BrandClickListener
            implements View.OnClickListener
    {
        private Brand mBrand;

        public BrandClickListener(final Brand brand)
        {
            mBrand = brand;
        }

        @Override
        public void onClick(final View view)
        {
            MessageObject mo = new MessageObject();
            mo.setMessageType("navigateSearch");

            HashMap<String, Object> payload = new HashMap<String, Object>();
            payload.put("payloadDataKey", mBrand.name);
            mo.setPayload(payload);
            MessageRouter.dispatchMessage(mo);
        }
    }

    public void dismissProgress()
    {
        CustomProgress.removeProgressDialog();
    }

    /**
     * Runs when the router delivers addOfferComplete for a registered request. It tells other
     * screens to refresh and marks the cached my-offers result and this offer stale, so a later
     * resume reloads them. It then closes the progress dialog, swaps in the changed copy of the
     * offer looked up by uuid, and redraws. If no changed copy exists, only the state is
     * recomputed from the old offer.
     */
    private void handleAddOfferComplete()
    {
        final Model model = Model.getInstance();
        MessageObject mo = new MessageObject();
        mo.setMessageType("scoreboardUpdate");
        MessageRouter.dispatchMessage(mo);

        final MyOffersResult myOffersResult = model.getMyOffers();
        if (myOffersResult != null)
        {
            myOffersResult.setStale(true);
        }

        // Marking the offer stale makes onResume request it again instead of showing the cached
        // copy.
        model.setLoadedOfferStale(String.valueOf(offer.id), true);

        dismissProgress();

        mo = new MessageObject();
        mo.setMessageType("myCartwheelUpdated");
        MessageRouter.dispatchMessage(mo);

        // The tracking calls run before offer is replaced, so fbEvents still receives the offer as
        // it was before the add.
        final Offer transOffer = model.getChangedOfferById(offer.uuid);
        if (transOffer != null)
        {
            siteCat.trackAddOffer("offer detail", "add to list", transOffer, null);
            fbEvents.trackAddOffer(offer);
            offer = transOffer;

            setAddedState();
        }

        updateState(OfferStateUtil.returnState(offer));
    }

    /**
     * Same flow as handleAddOfferComplete, except that the progress dialog closes first and the
     * tracking call receives the offer as it was before removal.
     */
    private void handleRemoveOfferComplete()
    {

        dismissProgress();

        final Model model = Model.getInstance();
        MessageObject mo = new MessageObject();
        mo.setMessageType("scoreboardUpdate");
        MessageRouter.dispatchMessage(mo);

        final MyOffersResult myOffersResult = model.getMyOffers();
        if (myOffersResult != null)
        {
            myOffersResult.setStale(true);
        }

        model.setLoadedOfferStale(String.valueOf(offer.id), true);

        final Offer transOffer = model.getChangedOfferById(offer.uuid);

        mo = new MessageObject();
        mo.setMessageType("myCartwheelUpdated");
        MessageRouter.dispatchMessage(mo);
        if (transOffer != null)
        {
            siteCat.trackRemoveOffer("offer detail", "Remove from List", offer, null);
            offer = transOffer;
            setAddedState();
        }

        updateState(OfferStateUtil.returnState(offer));
    }

    /**
     * When the offer is added, shows the added overlay and dims the picture to 20% opacity;
     * otherwise hides the overlay and restores full opacity. The opacity changes only when the
     * overlay view exists. The spinner is hidden whenever there is an offer.
     */
    private void setAddedState()
    {
        if (offer != null)
        {

            if (infoHolder.progressBar != null)
            {
                infoHolder.progressBar.setVisibility(View.INVISIBLE);
            }

            if (infoHolder.image != null)
            {

                if (offer.added)
                {

                    if (infoHolder.offerAddedOverlay != null)
                    {
                        infoHolder.offerAddedOverlay.setVisibility(View.VISIBLE);
                        infoHolder.image.setAlpha(0.2f);
                    }
                }
                else
                {

                    if (infoHolder.offerAddedOverlay != null)
                    {
                        infoHolder.offerAddedOverlay.setVisibility(View.GONE);
                        infoHolder.image.setAlpha(1f);
                    }
                }
            }
        }
    }

    /**
     * Picks the handler by message type alone; the request ID was used only when subscribing.
     */
    @Override
    public void handleMessageRouterMessages(final MessageObject message)
    {
        if (message.getMessageType().equals("addOfferComplete"))
        {
            handleAddOfferComplete();
        }
        else if (message.getMessageType().equals("removeOfferComplete"))
        {
            handleRemoveOfferComplete();
        }
    }

    /**
     * Builds the share text by putting the offer's value into the share_offer format string. It
     * sends that text, the offer's facebookURL and its image URL as a share message; whichever
     * subscriber handles that message performs the sharing.
     */
    private void shareOffer(final Offer offer)
    {
        final String text = String.format(getString(R.string.share_offer), offer.value);
        final String imgUrl = ImageRequestUtil.returnCWImageUrl(offer.imageRequest);

        MessageObject mo = new MessageObject();
        mo.setMessageType("share");

        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("payloadShareText", text);
        payload.put("payloadShareUrl", offer.facebookURL);
        payload.put("payloadShareImage", imgUrl);
        mo.setPayload(payload);
        MessageRouter.dispatchMessage(mo);

        siteCat.trackShareOffer("offer detail", "share offer", Integer.toString(offer.id));

    }

    /**
     * Shows a progress dialog, starts the removal and subscribes for its completion, keyed by the
     * returned request ID. handleRemoveOfferComplete later closes the dialog.
     */
    private void removeOffer()
    {
        long reqID;

        CustomProgress.showProgressDialog(getActivity(), getString(R.string.delete_offer_loading_msg), false);

        reqID = dataHelper.removeOffer(offer, true);

        setRemoveOfferListeners(String.valueOf(reqID));
    }

    /**
     * Subscribes this fragment to the addOfferComplete message for one request ID and records the
     * subscription so onPause can remove it.
     */
    private void setAddOfferListeners(final String reqID)
    {
        SubscriberObject so = new SubscriberObject();
        so.setSubscriber(this);
        so.setMessageType("addOfferComplete");
        so.setIdentifier(reqID);

        MessageRouter.addListener(so);
        subscribers.add(so);
    }

    private void setRemoveOfferListeners(final String reqID)
    {
        SubscriberObject so = new SubscriberObject();
        so.setSubscriber(this);
        so.setMessageType("removeOfferComplete");
        so.setIdentifier(reqID);

        MessageRouter.addListener(so);
        subscribers.add(so);
    }

    /**
     * Private adds complete with the same message type as normal adds, so handleAddOfferComplete
     * serves both.
     */
    private void setAddOfferPrivatelyListeners(final String reqID)
    {
        SubscriberObject so = new SubscriberObject();
        so.setSubscriber(this);
        so.setMessageType("addOfferComplete");
        so.setIdentifier(reqID);

        MessageRouter.addListener(so);
        subscribers.add(so);
    }

    /**
     * The section is hidden when there is no offer or its legal copy is blank. The text shown
     * comes from getLegalCopy().
     */
    private void populateTermsAndConditionsSection()
    {
        if ((offer == null) || (StringUtils.isBlank(offer.legalCopy)))
        {
            termsAndConditionsHolder.container.setVisibility(View.GONE);
        }
        else
        {
            termsAndConditionsHolder.container.setVisibility(View.VISIBLE);
            customFontUtil.setMediumTypeFace(termsAndConditionsHolder.title);
            customFontUtil.setViewLightText(termsAndConditionsHolder.termsAndConditions, offer.getLegalCopy());            
        }        
    }

    /**
     * Stores the ID in the fragment's arguments so it survives recreation; scan tracking stays
     * off.
     */
    public static OfferDetailsFragment getInstance(final String offerDetailsId)
    {
        final OfferDetailsFragment fragment = new OfferDetailsFragment();
        final Bundle args = new Bundle();
        args.putString(KEY_OFFER_DETAILS_ID, offerDetailsId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the one-argument factory, but also sets whether a successful barcode scan is tracked
     * once the offer is shown.
     */
    public static OfferDetailsFragment getInstance(final String offerDetailsId, boolean trackScan)
    {
        final OfferDetailsFragment fragment = new OfferDetailsFragment();
        final Bundle args = new Bundle();
        args.putString(KEY_OFFER_DETAILS_ID, offerDetailsId);
        args.putBoolean(KEY_TRACK_SCAN, trackScan);

        fragment.setArguments(args);

        return fragment;
    }
    
    // Button states as returned by OfferStateUtil.returnState
    private void updateState(int buttonState)
    {
        // Each code selects one drawing routine. Codes 99 and 111 both draw the disabled button,
        // and any code not listed leaves the buttons unchanged.
        switch (buttonState)
        {
            case 88:
                drawAddState();
                break;
            case 55:
                setAddPrivatelyTGT();
                break;
            case 66:
                setAddPrivatelyButtons();
                break;
            case 99:
                setAddButtonDisabled();
                break;
            case 77:
                drawAddPrivateDisabledState();
                break;
            case 44:
                drawRemoveLimitReached();
                break;
            case 33:
                drawRemovePrivateDisabledState();
                break;
            case 22:
                drawRemoveState();
                break;
            case 11:
                drawRemovePrivateState();
                break;
            case 111:
                setAddButtonDisabled();
                break;
            default:
                break;
                
        }
    }
    
    /**
     * Remove mode with the locked icon and a lock that ignores taps.
     */
    private void drawRemovePrivateState()
    {
        
        setButtonTextRemove();
        buttonHolder.lock.setImageResource(R.drawable.private_icon_locked);
        buttonHolder.lock.setClickable(false);
        
    }

    /**
     * Remove mode with the plain icon; the lock stays visible but ignores taps.
     */
    private void drawRemoveState()
    {
        setButtonTextRemove();
        buttonHolder.lock.setClickable(false);
        buttonHolder.lock.setImageResource(R.drawable.private_icon);    
    }

    /**
     * Remove mode with the lock hidden and not tappable.
     */
    private void drawRemovePrivateDisabledState()
    {
        setButtonTextRemove();
        buttonHolder.lock.setClickable(false);
        buttonHolder.lock.setVisibility(View.GONE);
    }

    /**
     * Only switches the main button to remove; the lock keeps whatever state it had.
     */
    private void drawRemoveLimitReached()
    {
        setButtonTextRemove();
    }

    /**
     * Add mode with the lock hidden and not tappable.
     */
    private void drawAddPrivateDisabledState()
    {
        buttonHolder.lock.setClickable(false);
        buttonHolder.lock.setVisibility(View.GONE);
        setButtonTextAdd();
    }

    /**
     * Normal add mode: plain icon, with the lock visible and tappable so the user can switch to a
     * private add.
     */
    private void drawAddState()
    {
        setAddButtons();
        buttonHolder.lock.setVisibility(View.VISIBLE);
        buttonHolder.lock.setClickable(true);
    }
    
    /**
     * onAddRemoveListener reads the tag written here to choose the remove action.
     */
    private void setButtonTextRemove()
    {
        buttonHolder.addRemove.setClickable(true);
        customFontUtil.setViewMediumText(buttonHolder.addRemove, getString(R.string.remove_offer_button));
        buttonHolder.addRemove.setContentDescription(removeOfferAccessibility);
        buttonHolder.addRemove.setTag("REMOVE");
    }

    private void setButtonTextAdd()
    {
        buttonHolder.addRemove.setClickable(true);
        buttonHolder.addRemove.setContentDescription(addOfferAccessibility);
        customFontUtil.setViewMediumText(buttonHolder.addRemove, getString(R.string.add_offer_button));
        buttonHolder.addRemove.setTag("ADD");
    }
    
    /**
     * Starts from the normal add text, then switches the description and tag to the private
     * variant and shows the locked icon. The lock stays tappable, for switching back, only when
     * the offer is not already private.
     */
    private void setAddPrivatelyButtons()
    {
        setButtonTextAdd();
        buttonHolder.addRemove.setContentDescription(addPrivatelyOfferAccessibility);
        this.isAddPrivately = true;
        buttonHolder.addRemove.setTag("ADD_PRIVATE");
        
        buttonHolder.addRemove.setVisibility(View.VISIBLE);
        buttonHolder.lock.setImageResource(R.drawable.private_icon_locked);
        
        if (offer.isPrivate){
            buttonHolder.lock.setClickable(false);
        }
        else 
        {
            buttonHolder.lock.setClickable(true);
        }
    
    }
    /**
     * Private add with the lock hidden, so the mode cannot be toggled back from this screen.
     */
    private void setAddPrivatelyTGT()
    {
        setAddPrivatelyButtons();
        buttonHolder.lock.setVisibility(View.GONE);
        buttonHolder.lock.setClickable(false);
    }

    /**
     * Normal add text and tag, private mode off, and the plain lock icon.
     */
    private void setAddButtons()
    {
        setButtonTextAdd();
        this.isAddPrivately = false;
        buttonHolder.lock.setImageResource(R.drawable.private_icon);
    }

    /**
     * Greys out and disables the main button with the expired text and description, and hides both
     * the lock and the share button.
     */
    private void setAddButtonDisabled()
    {
        buttonHolder.addRemove.setBackgroundColor(getActivity().getResources().getColor(R.color.eden_grey_2));
        buttonHolder.addRemove.setClickable(false);
        buttonHolder.addRemove.setText(R.string.add_offer_button_expired);
        buttonHolder.addRemove.setContentDescription(getResources().getString(R.string.accessibility_expired_button));
        buttonHolder.lock.setClickable(false);
        buttonHolder.lock.setVisibility(View.GONE);
        buttonHolder.share.setClickable(false);
        buttonHolder.share.setVisibility(View.GONE);
    }

    @Override
    public void onBackToTopClicked()
    {
        // Scrolls the details back to the top with an animation.
        scrollView.smoothScrollTo(0, 0);
    }

}
