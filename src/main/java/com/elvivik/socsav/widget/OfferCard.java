/*
 * Renders one offer as an expandable card inside a list and keeps it in step with the shared Model
 * through MessageRouter messages. The constructor or setOffer prefers the model's changed copy of
 * the offer. populateView then fills the texts, starts the image load, wires the click listeners
 * and draws the add/remove buttons through updateState. Add and remove clicks start
 * DataServiceHelper requests, and their completion comes back to handleMessageRouterMessages
 * through listeners registered under the request id. Expanding a card broadcasts its offer id so
 * other expanded cards collapse, and completions refresh the offer, mark my-offers stale and send
 * tracking events.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.accessibility.AccessibilityHelper;
import com.elvivik.socsav.analytics.FacebookEvents;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.dialog.OfferLimitReachedDialogFragment;
import com.elvivik.socsav.fragment.SortableOfferCardFragment;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.MyOffersResult;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.service.helper.DataServiceHelper;
import com.elvivik.socsav.service.helper.ImageServiceHelper;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.ImageRequestUtil;
import com.elvivik.socsav.util.OfferStateUtil;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;

import java.util.HashMap;

/**
 * Implements IMessageSubscriber to receive router messages and Picasso's Target to receive the
 * offer image directly. Equality is by identity.
 */
public class OfferCard extends RelativeLayout implements IMessageSubscriber, Target {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Root returned by inflating the tile layout into this card; every child view below is looked
     * up through it.
     */
    private View view;
    private TextView offerTitleText;
    private TextView offerSubtitleText;
    private TextView timeRemainingText;
    private TextView friendsWithOfferText;
    private TextView percentOffText;
    private TextView offerExpiresText;
    private TextView offerExclusionText;
    private ImageView offerImage;
    private ImageView friendsWithOfferIcon;
    private ImageButton offerShareButton;
    private ImageButton offerPrivateButton;
    private ImageButton offerDetailsButton;
    private ImageView offerSelectedImage;
    private Button offerAddRemoveButton;
    /**
     * Whole-card click area. It toggles expansion, and its content description switches between
     * the open and close prompts to match isExpanded.
     */
    private View glass;
    private RelativeLayout expandedLayout;
    private ProgressBar offerImageProgress;
    /**
     * Set once the card is expanded inside a collection fragment. After a remove completes it
     * restores the list-detail page name and collection id on the offer.
     */
    private boolean isCollectionDetails = false;
    /**
     * True while the add button is in the private-add state. setAddPrivatelyButtons and
     * setAddButtons set it, and PrivateOfferListener flips it.
     */
    private boolean isAddPrivately = false;

    private Offer offer;
    /**
     * Cache key for the offer image. The image-loaded handler uses it to read the bitmap back from
     * the Model cache.
     */
    private String fileKey;
    /**
     * Card-local expansion flag. It is reset to false before each populateView and is distinct
     * from offer.isExpanded, which only asks populateView to open the card.
     */
    private boolean isExpanded = false;
    private CustomFontUtil customFontUtil;

    /**
     * One of the SortableOfferCardFragment FRAGMENT_TYPE constants. It decides the page names
     * written onto the offer and the names sent with tracking calls.
     */
    private String fragmentType;
    // SiteCatalyst tracking fields
    private String pageName;
    /**
     * Taken from offer.offerListType at construction. It is passed to tracking only when the
     * card's page name is "list detail".
     */
    private String collectionId;
    private Model model;
    private SiteCatalyst siteCat;
    private FacebookEvents fbEvents;
    /**
     * Button labels read in populateView before updateState runs, so the first button draw already
     * has its text.
     */
    private String addlabel;
    private String removelabel;
    private ImageServiceHelper imageHelper;
    private DataServiceHelper dataHelper;

    /**
     * Format string for sharing, into which offer.value is substituted when the share button is
     * tapped.
     */
    private final String SHARE_TEXT;

    public OfferCard(Context _context, Offer _offer, String type) {
        super(_context);

        context = _context;
        imageHelper = ImageServiceHelper.getInstance(context);
        dataHelper = DataServiceHelper.getInstance(context);
        model = Model.getInstance();
        // A changed copy held by the Model takes precedence over the offer passed in, so a
        // recycled or rebuilt card shows the latest added/private state.
        Offer changedOffer = model.getChangedOfferById(_offer.uuid);
        fragmentType = type;
        pageName = _offer.pageName;
        collectionId = _offer.offerListType;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.sortable_offer_list_card_tile, this);

