/*
 * Shows the offers that have expired, taken from an ExpiredOffersResult that getInstance places in
 * the fragment's argument Bundle. onCreate reads that result and records a page view.
 * onViewCreated takes its offer list, adds a non-clickable header with a count message, and binds
 * the rows through a private ArrayAdapter. The dismiss button finishes the host activity and
 * reports the same list to analytics. The view setup depends on the result loaded in onCreate, and
 * onBackToTopClicked needs the list view that onViewCreated assigns.
 */
package com.elvivik.socsav.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.analytics.SiteCatalyst;
import com.elvivik.socsav.model.ExpiredOffersResult;
import com.elvivik.socsav.model.Offer;
import com.lanvenix.util.view.ViewUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ExpiredOffersFragment extends Fragment
        implements IScrollableNewMainFragment
{
    private ExpiredOffersResult expiredOffersResult = null;
    private ListView listView;
    private SiteCatalyst siteCat;
    private List<Offer> offers;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needs the arguments Bundle set by getInstance; a fragment built with the plain
        // constructor has no arguments to read.
        expiredOffersResult = getExpiredOffersResult();

        // The shared tracker is fetched only when the field is still unset.
        if (siteCat == null) {
            siteCat = SiteCatalyst.getInstance();
        }
        siteCat.trackPageView("offer expired");

        // this fragment will hold our data and live between configuration changes
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.expired_offers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Dismiss button
        Button btn = (Button)view.findViewById(R.id.btn_expired_offers_dismiss);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offers field read next is assigned further down in this method, so it is set
                // before any click can reach this listener.
                getActivity().finish();
                siteCat.trackRemoveOffer("offer expired", "Remove from List", offers);
            }
        });

        // List
        listView = (ListView)view.findViewById(R.id.expired_offers_list);
        // This list is kept in a field so that the dismiss listener can report it, and it must be
        // non-null because its size drives the header text.
        offers = expiredOffersResult.expiredOffers;
        int numOffers = offers.size();

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.expired_offers_header, null, false);
        TextView tv = (TextView)headerView.findViewById(R.id.expired_offers_message);
        // The count picks the plural form: in English, 1 selects the "one" quantity and 3 selects
        // "other". The count is also passed as the first format argument of the message string.
        String plOffersText = getResources().getQuantityString(R.plurals.expired_offers_slots, numOffers);
        String msg = getResources().getString(R.string.expired_offers_message, numOffers, plOffersText);
        tv.setText(msg);
        // Passing false for isSelectable keeps the header from responding to clicks. As a header,
        // it takes ListView position 0 ahead of the adapter rows.
        listView.addHeaderView(headerView, null, false);

        ListAdapter adapter = new ExpiredOffersAdapter(getActivity(), offers);
        listView.setAdapter(adapter);

        // set a blank content description on the list
        ViewUtils.setContentDescription(listView, " ");
    }

    private ExpiredOffersResult getExpiredOffersResult() {
        ExpiredOffersResult result = (ExpiredOffersResult)getArguments().getParcelable(ARG_KEY_EXPIRED_OFFERS_RESULT);
        return result;
    }

    /**
     * The same key is used by getInstance to write the result and by getExpiredOffersResult to
     * read it back.
     */
    static final private String ARG_KEY_EXPIRED_OFFERS_RESULT = "expiredOffersResult";

    public static ExpiredOffersFragment getInstance(ExpiredOffersResult expiredOffersResult)
    {
        ExpiredOffersFragment frag = new ExpiredOffersFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_KEY_EXPIRED_OFFERS_RESULT, expiredOffersResult);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onBackToTopClicked()
    {
        // Position 0 is the header, so this scrolls to the very top of the list.
        listView.smoothScrollToPosition(0);
    }

    private static class ExpiredOffersAdapter extends ArrayAdapter<Offer> {

        public ExpiredOffersAdapter(Context context, List<Offer> objects) {
            super(context, R.layout.expired_offers_row, objects);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            ViewHolder holder;
            // A new row is inflated only when the list has no recycled view to offer. The holder
            // is stored in the view's tag so that later reuse skips the findViewById lookups.
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.expired_offers_row, parent, false);
                holder = new ViewHolder(v);
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder)v.getTag();
            }

            Offer offer = getItem(position);
            holder.title.setText(offer.title);

            // isNotBlank rejects null, empty and whitespace-only text. Visibility is set in both
            // branches because a recycled row keeps whatever state it had for its previous offer.
            if (StringUtils.isNotBlank(offer.specialMessagingDetails)) {
                holder.specialMessagingDetails.setText(offer.specialMessagingDetails);
                holder.specialMessagingDetails.setVisibility(View.VISIBLE);
            }
            else {
                holder.specialMessagingDetails.setVisibility(View.GONE);
            }

            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so no row can be clicked or highlighted.
            return false;
        }

        private static class ViewHolder
        {
            public TextView title;
            public TextView specialMessagingDetails;

            public ViewHolder(View v) {
                title = (TextView)v.findViewById(R.id.title);
                specialMessagingDetails = (TextView)v.findViewById(R.id.special_messaging_details);
            }
        }
    }


}
