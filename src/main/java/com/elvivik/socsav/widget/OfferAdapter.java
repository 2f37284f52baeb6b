package com.elvivik.socsav.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;

import com.elvivik.socsav.R;
import com.elvivik.socsav.accessibility.AccessibilityHelper;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.SocialContext;
import com.elvivik.socsav.view.IFriendActionListener;
import com.elvivik.socsav.view.OfferCardFrontViewHolder;
import com.lanvenix.util.view.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Offer adapter that keeps per-position hidden flags and a uuid-to-position index filled in
 * lazily.
 */
public class OfferAdapter extends AListAdapter<Offer> implements IOfferAdapter {
    
    protected final Context context;
    private IFriendActionListener friendActionListener;
    private boolean loaded = false;
    private SparseBooleanArray offerHiddenFlags;
    private Map<String, Integer> offerIndex;
    /**
     * Positions below dirtyIndex are in offerIndex; positions from it onward are not indexed yet.
     */
    private int dirtyIndex;
    
    private final int offerImageSide;
    
    public OfferAdapter(final Context context) {
        this.context = context;
        // Pixel size read once and used as both image width and height.
        this.offerImageSide = context.getResources().getDimensionPixelSize(R.dimen.offer_image_side);
        
        this.offerHiddenFlags = new SparseBooleanArray();
        this.offerIndex = new HashMap<String, Integer>();
        this.dirtyIndex = 0;
    }
    
    /**
     * Set the callback to broadcast friend action events.
     * 
     * @param friendActionListener
     */
    @Override
    public void setFriendActionListener(final IFriendActionListener friendActionListener) {
        this.friendActionListener = friendActionListener;
    }
    
    /**
     * Clears and resets the list of offer hidden flags,
     * sets the data for the base adapter and resets the offer index.
     */
    @Override
    public void setData(final List<Offer> data) {
        this.loaded = true;
        
        // Old hidden flags and index entries refer to the old list's positions, so both are reset
        // before the new list is installed.
        this.offerHiddenFlags.clear();
        resetIndex();
        
        super.setData(data);
    }
    
    /**
     * Clears and resets the list of offer hidden flags
     * and resets the offer index.
     */
    @Override
    public void clearData() {
        // The base data is cleared first, then the flags and index are reset with it.
        super.clearData();
        
        this.loaded = false;
        this.offerHiddenFlags.clear();
        resetIndex();
    }
    
    /**
     * Hides the offer item at the given position.
     * 
     * @param position index offset to hide
     */
    @Override
    public void hide(final int position) {
        // Does not notify; the change appears on the next getView.
        if (this.offerHiddenFlags != null) {
            this.offerHiddenFlags.put(position, true);
        }
    }
    
    /**
     * Shows the offer item at the given position.
     * 
     * @param position index offset to show
     */
    @Override
    public void unhide(final int position) {
        if (this.offerHiddenFlags != null) {
            this.offerHiddenFlags.put(position, false);
        }
    }
    
    /**
     * Checks if the list of offers contains the given offer.
     * 
     * @param offerUuid offer identifier
     * 
     * @return true if the list of offers contains the given offer
     */
    @Override
    public boolean contains(final String offerUuid) {
        return indexOfKey(offerUuid) >= 0;
    }
    
    /**
     * Removes the given offer from the list of offers.
     *  
     * @param oldGalleryOffer old offer to remove from the list of offers
     * 
     * @return true if the old offer was removed successfully
     */
    @Override
    public boolean removeOffer(final Offer oldGalleryOffer) {
        boolean removed = false;
        final List<Offer> data = getData();
        if ((oldGalleryOffer != null) && (data != null) && !data.isEmpty()) {
            final String key = getKey(oldGalleryOffer);
            final int offerPosition = indexOfKey(key);
            if (offerPosition >= 0) {
                removeItem(offerPosition);
                notifyDataSetChanged();
                removed = true;
            }
        }
        return removed;
    }
    
    /**
     * Removes the offer at the given position from the list of offers
     * and it's visibility state.
     *  
     * @param position the index to remove
     * 
     * @return the offer at the given position
     */
    @Override
    public Offer removeItem(final int position) {
        final Offer offer = super.removeItem(position);
        final SparseBooleanArray shiftedFlags = new SparseBooleanArray();
        for (int i = 0; i < this.offerHiddenFlags.size(); i++) {
            final int flagPosition = this.offerHiddenFlags.keyAt(i);
            if (flagPosition != position) {
                shiftedFlags.put(flagPosition > position ? flagPosition - 1 : flagPosition,
                    this.offerHiddenFlags.valueAt(i));
            }
        }
        this.offerHiddenFlags = shiftedFlags;
        // A removal shifts every later position, so the whole index is dropped and rebuilt from 0
        // on the next lookup.
        resetIndex();
        return offer;
    }
    
    /**
     * Adds the given offer to the list of offers.  If the offer is already
     * in the list of offers, the existing offer is updated in the list of offers.
     *  
     * @param offer offer to add to the list of offers
     * 
     * @return the offer position of the added offer
     */
    @Override
    public int addItem(final Offer offer) {
        int offerIndex = -1;
        if (offer != null) {
            // A duplicate uuid updates the offer in place and returns its existing position.
            offerIndex = indexOfKey(getKey(offer));
            if (offerIndex < 0) {
                offerIndex = super.addItem(offer);
            } else {
                updateOffer(offer);
            }
            // The flag is put to false for new and existing offers, so re-adding a hidden offer
            // makes it visible.
            this.offerHiddenFlags.append(offerIndex, false);            
            notifyDataSetChanged();
        }
        return offerIndex;
    }
    