        offerTitleText = (TextView) view.findViewById(R.id.offer_title_text);
        offerSubtitleText = (TextView) view.findViewById(R.id.offer_subtitle_text);
        timeRemainingText = (TextView) view.findViewById(R.id.time_remaining_text);
        friendsWithOfferText = (TextView) view.findViewById(R.id.friends_with_offer_text);
        percentOffText = (TextView) view.findViewById(R.id.percent_off_text);
        offerExpiresText = (TextView) view.findViewById(R.id.offer_expires_text);
        offerExclusionText = (TextView) view.findViewById(R.id.offer_exclusion_text);
        offerImage = (ImageView) view.findViewById(R.id.offer_image);
        friendsWithOfferIcon = (ImageView) view.findViewById(R.id.friends_with_offer_icon);
        offerShareButton = (ImageButton) view.findViewById(R.id.offer_share_button);
        offerPrivateButton = (ImageButton) view.findViewById(R.id.offer_private_button);
        offerDetailsButton = (ImageButton) view.findViewById(R.id.offer_details_button);
        offerSelectedImage = (ImageView) view.findViewById(R.id.offer_selected_image);
        offerAddRemoveButton = (Button) view.findViewById(R.id.offer_add_remove_button);
        glass = view.findViewById(R.id.parentLayout);
        expandedLayout = (RelativeLayout) view.findViewById(R.id.expanded_layout);
        offerImageProgress = (ProgressBar) view.findViewById(R.id.offer_image_progress);

        // Must be false before populateView: it hides the expanded layout and opens it only when
        // offer.isExpanded asks for it.
        isExpanded = false;

        if (changedOffer != null) {
            offer = changedOffer;
            populateView();
        } else {
            offer = _offer;
            populateView();
        }

        // Fonts, tracking helpers and SHARE_TEXT are set after populateView, and nothing reached
        // from populateView reads them; only later clicks and completions do.
        customFontUtil = new CustomFontUtil(context);

        customFontUtil.setBookTypeFace(offerTitleText);
        customFontUtil.setMediumTypeFace(percentOffText);
        customFontUtil.setBookTypeFace(offerExpiresText);
        customFontUtil.setBookTypeFace(timeRemainingText);
        customFontUtil.setMediumTypeFace(offerAddRemoveButton);
        customFontUtil.setLightTypeFace(offerSubtitleText);
        customFontUtil.setLightTypeFace(offerExclusionText);
        customFontUtil.setLightTypeFace(friendsWithOfferText);
        siteCat = SiteCatalyst.getInstance();
        fbEvents = new FacebookEvents(getContext());
        SHARE_TEXT = getResources().getString(R.string.share_offer);

