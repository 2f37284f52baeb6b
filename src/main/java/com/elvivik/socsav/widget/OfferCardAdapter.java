/*
 * Adapts a list of offers into list rows: each row is an OfferCard, reused from the recycled view
 * when one is passed in, unless the fragment type is "empty", in which case each row is a centered
 * message. getView calls the listener when it builds the row eight places before the end, so the
 * caller can fetch more offers before the user reaches the bottom. setData only swaps the list
 * reference and sends no change notification to the list view.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.model.Offer;

import java.util.ArrayList;

public class OfferCardAdapter extends BaseAdapter {

    public static interface AdapterListener {
        public void OnViewingEndOfList();
    }

    private Context context;
    private String fragmentType;
    private ArrayList<Offer> offers;
    private String mEmptyText;

    private AdapterListener listener;

    public OfferCardAdapter(Context _context, ArrayList<Offer> _offers, String _type, AdapterListener _listener) {
        super();
        context = _context;
        offers = _offers;
        fragmentType = _type;
        listener = _listener;
    }


    /**
     * Replaces the backing list; a null list makes getCount report 0.
     */
    public void setData(ArrayList<Offer> _offers) {
        offers = _offers;
    }

    @Override
    public int getCount() {
        return offers != null ? offers.size() : 0;
    }

    @Override
    public Offer getItem(int position) {
        return offers != null && offers.get(position) != null ? offers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setEmptyText(String text) {
        mEmptyText = text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentGroup) {

        // With 20 offers this fires at position 12, again each time that row is rebuilt while
        // scrolling; with fewer than 8 offers the target index is negative and it never fires.
        if (position == offers.size() - 8) {
            if (listener != null) {
                listener.OnViewingEndOfList();
            }
        }

        // In "empty" mode a fresh TextView is built on every call and convertView is ignored;
        // mEmptyText, when set, overrides the default no-offers string.
        if (fragmentType.equalsIgnoreCase("empty")) {
            TextView textView = new TextView(context);
            textView.setText(mEmptyText == null ? context.getString(R.string.no_offers_msg) : mEmptyText);
            textView.setPadding(5, 5, 5, 5);
            textView.setGravity(Gravity.CENTER);
            textView.setBackgroundColor(
                    context.getResources().getColor(R.color.empty_bg));
            return textView;
        } else {
            OfferCard offerCard;

            if (convertView != null) {
                // The cast relies on recycled views coming from this branch; the existing card is
                // rebound to the new offer rather than rebuilt.
                offerCard = (OfferCard) convertView;
                offerCard.setOffer(getItem(position), fragmentType);
            }
            else {
                offerCard = new OfferCard(context, getItem(position), fragmentType);
            }

            // Both branches apply the same 10px side padding, so the first row looks the same as
            // the others.
            if (position == 0) {
                offerCard.setPadding(10,0,10,0);
            }
            else {

                offerCard.setPadding(10,0,10,0);
            }
            offerCard.setGravity(Gravity.CENTER_HORIZONTAL);

            return offerCard;
        }

    }
}
