/*
 * Shows a fixed list of offers, handed in at creation, as cards in a list. getInstance copies the
 * given list into the argument bundle, onCreate reads it back, and onCreateView finds the list,
 * error and progress views. Each onResume rebuilds the adapter from the stored offers, or shows
 * the error text when no list was stored.
 */
package com.elvivik.socsav.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.widget.OfferCardAdapter;

import java.util.ArrayList;
import java.util.List;

public class OfferCardFragment extends BaseFragment implements IScrollableNewMainFragment{

	private OfferCardAdapter adapter;
	private ArrayList<Offer> offers = null;
	private TextView listErrorView;
	private ProgressBar listLoadingProgress;
	private View view;
	private ListView offerListView;
	private static final String KEY_OFFERS_LIST = "keyOffersList";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the list that getInstance stored. It is null when the argument is absent, and
		// populateView then shows the error view. getArguments() must be non-null here, so the
		// fragment should be built through getInstance.
		offers = getArguments().getParcelableArrayList(KEY_OFFERS_LIST);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_offer_cards, container, false);
		offerListView = (ListView)view.findViewById(R.id.offer_list);
		listErrorView = (TextView)view.findViewById(R.id.list_error);
		listLoadingProgress =  (ProgressBar)view.findViewById(R.id.loading_list_progress);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		populateView();
	}

	private void populateView(){
		hideSortTabs();

		if (offers != null) {
			// A fresh adapter is built on every resume, so returning to the fragment redraws from
			// the same stored list, with the adapter in browse mode.
			adapter = new OfferCardAdapter(getActivity(), offers, SortableOfferCardFragment.FRAGMENT_TYPE_BROWSE, null);
			adapter.setData(offers);
			adapter.notifyDataSetChanged();
			offerListView.setAdapter(adapter);				
		} else {
			listErrorView.setVisibility(View.VISIBLE);
		}
	}

	private void hideSortTabs() {
		// Both status views are cleared first, so the error text shows again only when offers is
		// null.
		listLoadingProgress.setVisibility(View.GONE);
		listErrorView.setVisibility(View.GONE);
	}

	public static OfferCardFragment getInstance(List<Offer> offersList) {
		OfferCardFragment fragment = new OfferCardFragment();
		// The copy is needed because the bundle only accepts an ArrayList of parcelables. A null
		// offersList throws here.
		ArrayList<Offer> finalOffers = new ArrayList<Offer>(offersList);

		Bundle args = new Bundle();
		args.putParcelableArrayList(KEY_OFFERS_LIST, finalOffers);
		fragment.setArguments(args);
		return fragment;

	}

	@Override
	public void onBackToTopClicked() {
		offerListView.setSelection(0);
	}
	
	@Override
	public int getLevel() {
		return 2;
	}
}