        // Subscribes to every card's expand broadcast so that this card can collapse when a
        // different offer is opened.
        MessageRouter.addListener(new SubscriberObject(this, "offerCardExpand"));
    }

    /**
     * Fills the whole card from the current offer and can run again on the same view through
     * setOffer. The accessibility strings are loaded first because the button drawing reached
     * through updateState reads them.
     */
    void populateView() {
        enableprivatelyAccessibility = context.getResources().getString(R.string.accessibility_private_enable_button);
        disableprivatelyAccessibility = context.getResources().getString(R.string.accessibility_private_disable_button);
        privateOfferAccessibility = context.getResources().getString(R.string.accessibility_private_offer);

        // Both prompts start from the same offer description and differ only in the appended open
        // or close hint.
        tapOpenPrompt = offer.getOfferContentDescription(getResources(), true);
        tapOpenPrompt += ". " + context.getResources().getString(R.string.accessibility_tap_open_prompt);

        tapClosePrompt = offer.getOfferContentDescription(getResources(), true);
        tapClosePrompt += ". " + context.getResources().getString(R.string.accessibility_tap_close_prompt);

        removeOfferAccessibility = context.getResources().getString(R.string.accessibility_remove_button);
        addOfferAccessibility = context.getResources().getString(R.string.accessibility_add_button);
        addPrivatelyOfferAccessibility = context.getResources().getString(R.string.accessibility_add_privately_button);

        // The added-overlay is hidden until setAddedState runs from an image callback, so a
        // recycled card does not show a stale check mark.
        if (offerSelectedImage != null) {
            offerSelectedImage.setVisibility(View.GONE);
        }

        offerTitleText.setText(offer.title);
        offerSubtitleText.setText(offer.subtitle);

        // Special messaging wins over the online flag. When neither is present the line is removed
        // with GONE rather than kept as blank space.
        if (offer.specialMessaging != null && offer.specialMessaging.length() > 0) {
            timeRemainingText.setText(offer.specialMessaging);
            timeRemainingText.setVisibility(View.VISIBLE);
        } else if (offer.redeemOnline) {
            timeRemainingText.setText("ONLINE");
            timeRemainingText.setVisibility(View.VISIBLE);
        } else {
            timeRemainingText.setVisibility(View.GONE);
        }

        if (offer.socialContext != null) {
            // The visible text is only the count. For example, 3 friends shows "3", while screen
            // readers get the two pluralised resource strings joined for a count of 3.
            if (offer.socialContext.diggedFriends.size() > 0) {
                friendsWithOfferText.setText(String.valueOf(offer.socialContext.diggedFriends.size()));
                CharSequence contentDescription = createFormattedFriendsDigMessage(offer.socialContext.diggedFriends.size());
                friendsWithOfferText.setContentDescription(contentDescription);
                friendsWithOfferText.setVisibility(View.VISIBLE);
                friendsWithOfferIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon and count's space so the rest of the row does not
                // shift.
                friendsWithOfferText.setVisibility(View.INVISIBLE);
                friendsWithOfferIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            friendsWithOfferText.setVisibility(View.INVISIBLE);
            friendsWithOfferIcon.setVisibility(View.INVISIBLE);
        }

        percentOffText.setText(offer.value);

        if (offer.details != null) {
            if (offer.details.expirationDate != null) {
                offerExpiresText.setText("expires " + offer.details.expirationDate);
                // Slashes are replaced by spaces for the spoken description, so "1/2/3" is read as
                // "1 2 3" while the visible text keeps the slashes.
                String date = offer.details.expirationDate.replace("/", " ");
                offerExpiresText.setContentDescription("expires " + date);
                offerExpiresText.setVisibility(View.VISIBLE);
            } else {
                offerExpiresText.setVisibility(View.INVISIBLE);
            }

            if (offer.details.exclusion != null) {
                offerExclusionText.setText(offer.details.exclusion);
                offerExclusionText.setContentDescription(offer.details.exclusion);
                offerExclusionText.setVisibility(View.VISIBLE);
            } else {
                offerExclusionText.setVisibility(View.GONE);
            }
        } else {
            offerExpiresText.setVisibility(View.INVISIBLE);
            offerExclusionText.setVisibility(View.GONE);
        }

        // Shows the progress spinner and hides the image until one of the load callbacks reports
        // back.
        fetchImage();

        // New listener objects replace any from an earlier populateView on the same card.
        glass.setOnClickListener(new ExpandCollapseListener());
        glass.setContentDescription(tapOpenPrompt);
        offerAddRemoveButton.setOnClickListener(new AddRemoveListener());
        offerDetailsButton.setOnClickListener(new OfferDetailsListener());
        offerPrivateButton.setOnClickListener(new PrivateOfferListener());

        addlabel = context.getString(R.string.add_offer_button);
        removelabel = context.getString(R.string.remove_offer_button);

        if (isExpanded) {
            expandedLayout.setVisibility(View.VISIBLE);
        } else {
            expandedLayout.setVisibility(View.GONE);
        }

        // Subscribes under the offer uuid so that changes to this offer made elsewhere call
        // updateOfferCard.
        setOfferChangedListener();
        offerShareButton.setVisibility(View.VISIBLE);
        offerShareButton.setClickable(true);

        // Draws the add/remove and private buttons for the offer's current state. The labels and
        // accessibility strings above must already be loaded.
        updateState(OfferStateUtil.returnState(offer));

        // Starts the expand animation directly, without broadcasting, so other cards are not
        // collapsed by this restore.
        if (offer.isExpanded) {
            expand(expandedLayout);
            isExpanded = true;
            glass.setContentDescription(tapClosePrompt);
        }

        // An already private offer keeps the private description on its lock button whatever state
        // was drawn.
        if (offer.isPrivate) {
            offerPrivateButton.setContentDescription(privateOfferAccessibility);
        }

        // Hidden offers get no share listener and no share button. Otherwise the button keeps the
        // visibility set a few lines up, unless updateState disabled it.
        if (offer.hidden) {
            offerShareButton.setVisibility(View.GONE);
        } else {
            offerShareButton.setOnClickListener(new OfferShareListener());
        }
    }

    /**
     * Builds the spoken friend count by joining two plural resources chosen by the same count.
     * Only the first has the number formatted in.
     */
    private CharSequence createFormattedFriendsDigMessage(int friendCount) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        String nFriends = getResources().getQuantityString(R.plurals.offer_details_dig_friends, friendCount, friendCount);
        String digThisOffer = getResources().getQuantityString(R.plurals.offer_details_dig_friends_suffix, friendCount);
        builder.append(nFriends).append(digThisOffer);

        return builder;
    }

    /**
     * Shows a blocking progress dialog, starts the remove request and listens for its completion
     * under the returned request id. handleRemoveOfferComplete dismisses the dialog.
     */
    private void removeOffer() {
        CustomProgress.showProgressDialog(context, context.getString(R.string.delete_offer_loading_msg), false);

        long req = dataHelper.removeOffer(offer, true);
        setRemoveOfferListeners(String.valueOf(req));
    }

    private void fetchImage() {
        offerImageProgress.setVisibility(View.VISIBLE);
        offerImage.setVisibility(View.INVISIBLE);

        // The key ties the router's image messages and the Model bitmap cache to this card's image
        // URL.
        fileKey = imageHelper.returnCWFileKey("160", offer.imageRequest.url);

        // Two router listeners, one for the loaded event and one for the error event, both keyed
        // by the image file key. They run alongside the Picasso load below, and either path can
        // finish the image.
        SubscriberObject so = new SubscriberObject();
        so.setIdentifier(fileKey);
        so.setMessageType("cwImageLoaded");
        so.setSubscriber(this);
        MessageRouter.addListener(so);

        SubscriberObject so2 = new SubscriberObject();
        so2.setIdentifier(fileKey);
        so2.setMessageType("cwImageError");
        so2.setSubscriber(this);
        MessageRouter.addListener(so2);

        final String finalUrl = ImageRequestUtil.returnCWImageUrl(offer.imageRequest);

        // Passes this card as the Target, so Picasso delivers the result to onBitmapLoaded or
        // onBitmapFailed.
        Picasso.with(context).load(finalUrl).into(this);
    }

    private void setOfferChangedListener() {
        SubscriberObject so = new SubscriberObject();
        so.setSubscriber(this);
        so.setMessageType("offerChangedAlert");
        so.setIdentifier(offer.uuid);
        MessageRouter.addListener(so);
    }

    /**
     * Both add paths register for the same completion type under their own request id, so public
     * and private adds finish in handleAddOfferComplete.
     */
    private void setAddOfferListeners(String reqID) {
        SubscriberObject so = new SubscriberObject();
        so.setSubscriber(this);
        so.setMessageType("addOfferComplete");
        so.setIdentifier(reqID);
        MessageRouter.addListener(so);
    }

    private void setRemoveOfferListeners(String reqID) {
        SubscriberObject so = new SubscriberObject();
        so.setSubscriber(this);
        so.setMessageType("removeOfferComplete");
        so.setIdentifier(reqID);
        MessageRouter.addListener(so);
    }

    private void setAddOfferPrivatelyListeners(String reqID) {
        SubscriberObject so = new SubscriberObject();
        so.setSubscriber(this);
        so.setMessageType("addOfferComplete");
        so.setIdentifier(reqID);
        MessageRouter.addListener(so);
    }

    /**
     * Rebinds the card to another offer, as when a list reuses the view. The model's changed copy
     * again wins, expansion is reset and the card is redrawn. collectionId is not updated here and
     * keeps its constructor value.
     */
    public void setOffer(Offer _offer, String _fragmentType) {
        Model model = Model.getInstance();
        pageName = _offer.pageName;
        Offer changedOffer = model.getChangedOfferById(_offer.uuid);
        if (changedOffer != null) {
            offer = changedOffer;
        } else {
            offer = _offer;
        }
        isExpanded = false;
        fragmentType = _fragmentType;
        populateView();
    }

    /**
     * Collapses with animation and restores the open prompt, without broadcasting a message.
     */
    public void performCollapse() {
        collapse(expandedLayout);
        isExpanded = false;
        glass.setContentDescription(tapOpenPrompt);
    }

    @Override
    public void handleMessageRouterMessages(MessageObject message) {
        // Image served through the router: the bitmap is read from the Model cache by fileKey. If
        // the cache has none, the spinner hides but the image stays invisible.
        if (message.getMessageType().equals("cwImageLoaded")) {
            offerImageProgress.setVisibility(View.INVISIBLE);
            Model model = Model.getInstance();
            Bitmap bmp = model.getBitmapFromCache(fileKey);
            if (bmp != null) {
                offerImage.setImageBitmap(bmp);
                offerImage.setVisibility(View.VISIBLE);
                setAddedState();
            }
        } else if (message.getMessageType().equals("cwImageError")) {
            offerImageProgress.setVisibility(View.INVISIBLE);
        } else if (message.getMessageType().equals("addOfferComplete")) {
            handleAddOfferComplete();
        } else if (message.getMessageType().equals("removeOfferComplete")) {
            handleRemoveOfferComplete();
        } else if (message.getMessageType().equals("offerChangedAlert")) {
            updateOfferCard();
        } else if (message.getMessageType().equals("offerCardExpand")) {
            // The payload holds the id of the card that just expanded. A matching id means this
            // card sent the message, so it stays open.
            int expandedOfferId = (Integer) message.getPayload().get("payloadOfferId");
            if (expandedOfferId != offer.id) {
                if (isExpanded) {
                    performCollapse();
                }
            }
        }
    }

    /**
     * An added offer dims the image to 20% opacity under the selected overlay; otherwise full
     * opacity and no overlay. It is called after each image callback, so the overlay follows the
     * loaded image.
     */
    private void setAddedState() {
        if (offer.added) {
            offerSelectedImage.setVisibility(View.VISIBLE);
            offerImage.setAlpha(0.2f);
        } else {
            offerSelectedImage.setVisibility(View.GONE);
            offerImage.setAlpha(1.0f);
        }
    }

    /**
     * Handles a change alert for this offer's uuid. The added overlay is refreshed only when the
     * model holds a changed copy, but the buttons are always redrawn.
     */
    private void updateOfferCard() {
        Model model = Model.getInstance();
        Offer changedOffer = model.getChangedOfferById(offer.uuid);

        if (changedOffer != null) {
            offer = changedOffer;
            setAddedState();
        }
        updateState(OfferStateUtil.returnState(offer));
    }

    /**
     * Runs when an add request completes. It dismisses the progress dialog, marks the cached
     * my-offers list stale and asks for a scoreboard refresh.
     */
    private void handleAddOfferComplete() {
        dismissProgress();
        Model model  = Model.getInstance();

        MyOffersResult result = model.getMyOffers();
        if (result != null) {
            result.setStale(true);
        }
        MessageObject mo = new MessageObject();
        mo.setMessageType("scoreboardUpdate");
        MessageRouter.dispatchMessage(mo);

        // Writes the page name for the source fragment onto the offer. Fragment types not listed
        // keep the page name the offer already had.
        if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_ACTIVITY)) {
            offer.pageName = "home page";
        } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_FRIEND_DETAIL)) {
            offer.pageName = "friends offer list";
        } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_SEARCH)) {
            offer.pageName = "search:results";
        } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_BROWSE)) {
            offer.pageName = "browse";
        }

        // The model's changed copy after the add replaces the card's offer. The card then
        // collapses and broadcasts a collapse, and other cards ignore that message because none of
        // them subscribe to it.
        Offer changedOffer = model.getChangedOfferById(offer.uuid);
        if (changedOffer != null) {
            offer = changedOffer;
            setAddedState();
            if (expandedLayout != null) {

                collapse(expandedLayout);
                MessageObject mo2 = new MessageObject();
                mo2.setMessageType("offerCardCollapse");
                MessageRouter.dispatchMessage(mo2);
                isExpanded = false;
                glass.setContentDescription(tapOpenPrompt);
            }

        }

        if (offer != null) {
            // The card's own pageName field from construction or setOffer decides whether the
            // collection id is sent. That same field, not offer.pageName, is the page reported.
            if (pageName.equals("list detail") && collectionId != null) {
                siteCat.trackAddOffer(pageName, "add to list", offer, collectionId);
            } else {
                siteCat.trackAddOffer(pageName, "add to list", offer, null);
            }
            this.fbEvents.trackAddOffer(offer);
        }

        // Redraws the buttons from the refreshed offer, which normally now offers removal.
        updateState(OfferStateUtil.returnState(offer));
    }

    /**
     * Runs when a remove request completes. Besides the stale flag and scoreboard refresh, it
     * dispatches "myCartwheelUpdated" so listening screens reload their lists.
     */
    private void handleRemoveOfferComplete() {
        dismissProgress();
        Model model = Model.getInstance();
        MessageObject mo = new MessageObject();
        mo.setMessageType("scoreboardUpdate");
        MessageRouter.dispatchMessage(mo);

        MyOffersResult result = model.getMyOffers();
        if (result != null) {
            result.setStale(true);
        }

        MessageObject refresh = new MessageObject();
        refresh.setMessageType("myCartwheelUpdated");
        MessageRouter.dispatchMessage(refresh);

        // Same mapping as the add path, with the barcode fragment also mapped to "my offer list".
        if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_ACTIVITY)) {
            offer.pageName = "home page";
        } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_FRIEND_DETAIL)) {
            offer.pageName = "friends offer list";
        } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_SEARCH)) {
            offer.pageName = "search:results";
        } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_BARCODE)) {
            offer.pageName = "my offer list";
        } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_BROWSE)) {
            offer.pageName = "browse";
        }

        if (offer != null) {
            // In the list-detail case the card's pageName is reported; otherwise the page name
            // just written onto the offer is used.
            if (pageName.equals("list detail") && collectionId != null) {
                siteCat.trackRemoveOffer(pageName, "Remove from List", offer, collectionId);
            } else {
                siteCat.trackRemoveOffer(offer.pageName, "Remove from List", offer, null);
            }
        }

        Offer changedOffer = model.getChangedOfferById(offer.uuid);
        if (changedOffer != null) {
            offer = changedOffer;
            setAddedState();
            if (expandedLayout != null) {

                collapse(expandedLayout);
                MessageObject mo2 = new MessageObject();
                mo2.setMessageType("offerCardCollapse");
                MessageRouter.dispatchMessage(mo2);
                isExpanded = false;
                glass.setContentDescription(tapOpenPrompt);
            }

        }
        updateState(OfferStateUtil.returnState(offer));
        // Put back after the offer may have been replaced by the model's copy, so later tracking
        // from this card still reports the list-detail page and collection id.
        if (isCollectionDetails) {
            offer.pageName = "list detail";
            offer.offerListType = collectionId;
        }
    }

    public void dismissProgress() {
        CustomProgress.removeProgressDialog();
    }

    /**
     * Measures the layout's natural height, starts it at 0 height and grows it over 250 ms. When
     * done it announces the opened prompt for accessibility services.
     */
    public void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targtetHeight = v.getMeasuredHeight();
        glass.setFocusable(false);
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation expandAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height follows the interpolated fraction: with a target of 200 px it is 100 px
                // at 0.5. The last frame switches to WRAP_CONTENT so later content changes can
                // resize the layout.
                v.getLayoutParams().height = interpolatedTime == 1
                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : (int) (targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        expandAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AccessibilityHelper.announce(v, context.getResources().getString(R.string.accessibility_offer_opened_prompt));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        expandAnimation.setDuration(250);
        v.startAnimation(expandAnimation);
    }

    /**
     * Shrinks from the last measured height to nothing over 250 ms, then hides the view with GONE.
     */
    public void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();
        Animation collapseAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // For example, from 200 px at 0.25 the height is 200 - 50 = 150. The cast
                    // truncates, so at 0.33 it is 200 - 66 = 134.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        collapseAnimation.setDuration(250);
        v.startAnimation(collapseAnimation);

    }

    // Button state codes as returned by OfferStateUtil.returnState
    private void updateState(int buttonState) {

        // Each code selects one drawing routine. 99 and 111 both disable the add button, and any
        // other value leaves the buttons as they were.
        switch (buttonState) {

            case 11:
                drawRemovePrivateState();
                break;
            case 22:
                drawRemoveState();
                break;
            case 33:
                drawRemovePrivateDisabledState();
                break;
            case 44:
                drawRemoveLimitReached();
                break;
            case 55:
                setAddPrivatelyTGT();
                break;
            case 66:
                setAddPrivatelyButtons();
                break;
            case 77:
                drawAddPrivateDisabledState();
                break;
            case 88:
                drawAddState();
                break;
            case 99:
                setAddButtonDisabled();
                break;
            case 111:
                setAddButtonDisabled();
                break;
            default:
                break;

        }
    }

    /**
     * Remove button on red with a locked, non-clickable private icon.
     */
    private void drawRemovePrivateState() {
        setButtonTextRemove();

        offerPrivateButton.setImageResource(R.drawable.private_icon_locked);
        offerPrivateButton.setClickable(false);

        offerAddRemoveButton.setBackgroundColor(context.getResources().getColor(R.color.eden_red));
    }

    private void drawRemoveState() {
        setButtonTextRemove();

        offerPrivateButton.setClickable(false);
        offerPrivateButton.setImageResource(R.drawable.private_icon);
        offerAddRemoveButton.setBackgroundColor(context.getResources().getColor(R.color.eden_red));
    }

    /**
     * Remove label, with the private button hidden and disabled. The background colour is left as
     * it was.
     */
    private void drawRemovePrivateDisabledState() {
        setButtonTextRemove();
        offerPrivateButton.setClickable(false);
        offerPrivateButton.setVisibility(View.GONE);
    }

    /**
     * Remove label on red. The private button keeps whatever state it had.
     */
    private void drawRemoveLimitReached() {
        setButtonTextRemove();

        offerAddRemoveButton.setBackgroundColor(context.getResources().getColor(R.color.eden_red));
    }

    /**
     * Add label, with the private button hidden and disabled.
     */
    private void drawAddPrivateDisabledState() {
        offerPrivateButton.setClickable(false);
        offerPrivateButton.setVisibility(View.GONE);
        setButtonTextAdd();
    }

    /**
     * Plain add state: red add button and a visible, clickable private toggle showing the unlocked
     * icon.
     */
    private void drawAddState() {
        setAddButtons();
        offerPrivateButton.setVisibility(View.VISIBLE);
        offerPrivateButton.setClickable(true);
        offerAddRemoveButton.setBackgroundColor(context.getResources().getColor(R.color.eden_red));
    }

    /**
     * The tag, not the label, drives AddRemoveListener, so the label text can change without
     * breaking the click handling.
     */
    private void setButtonTextRemove() {
        offerAddRemoveButton.setClickable(true);
        offerAddRemoveButton.setText(removelabel);
        offerAddRemoveButton.setContentDescription(removeOfferAccessibility);
        offerAddRemoveButton.setTag("REMOVE");
    }

    private void setButtonTextAdd() {
        offerAddRemoveButton.setClickable(true);
        offerAddRemoveButton.setContentDescription(this.addOfferAccessibility);
        offerAddRemoveButton.setText(addlabel);
        offerAddRemoveButton.setTag("ADD");
    }

    /**
     * Add button tagged for a private add, so the add click takes the private request path. The
     * spoken description is replaced after setButtonTextAdd sets the plain one. The lock stays
     * clickable, to switch back to a plain add, only while the offer is not already private.
     */
    private void setAddPrivatelyButtons() {
        setButtonTextAdd();
        offerAddRemoveButton.setContentDescription(this.addPrivatelyOfferAccessibility);
        isAddPrivately = true;
        offerAddRemoveButton.setTag("ADD_PRIVATE");
        offerPrivateButton.setVisibility(View.VISIBLE);
        offerPrivateButton.setImageResource(R.drawable.private_icon_locked);
        offerAddRemoveButton.setBackgroundColor(context.getResources().getColor(R.color.eden_red));
        if (offer.isPrivate) {
            offerPrivateButton.setClickable(false);
        } else {
            offerPrivateButton.setClickable(true);
        }
    }

    /**
     * Same as the private-add state but with the private toggle hidden and disabled.
     */
    private void setAddPrivatelyTGT() {
        setAddPrivatelyButtons();
        offerPrivateButton.setVisibility(View.GONE);
        offerPrivateButton.setClickable(false);
        offerAddRemoveButton.setBackgroundColor(context.getResources().getColor(R.color.eden_red));
    }

    public boolean isCardExpanded() {
        return isExpanded;
    }

    /**
     * Clears the private-add flag so the private toggle next switches into private mode.
     */
    private void setAddButtons() {
        setButtonTextAdd();
        isAddPrivately = false;
        offerPrivateButton.setImageResource(R.drawable.private_icon);
    }

    /**
     * Grey, non-clickable expired button. It also hides and disables the private and share
     * buttons.
     */
    private void setAddButtonDisabled() {
        offerAddRemoveButton.setBackgroundColor(context.getResources().getColor(R.color.eden_grey_2));
        offerAddRemoveButton.setText(R.string.add_offer_button_expired);
        offerAddRemoveButton.setContentDescription(getResources().getString(R.string.accessibility_expired_button));
        offerAddRemoveButton.setClickable(false);
        offerPrivateButton.setClickable(false);
        offerPrivateButton.setVisibility(View.GONE);
        offerShareButton.setClickable(false);
        offerShareButton.setVisibility(View.GONE);
    }

    /**
     * Toggles the card. Expanding sets the page name for the fragment and tracks the offer click.
     * Both directions broadcast, but only the expand message carries the offer id.
     */
    private class ExpandCollapseListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            MessageObject mo = new MessageObject();
            if (isExpanded) {
                collapse(expandedLayout);
                isExpanded = false;
                glass.setContentDescription(tapOpenPrompt);
                mo.setMessageType("offerCardCollapse");
            } else {
                expand(expandedLayout);
                isExpanded = true;
                glass.setContentDescription(tapClosePrompt);
                mo.setMessageType("offerCardExpand");
                if (offer != null) {
                    // The activity fragment keeps the offer's current page name. The collection
                    // fragment also records the collection id and sets isCollectionDetails for the
                    // remove path.
                    if(!fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_ACTIVITY)) {
                        if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_FRIEND_DETAIL)) {
                            offer.pageName = "friends offer list";
                        } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_SEARCH)) {
                            offer.pageName = "search:results";
                        } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_COLLECTION)) {
                            isCollectionDetails = true;
                            offer.pageName = "list detail";
                            offer.offerListType = collectionId;
                        } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_BARCODE)) {
                            offer.pageName = "my offer list";
                        }
                    }
                    // Browse tracking also sends the model's selected browse categories.
                    if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_BROWSE)) {
                        siteCat.trackOfferFlip(offer.pageName, "offer click", offer, model.getBrowseSelectedCategories(), "browse");
                    } else {
                        siteCat.trackOfferFlip(offer.pageName, "offer click", offer);
                    }
                    HashMap<String, Object> payload = new HashMap<String, Object>();
                    payload.put("payloadOfferId", offer.id);
                    mo.setPayload(payload);
                }

            }
            MessageRouter.dispatchMessage(mo);
        }
    }

    /**
     * Chooses the action from the tag set by updateState: "ADD", "REMOVE" or "ADD_PRIVATE".
     */
    private class AddRemoveListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v instanceof Button) {
                Button btn = (Button) v;
                if (btn.getTag().equals("ADD")) {
                    // A full list sends no request. The model records the offer and whether it was
                    // a private add, and the router broadcasts "offerListFull".
                    if (model.isListFull()) {
                        model.setOfferListFull(offer, false);
                        MessageObject mo = new MessageObject();
                        mo.setMessageType("offerListFull");
                        MessageRouter.dispatchMessage(mo);
                    } else if(SocialSavingsApplication.isConnected()) {
                        CustomProgress.showProgressDialog(context, context.getString(R.string.add_offer_loading_msg), false);

                        // The second argument is the private flag (false here, true in the private
                        // branch). The returned request id keys the completion listener.
                        long req = dataHelper.addOffer(offer, false, true);
                        setAddOfferListeners(String.valueOf(req));
                    } else {
                        ToastUtils.showNoNetworkToast();
                    }
                } else if (btn.getTag().equals("REMOVE")) {
                    // For an offer at its limit the remove runs only after the dialog's confirm
                    // callback, and only when the context is a FragmentActivity. This path does
                    // not check connectivity first.
                    if (offer.limitReached) {
                        if (context instanceof FragmentActivity) {
                            FragmentActivity activity = (FragmentActivity)context;
                            OfferLimitReachedDialogFragment dialog = new OfferLimitReachedDialogFragment();
                            dialog.show(activity.getSupportFragmentManager(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                removeOffer();
                                            }
                                        },
                                        null);
                        }
                    } else if (SocialSavingsApplication.isConnected()) {
                        removeOffer();
                    } else {
                        ToastUtils.showNoNetworkToast();
                    }
                } else if (btn.getTag().equals("ADD_PRIVATE")) {
                    if (model.isListFull()) {
                        model.setOfferListFull(offer, true);
                        MessageObject mo = new MessageObject();
                        mo.setMessageType("offerListFull");
                        MessageRouter.dispatchMessage(mo);
                    } else if(SocialSavingsApplication.isConnected()) {
                        CustomProgress.showProgressDialog(context, context.getString(R.string.add_offer_loading_msg), false);

                        long req = dataHelper.addOffer(offer, true, true);
                        setAddOfferPrivatelyListeners(String.valueOf(req));
                    } else {
                        ToastUtils.showNoNetworkToast();
                    }
                }
            }
        }
    }

    /**
     * Broadcasts a navigation request carrying the offer object itself as payload.
     */
    private class OfferDetailsListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            MessageObject mo = new MessageObject();
            mo.setMessageType("navigateOfferDetail");

            HashMap<String, Object> payload = new HashMap<String, Object>();
            payload.put("payloadDataKey", offer);
            mo.setPayload(payload);

            MessageRouter.dispatchMessage(mo);
        }

    }

    private class OfferShareListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // offer.value is substituted into the share format string. The image URL is built the
            // same way as in fetchImage.
            String shareText = String.format(SHARE_TEXT, offer.value);
            String imageUrl = ImageRequestUtil.returnCWImageUrl(offer.imageRequest);

            MessageObject mo = new MessageObject();
            mo.setMessageType("share");
            HashMap<String, Object> payload = new HashMap<String, Object>();
            payload.put("payloadShareText", shareText);
            payload.put("payloadShareUrl", offer.facebookURL);
            payload.put("payloadShareImage", imageUrl);
            mo.setPayload(payload);
            MessageRouter.dispatchMessage(mo);
            SiteCatalyst siteCat = SiteCatalyst.getInstance();
            // The tracked page name starts as the browse constant's value and is replaced when the
            // fragment type matches one of the listed types.
            String type = SortableOfferCardFragment.FRAGMENT_TYPE_BROWSE;
            if (fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_SEARCH)) {
                type = "search:results";
            } else if (fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_BROWSE)) {
                type = "browse";
            } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_COLLECTION)){
                type = "list detail";
            } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_ACTIVITY)){
                type = "activity feed";
            } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_FRIEND_DETAIL)){
                type = "friends offer list";
            } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_TRENDING)){
                type = "trending";
            } else if(fragmentType.equals(SortableOfferCardFragment.FRAGMENT_TYPE_BARCODE)){
                type = "my offer list";
            }
            siteCat.trackShareOffer(type, "share offer", String.valueOf(offer.id));
        }

    }

    /**
     * Toggles between a private and a public add. The first tap ever also shows an explanation
     * dialog.
     */
    private class PrivateOfferListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // A "tutorial" preference flag ensures the explanation is shown once per install.
            SharedPreferences sharedPrefs = context.getSharedPreferences("tutorial", Context.MODE_PRIVATE);
            boolean seen = sharedPrefs.getBoolean("menu_first_private_offer_lock", false);
            if (!seen) {
                CommonUIUtils.showAlertDialog(context, R.string.private_dialog_message, R.string.private_dialog_title);
                if (sharedPrefs != null) {
                    sharedPrefs.edit().putBoolean("menu_first_private_offer_lock", true).commit();
                }
            }
            // The flag is flipped and the state recomputed from the new private choice, the limit
            // and added flags. The drawing method updateState picks can set isAddPrivately again,
            // so the flag ends up matching the state actually drawn.
            if (isAddPrivately) {
                // update button
                isAddPrivately = false;
                offerPrivateButton.setContentDescription(enableprivatelyAccessibility);
                updateState(OfferStateUtil.returnState(false, offer.limitReached, offer.added));
            } else {
                // update button
                isAddPrivately = true;
                offerPrivateButton.setContentDescription(disableprivatelyAccessibility);
                updateState(OfferStateUtil.returnState(true, offer.limitReached, offer.added));
            }
            // An already private offer always keeps the private description, overriding the
            // enable/disable text set above.
            if (offer.isPrivate) {
                offerPrivateButton.setContentDescription(privateOfferAccessibility);
            }
        }

    }

    /**
     * These accessibility strings are loaded at the start of each populateView and read by the
     * button drawing and click handlers.
     */
    private String addOfferAccessibility;
    private String removeOfferAccessibility;
    private String addPrivatelyOfferAccessibility;
    private String privateOfferAccessibility;
    private String enableprivatelyAccessibility;
    private String disableprivatelyAccessibility;
    private String tapOpenPrompt;
    private String tapClosePrompt;

    /**
     * On failure the image view is shown anyway with whatever it already holds, and the spinner is
     * removed.
     */
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        offerImage.setVisibility(View.VISIBLE);
        offerImageProgress.setVisibility(View.GONE);
        setAddedState();
    }

    /**
     * Picasso path: shows the bitmap, removes the spinner and reapplies the added overlay and
     * dimming.
     */
    @Override
    public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {
        offerImage.setImageBitmap(bmp);
        offerImage.setVisibility(View.VISIBLE);
        offerImageProgress.setVisibility(View.GONE);
        setAddedState();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // Not needed at this time
    }

    /**
     * Identity equality matches the inherited hashCode, so two cards showing the same offer never
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }
}
