/*
 * Shows the user's offers in a fixed number of slots. getCount returns totalSlots from
 * setTotalSlots, so positions backed by data render as offer cards and later positions are the
 * empty type. For each offer row, getView fills a cached OfferViewHolder with the image, title,
 * value, expiry and subtitle, and builds a spoken description from the same fields. It also wires
 * two taps that post messages through MessageRouter: the card requests offer-detail navigation and
 * the remove button requests removal of that offer.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.service.helper.ImageServiceHelper;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.CustomFontUtil;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.util.HashMap;

public class MyOffersListAdapter extends OfferAdapter {
    /**
     * Both constants must match what getItemViewType returns and stay below getViewTypeCount, as
     * ListView requires.
     */
    private final static int TYPE_EMPTY = 0;
    private final static int TYPE_OFFER = 1;

    /**
     * Holds the offer of the row being bound. It is set only for positions within the data, which
     * are the only ones that read it.
     */
    private Offer offer;
    
    /**
     * Stays 0 until setTotalSlots is called, so the list shows no rows before then.
     */
    private int totalSlots = 0;
    private CustomFontUtil customFontUtil;
    private LayoutInflater inflater;

    static class EmptyViewHolder {
        public Button emptyButton;
    }

    static class OfferViewHolder {
        public TextView offerSavingsText;
        public TextView productTitleText;          
        public ImageView productImage;
        public TextView productDescriptionText;
        public TextView expDateText;
        public LinearLayout removeButtonHolder;
        public RelativeLayout holderLayout;
        /**
         * The row index at bind time, read back by the card click listener to look up the offer.
         */
        public int position;
    }

    public MyOffersListAdapter(final Context context) {
        super(context);
        this.customFontUtil = new CustomFontUtil(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Only stores the count; it does not refresh the list itself.
     */
    public void setTotalSlots(final int _totalSlots){
       this.totalSlots = _totalSlots;
    }

    @Override
    protected final View getView(final int position, final View convertView) {
        int type;
        View reuseView = convertView;
        // Slots past the data have no offer, so the field keeps its earlier value for them.
        if(position < getData().size())
            this.offer = getData().get(position);
        type = this.getItemViewType(position);
        OfferViewHolder offerHolder = null;
        if (reuseView == null) {
            switch(type){
            case TYPE_OFFER:
                reuseView = inflater.inflate(R.layout.offer_list_card, null);
                offerHolder = new OfferViewHolder();
                offerHolder.productImage = (ImageView) reuseView.findViewById(R.id.productImage);
                offerHolder.offerSavingsText = (TextView) reuseView.findViewById(R.id.offerSavingsText);
                offerHolder.productTitleText = (TextView) reuseView.findViewById(R.id.productTitleText);
                offerHolder.productDescriptionText = (TextView) reuseView.findViewById(R.id.productDescriptionText);
                offerHolder.expDateText = (TextView) reuseView.findViewById(R.id.expDateText);
                offerHolder.removeButtonHolder = (LinearLayout) reuseView.findViewById(R.id.removeButtonHolder);
                offerHolder.holderLayout = (RelativeLayout) reuseView.findViewById(R.id.parentLayout);
                reuseView.setTag(offerHolder);
                break;
            case TYPE_EMPTY:
                break;
            }

        } else {
            switch(type){
            case TYPE_OFFER:
                // Separate view-type pools mean an offer-type convertView always carries an
                // OfferViewHolder tag.
                offerHolder = (OfferViewHolder) reuseView.getTag();
                break;
            case TYPE_EMPTY:
                break;
            }
        }
        switch(type){
        case TYPE_OFFER:
        
            if(offer!=null && offer.imageRequest!=null && offerHolder.productImage!=null){
                // Requests a 160 by 160 version of the offer image through the helper.
                String cwImageUrl = ImageServiceHelper.getInstance(context).getCWImageFinalURL("160", "160", offer.imageRequest.url);
                Picasso
                .with(this.context)
                .load(cwImageUrl)
                .fit()
                .centerCrop()
                .into(offerHolder.productImage);
            }
            // The description grows field by field: title "Milk", value "$1 off" and subtitle "Any
            // size" give "cartwheel offer Milk $1 off Any size".
            String accessString = "cartwheel offer ";
            if(offer.title != null){
                offerHolder.productTitleText.setText(offer.title);
                accessString = accessString + offer.title;
            }
            if(offer.value != null){
                offerHolder.offerSavingsText.setText(offer.value);
                accessString = accessString + " " + offer.value;
                // Online offers append the online label to the displayed value, replacing the text
                // set just above.
                if(offer.redeemOnline){
                    offerHolder.offerSavingsText.setText(offer.value+" "+ context.getString(R.string.online_offer));
                    accessString = accessString +"redeem online";
                }
            }
            // A reused row drops the expiry of the offer it showed before.
            offerHolder.expDateText.setText("");
            if(offer.details != null){
                if(!CommonUIUtils.isNullOrEmpty(offer.details.expirationDate)){
                    offerHolder.expDateText.setText("exp "+offer.details.expirationDate);
                    accessString = accessString + ", expires "+offer.details.expirationDate; 
                }
            }
            
            if(offer.subtitle != null){
                offerHolder.productDescriptionText.setText(offer.subtitle);
                accessString = accessString + " " + offer.subtitle;
            }
            offerHolder.holderLayout.setContentDescription(accessString);
            customFontUtil.setMediumTypeFace(offerHolder.offerSavingsText);
            customFontUtil.setBookTypeFace(offerHolder.productTitleText);
            customFontUtil.setLightTypeFace(offerHolder.productDescriptionText);
            customFontUtil.setLightTypeFace(offerHolder.expDateText);
            // The position is refreshed on every bind because recycled holders move between rows.
            offerHolder.position = position;
            reuseView.setTag(offerHolder);
            //Navigate to offer detail page
            offerHolder.holderLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The offer is read from getData when the click happens, not when the row was
                    // bound.
                    int pos = ((OfferViewHolder)v.getTag()).position;
                    Offer odpOffer = (getData().get(pos));
                    MessageObject mo = new MessageObject();
                    mo.setMessageType("changeMainNavigation");
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // The detail payload pairs a navigation key with the offer itself under
                    // "payloadDataKey".
                    map.put("changeMainNavigation", "navigateOfferDetail");
                    map.put("payloadDataKey", odpOffer);
                    mo.setPayload(map);
                    MessageRouter.dispatchMessage(mo);            
                  }
            });
            
            //remove button handler
            offerHolder.removeButtonHolder.setTag(position);
            offerHolder.removeButtonHolder.setOnClickListener(new View.OnClickListener(){
              @Override
              public void onClick(View v) {
                // Reads the position that binding stored as the remove button's tag.
                int pos =(Integer)v.getTag();
                Offer removeOffer = (getData().get(pos));
                MessageObject mo = new MessageObject();
                mo.setMessageType("MyOfferTileItemRemoveSelected");
                HashMap<String, Object> map = new HashMap<String, Object>();
                // The payload key is the same string as the message type.
                map.put("MyOfferTileItemRemoveSelected", removeOffer);
                mo.setPayload(map);
                MessageRouter.dispatchMessage(mo);
              }
            });
            break;
            
        case TYPE_EMPTY:
            break;
        }
        
        // For the empty type this is the convertView as passed in, untouched.
        return reuseView;
    }
    
    @Override
    public Offer getItem(final int position) {
        // Needed because getCount can exceed the data size. Positions past the data return null
        // instead of reaching the list.
        return (getData() != null) && (position < getData().size()) ? super.getItem(position) : null;
    }
    
    @Override
    public int getItemViewType(final int position) {
        // With 5 slots and 3 offers, positions 0 to 2 are TYPE_OFFER and positions 3 and 4 are
        // TYPE_EMPTY.
        return (getData() != null) && (position < getData().size()) ? TYPE_OFFER : TYPE_EMPTY;
    }
    
    @Override
    public int getViewTypeCount() {
        // Two types keep offer cards and empty slots in separate recycle pools.
        return 2;
    }
    
    @Override
    public int getCount(){
        // The count is the slot count, not the data size, which is why the other methods guard
        // positions past the data.
        return this.totalSlots;
    }
}