    /**
     * Updates the given offer in the list of offers.
     *  
     * @param galleryOffer offer to update
     * 
     * @return true if the offer was updated in the list of offers
     */
    @Override
    public boolean updateOffer(final Offer galleryOffer) {
        boolean updated = false;
        // Returns false for a null offer, a null uuid, or empty data.
        if ((galleryOffer != null) && (galleryOffer.uuid != null) && (getData() != null) && !getData().isEmpty()) {
            final int offerPosition = indexOfKey(galleryOffer.uuid);
            if (offerPosition >= 0) {
                // The same uuid stays at the same position, so the index stays valid without a
                // reset.
                setItemAt(offerPosition, galleryOffer);
                notifyDataSetChanged();
                updated = true;
            }
        }
        return updated;
    }
    
    /**
     * Attempts to find the index of the Offer with the given key.
     * 
     * @param key Offer key
     * 
     * @return index of the offer with the given key; -1 if not found
     */
    public int indexOfKey(final String key) {
        // First indexes items appended since the last lookup. For example, with 10 items indexed
        // and 2 added, only positions 10 and 11 are added.
        updateIndex(dirtyIndex);
        
        final Integer position = this.offerIndex.get(key);
        return position != null ? position : -1;
    }
    
    /**
     * Reset the item index and dirty index bookmark.
     */
    private void resetIndex() {
        this.offerIndex.clear();
        dirtyIndex = 0;
    }
    
    /**
     * Re-index all items from the given index onward. 
     * 
     * @param startIndex start index
     */
    private void updateIndex(final int startIndex) {
        final List<Offer> data = getData();
        if (data != null) {
            for (int i = startIndex, count = data.size(); i < count; i++) {
                // If uuids repeat, the later position overwrites the earlier one.
                offerIndex.put(getKey(data.get(i)), i);
            }
            dirtyIndex = data.size();
        }
    }
    
    /**
     * Fetch the given item's key value.
     * 
     * @param item item
     * 
     * @return the id for the given item
     */
    public static String getKey(final Offer item) {
        // A null item gives a null key.
        return item != null ? item.uuid : null;
    }
    
    protected final Context getContext() {
        return context;    
    }
    
    protected final boolean isLoaded() {
        return loaded;
    }
    
    @Override
    protected View getView(final int position, final View convertView) {
        final Offer offer = getItem(position);
        final int viewType = getItemViewType(position);
        final View view = inflateOrConvertView(viewType, convertView);
        
        final OfferCardFrontViewHolder holder = (OfferCardFrontViewHolder) view.getTag();
        // Only non-empty offers are drawn; other positions keep the card's current content.
        if ((offer != null) && !offer.isEmptySlot) {
            holder.drawStandardCard(context.getResources(), offer, this.friendActionListener);
            holder.loadOfferImage(offer, this.offerImageSide, this.offerImageSide);
        }
        
        // Hidden positions stay in the layout as INVISIBLE and keep their space.
        view.setVisibility(offerHiddenFlags.get(position) ? View.INVISIBLE : View.VISIBLE);
        
        attachAccessibleContentDescription(view, holder, offer);
        return view;
    }
    
    /**
     * Attaches human-readable content descriptions to the view and any buttons 
     * inside of it, if accessibility is enabled on this device and the offer is non-null.
     * @param view
     * @param holder the view's OfferCardFrontViewHolder, which contains information about its card details.
     * @param offer the Offer containing the information to be presented on the card.
     */
    private static void attachAccessibleContentDescription(final View view, final OfferCardFrontViewHolder holder,
        final Offer offer) {
        // Descriptions are set only when accessibility is enabled.
        if (AccessibilityHelper.isEnabled() && (offer != null) && (holder != null)) {
            final Resources res = view.getResources();
            final SocialContext socialContext = offer.socialContext;
            
            // The social context button gets a label only when it has a friend, a positive count
            // and a non-blank verb.
            if ((socialContext != null) && (socialContext.friend != null) && (socialContext.count > 0)
                    && StringUtils.isNotBlank(socialContext.verb)) {
                holder.socialContext.setFocusable(true);
                final String buttonMessage = res.getString(
                    R.string.accessibility_social_context_button, socialContext.friend.getName());
                ViewUtils.setContentDescription(holder.socialContext, buttonMessage);
            }
            ViewUtils.setContentDescription(view, offer.getOfferContentDescription(res, true));
        }
    }
    
    /**
     * Inflate a new view or return the given view, if filled.
     * 
     * @param viewType view type id
     * @param convertView given view, possibly filled
     * 
     * @return an inflated view if convertView is null; otherwise, return convertView
     */
    protected View inflateOrConvertView(final int viewType, final View convertView) {
        View v = convertView;
        if (convertView == null) {
            final int res = R.layout.offer_card_front;
            // viewType is not used, so every type shares this layout. It is inflated with no
            // parent.
            v = LayoutInflater.from(getContext()).inflate(res, null);
            v.setTag(new OfferCardFrontViewHolder(v));
        }
        return v;
    }
    
    /**
     * Get the tag for the given Offer.
     * 
     * @param offer offer
     * 
     * @return tag
     */
    public static String getTagFor(final Offer offer) {
        // Same value as getKey, but the offer must not be null.
        return offer.uuid;
    }
    
}
