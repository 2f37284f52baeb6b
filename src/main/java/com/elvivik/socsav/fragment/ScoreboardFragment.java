/*
 * Shows two status lines in the scoreboard: how many offers the user has added out of those
 * earned, and a count line for the current browse category, search query or collection. The
 * fragment subscribes to five MessageRouter message types on each resume and unsubscribes on each
 * pause, so it reacts only while resumed. handleMessageRouterMessages posts every update to the UI
 * thread. There the update methods build a SpannableStringBuilder with a bold prefix, from the
 * model or the message payload, and set it on the matching TextView. The added-offers line is also
 * refreshed directly on resume.
 */
package com.elvivik.socsav.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.model.CategoryOffersResponse;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.OfferListDetails;
import com.elvivik.socsav.util.CustomFontUtil;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;

import java.util.ArrayList;
import java.util.HashMap;

public class ScoreboardFragment extends Fragment implements IMessageSubscriber {

    private ViewGroup content;
    /**
     * Shows the "filled/earned added" line; assigned in onCreateView and written only by
     * updateMyOfferStatus.
     */
    private TextView spotStatus;
    /**
     * Shared by the browse, search and collection updates, so the update that arrives last decides
     * its text; clearCategorySearchStatus empties it.
     */
    private TextView categorySearchStatus;
    private CustomFontUtil customFontUtil;

    /**
     * Rebuilt on every resume by setListeners; removeListeners walks it on pause to unregister
     * each entry with MessageRouter.
     */
    private ArrayList<SubscriberObject> subscriberList;
    /**
     * Recomputed from the user metadata on each updateMyOfferStatus call; null when the metadata
     * or the value is missing.
     */
    private String totalEarned;
    private String totalFilled;
    private Model model;

    // LIFECYCLE ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, because onCreateView applies its light typeface to
        // both status views.
        customFontUtil = new CustomFontUtil(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters on pause so the router stops calling into this fragment while it is not in
        // the foreground; onResume registers a new set.
        removeListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        super.onResume();
        // Subscribes again to the five message types, then refreshes the added-offers line so it
        // reflects metadata that changed while paused.
        setListeners();
        updateMyOfferStatus();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final
                             Bundle savedInstanceState) {

        // Inflated without attaching to the container; the fragment manager adds the returned
        // view.
        content = (ViewGroup) inflater.inflate(R.layout.scoreboard, container, false);

        spotStatus = (TextView) content.findViewById(R.id.slot_status);
        categorySearchStatus = (TextView) content.findViewById(R.id.count_status);

        customFontUtil.setLightTypeFace(spotStatus);
        customFontUtil.setLightTypeFace(categorySearchStatus);

        return content;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setListeners() {
        // A fresh list on each call, so the entries from the previous resume are not registered a
        // second time.
        subscriberList = new ArrayList<SubscriberObject>();

        createSubscriber("scoreboardUpdate");
        createSubscriber("scoreboardBrowseUpdate");
        createSubscriber("scoreboardSearchResultsUpdate");
        createSubscriber("scoreboardCollectionUpdate");
        createSubscriber("scoreboardClearCategories");

        // Registers the whole batch in one call; handleMessageRouterMessages then receives
        // messages of these types.
        MessageRouter.addListenerList(subscriberList);
    }

    /**
     * Wraps this fragment as the subscriber for one message type and queues it in subscriberList
     * for setListeners to register.
     */
    private void createSubscriber(final String messageType) {
        final SubscriberObject so = new SubscriberObject();
        so.setMessageType(messageType);
        so.setSubscriber(this);

        subscriberList.add(so);
    }

    private void removeListeners() {
        // The list is null before the first onResume; in that case nothing was registered, so
        // there is nothing to remove.
        if (subscriberList != null && !subscriberList.isEmpty()) {
            for (SubscriberObject so : subscriberList) {
                MessageRouter.removeListener(so);
            }
        }
    }


    /**
     * Fetches the Model singleton on first use and caches it in the field for later calls.
     */
    private Model getModel() {
        if (model == null) {
            model = Model.getInstance();
        }
        return model;
    }

    /**
     * Builds both the visible and the spoken form of the added-offers line from the user metadata;
     * nothing changes unless both totals are present and the view exists. Example: totalFilled
     * "12" and totalEarned "40" give the text "12/40 added" with "12/40" bold, and the content
     * description "12 out of 40 offers added".
     */
    public void updateMyOfferStatus() {

        SpannableStringBuilder sb = new SpannableStringBuilder();
        StringBuilder accessibleSb = new StringBuilder();
        StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);

        // Both totals come from the same metadata object; when it is null, both stay null and the
        // view keeps its previous text.
        totalFilled = getModel().getUserMetaData() != null ? getModel().getUserMetaData()
                .totalFilled : null;
        totalEarned = getModel().getUserMetaData() != null ? getModel().getUserMetaData()
                .totalEarned : null;

        if (totalEarned != null && totalFilled != null) {
            if (spotStatus != null) {
                sb.append(totalFilled);
                accessibleSb.append(totalFilled);
                sb.append("/");
                accessibleSb.append(" out of ");
                sb.append(totalEarned);
                accessibleSb.append(totalEarned);
                sb.append(" added");
                accessibleSb.append(" offers added");
                // Bolds the first five characters, which are exactly the fraction when both totals
                // have two digits, as in "12/40".
                sb.setSpan(bss, 0, 5,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                spotStatus.setText(sb);
                // Gives screen readers the worded form instead of the slash notation.
                spotStatus.setContentDescription(accessibleSb);
            }
        }
    }

    /**
     * Builds the browse count line from the model's category offers meta, not from the message.
     * The meta is cast to CategoryOffersResponseMeta; its count gives the number and its category,
     * when present, gives the name. With no category the line reads, for example, "25 offers in
     * all"; with one it reads "25 offers in Shoes".
     */
    private void updateBrowseCount(final MessageObject message) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);

        String count = null;
        String category = null;


        // getCategoryOffers() must be non-null here; only its meta is checked.
        if (getModel().getCategoryOffers().meta != null) {
            count = String.valueOf(((CategoryOffersResponse.CategoryOffersResponseMeta) getModel()
                    .getCategoryOffers().meta).count);
        }

        if (getModel().getCategoryOffers().meta != null
                && ((CategoryOffersResponse.CategoryOffersResponseMeta) getModel()
                .getCategoryOffers().meta).category != null) {
            category = ((CategoryOffersResponse.CategoryOffersResponseMeta) getModel()
                    .getCategoryOffers().meta).category.name;
        }

        // A missing count leaves sb empty and the view unchanged, whatever the category.
        if (category == null && count != null) {
            sb.append(count);
            sb.append(" offers in all");
        } else if (count != null) {
            sb.append(count);
            sb.append(" offers in ");
            sb.append(category);
        }

        // The bold span needs the count text to be present
        if (categorySearchStatus != null && count != null) {

            // For a two-digit count, the ten characters cover the count and the word "offers": "25
            // offers in all" bolds "25 offers ".
            sb.setSpan(bss, 0, 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            categorySearchStatus.setText(sb);
            categorySearchStatus.setFocusable(true);
        }
    }

    /**
     * Builds the search-result line from the message's string payload rather than the model. Both
     * the "searchResultsCount" and "searchResultsQuery" entries must be present. The count must
     * also parse as an integer, or Integer.valueOf throws NumberFormatException.
     */
    private void updateSearchResultCount(final MessageObject message) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);

        HashMap<String, String> map;
        String count = null;
        String query = null;

        if (message != null) {
            map = message.getStringPayload();

            if (map != null) {
                if (map.containsKey("searchResultsCount")) {
                    count = map.get("searchResultsCount");
                }

                if (map.containsKey("searchResultsQuery")) {
                    query = map.get("searchResultsQuery");
                }

                if (count != null && query != null && categorySearchStatus != null) {
                    sb.append(count);
                    // Uses the singular only for exactly one result: "1" gives "1 offer", "12"
                    // gives "12 offers".
                    sb.append(Integer.valueOf(count) == 1 ? " offer" : " offers");
                    sb.append(" for \"");
                    sb.append(query);
                    sb.append("\"");
                    // Nine characters: for 12 offers for "boots", the bold part is "12 offers".
                    sb.setSpan(bss, 0, 9, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    categorySearchStatus.setText(sb);
                    categorySearchStatus.setFocusable(true);
                    // Moves accessibility focus to the line so screen readers announce the new
                    // result count; the browse and collection updates don't send this event.
                    categorySearchStatus.sendAccessibilityEvent(AccessibilityEvent
                            .TYPE_VIEW_FOCUSED);
                }
            }
        }
    }

    /**
     * Builds the collection line from the model, looked up by the "collectionId" entry of the
     * message payload; message must be non-null. The line is written only when the model reports
     * the collection as loaded and it has an offer list. Example: 15 offers in a collection named
     * "Summer" give "15 offers in Summer", with "15 offers " bold.
     */
    private void updateCollectionCount(final MessageObject message) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);

        HashMap<String, String> map = message.getStringPayload();

        if (map != null && map.containsKey("collectionId")) {
            String collectionId = map.get("collectionId");
            // An id the model hasn't loaded yet leaves the line unchanged.
            if (getModel().hasLoadedCollection(collectionId)) {
                OfferListDetails collectionList =
                        getModel().getCollectionById(collectionId);


                if (collectionList != null && collectionList.offers != null &&
                        categorySearchStatus != null) {
                    String collectionTitle = collectionList.offerList.name;
                    sb.append(Integer.toString(collectionList.offers.size()));
                    sb.append(" offers in ");
                    sb.append(collectionTitle);
                    sb.setSpan(bss, 0, 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    categorySearchStatus.setText(sb);
                    categorySearchStatus.setFocusable(true);
                }
            }
        }
    }

    /**
     * Public so other code can empty the line; it is also reached through the
     * "scoreboardClearCategories" message.
     */
    public void clearCategorySearchStatus() {
        if (categorySearchStatus != null) {
            categorySearchStatus.setText("");
            // Not focusable while empty, so accessibility navigation skips the blank view.
            categorySearchStatus.setFocusable(false);
        }
    }

    // IMESSAGESUBSCRIBER //////////////////////////////////////////////////////////////////////////

    @Override
    public void handleMessageRouterMessages(final MessageObject message) {
        // Each branch posts its work through runOnUiThread so the view changes run on the UI
        // thread, whichever thread delivers the message; message types other than these five are
        // ignored.
        if (message.getMessageType().equals("scoreboardUpdate")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMyOfferStatus();
                }
            });
        } else if (message.getMessageType().equals("scoreboardBrowseUpdate")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBrowseCount(message);
                }
            });
        } else if (message.getMessageType().equals("scoreboardSearchResultsUpdate")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateSearchResultCount(message);
                }
            });
        } else if (message.getMessageType().equals("scoreboardCollectionUpdate")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCollectionCount(message);
                }
            });
        } else if (message.getMessageType().equals("scoreboardClearCategories")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clearCategorySearchStatus();
                }
            });
        }
    }
}
