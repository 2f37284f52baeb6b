/*
 * Button that adds an offer to the user's list, or removes it, through an
 * IOfferCardActionListener. It picks its label, enabled state and click action from four things:
 * the offer's add and delete requests, its added flag, a locked flag, and whether the model
 * reports the list full. updateAddButtonAppearance chooses an AddButtonMode and lets that mode
 * format the button. A click then dispatches on the stored mode, so the appearance must be updated
 * before a click for the action to match the label. An OfferStateTracker pushes changed offers
 * keyed by uuid; these replace the held offer and refresh the appearance.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.elvivik.socsav.R;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.OfferStateTracker;
import com.elvivik.socsav.view.IOfferCardActionListener;

import java.util.Map;

public class AddRemoveMyOfferButton extends Button implements OfferStateTracker.OfferStateChangeListener {

	private IOfferCardActionListener offerCardActionListener;
	private Offer offer;
	private boolean locked;
	private AddButtonMode addButtonMode;
	/**
	 * Shared by every button and filled lazily by AddButtonMode.getCreds the first time a private
	 * mode formats a button.
	 */
	private static Credentials creds;

	private String[] hierarchy;
	private String featuredListAnalyticsId;
	private OfferStateTracker offerStateTracker;

	/**
	 * Buttons inflated from XML finish their setup in onFinishInflate, not in these two
	 * constructors.
	 */
	public AddRemoveMyOfferButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);        
	}

	public AddRemoveMyOfferButton(Context context, AttributeSet attrs) {
		super(context, attrs);        
	}

	public AddRemoveMyOfferButton(Context context) {
		super(context);
		finishInit();
	}

	public Offer getOffer() {
		return offer;
	}

	public void setOffer(Offer offer) {
		this.offer = offer;
		// Resets locked to the offer's isPrivate flag, so a toggleLocked change is discarded
		// whenever an offer is set, including by a tracker update.
		locked = offer.isPrivate;
	}

	public boolean isLocked() {
		return locked;
	}

	public void toggleLocked() {
		locked = !locked;
	}

	public void setHierarchy(String[] hierarchy) {
		this.hierarchy = hierarchy;
	}

	public void setFeaturedListAnalyticsId(String featuredListAnalyticsId) {
		this.featuredListAnalyticsId = featuredListAnalyticsId;
	}

	public void setOfferCardActionListener(IOfferCardActionListener offerCardActionListener) {
		this.offerCardActionListener = offerCardActionListener;
	}
	
	public void setOfferStateTracker(OfferStateTracker offerStateTracker) {
		// The old tracker is unregistered first so this button is not notified by two trackers;
		// passing null only detaches it.
		if (this.offerStateTracker != null) {
			this.offerStateTracker.unregisterForUpdates(this);
		}
		
		this.offerStateTracker = offerStateTracker;
		
		if (this.offerStateTracker != null) {
			this.offerStateTracker.registerForUpdates(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Stops tracker callbacks to a detached view; nothing here registers again on reattach, so
		// setOfferStateTracker has to be called again.
		if (offerStateTracker != null) {
			offerStateTracker.unregisterForUpdates(this);
		}
	}

	@Override
	public void onOfferStatesChanged(Map<String, Offer> changedStates) {
		if (offer != null) {
			String key = offer.uuid;
			if (changedStates.containsKey(key)) {
				setOffer(changedStates.get(key));
			}
			// Runs even when this offer is absent from the map, because list fullness is read from
			// the model and may have changed.
			updateAddButtonAppearance();
		}
	}

	public synchronized void updateAddButtonAppearance() {
		Model model = Model.getInstance();
		// The list counts as not full when the model or its user metadata is missing.
		boolean slotsFull = model != null && model.getUserMetaData() != null && model.isListFull();
		if (offer != null) {
			boolean hasAddAction = offer.addRequest != null;
			boolean hasRemoveAction = offer.deleteRequest != null;
			// The order of checks decides the mode: with neither request the mode is NoAction, and
			// an added offer shows Remove even when the list is full; a locked, unadded offer with
			// a full list gets SlotsFullPrivate.
			if (!hasAddAction && !hasRemoveAction) {
				addButtonMode = AddButtonMode.NoAction;
			} else if (offer.added) {
                addButtonMode = AddButtonMode.Remove;
			} else if (slotsFull && !locked) {
				addButtonMode = AddButtonMode.SlotsFull;
			} else if (slotsFull && locked) {
				addButtonMode = AddButtonMode.SlotsFullPrivate;
			} else if (locked) {
				addButtonMode = AddButtonMode.AddPrivate;
			} else {
				addButtonMode = AddButtonMode.Add;
			}
		}

		// With a null offer, the previously chosen mode (NoAction after finishInit) is applied
		// again.
		addButtonMode.formatButton(this, offer);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		finishInit();
	}

	private void finishInit() {
		setOnClickListener(new AddRemoveClickListener());
		// NoAction is the default until an offer is set; in the layout editor the model is not
		// consulted.
		addButtonMode = AddButtonMode.NoAction;
		if (!isInEditMode()) {
			updateAddButtonAppearance();
		}
	}

	private void performAction() {
		if (offerCardActionListener != null) {
			// Dispatches on the mode from the last appearance update: both slots-full modes call
			// onSlotsFull, the two add modes differ only in the final Boolean, and NoAction does
			// nothing.
			switch (addButtonMode) {
				case Add: 
					offerCardActionListener.onAddOffer(offer, hierarchy, featuredListAnalyticsId, Boolean.FALSE);
					break;
				case AddPrivate: 
					offerCardActionListener.onAddOffer(offer, hierarchy, featuredListAnalyticsId, Boolean.TRUE);
					break;
				case Remove: 
					offerCardActionListener.onRemoveOffer(offer, hierarchy, featuredListAnalyticsId);
					break;
				case SlotsFull: 
					offerCardActionListener.onSlotsFull(offer, hierarchy);
					break;
				case SlotsFullPrivate: 
					offerCardActionListener.onSlotsFull(offer, hierarchy);
					break;
				default:
					break;
			}
		}
	}

	private class AddRemoveClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			performAction();
		}

	}

	/**
	 * Each mode holds a default label; the base formatButton enables the button and sets that
	 * label, and overrides call it first, then change the text or disable the button.
	 */
	private enum AddButtonMode {
        Remove(R.string.remove_offer_button),
		Add(R.string.add_offer_button),
		SlotsFull(R.string.add_offer_button),
		AddPrivate(R.string.add_offer_privately_button) {
			@Override
			public void formatButton(Button button, Offer offer) {
				super.formatButton(button, offer);
				// When isTgtLogin is true, the plain add label replaces the private one.
				if (getCreds().isTgtLogin()) {
					button.setText(R.string.add_offer_button);
				} else {
					button.setText(R.string.add_offer_privately_button);
				}
			}
			
		},
		SlotsFullPrivate(R.string.add_offer_privately_button) {
			@Override
			public void formatButton(Button button, Offer offer) {
				super.formatButton(button, offer);
				if (getCreds().isTgtLogin()) {
					button.setText(R.string.add_offer_button);
				} else {
					button.setText(R.string.add_offer_privately_button);
				}
			}
		},
		NoAction(R.string.add_offer_button) {
			@Override
			public void formatButton(Button button, Offer offer) {
				super.formatButton(button, offer);
				// Keeps the add label but cannot be clicked.
				button.setEnabled(false);
			}
		};

		private final int labelResId;

		private AddButtonMode(int labelResId) {
			this.labelResId = labelResId;
		}

		public void formatButton(Button button, Offer offer) {
			button.setEnabled(true);
			int resId = labelResId;
			button.setText(resId);
		}

		private static Credentials getCreds(){
			if (creds == null) {
				creds = Credentials.getInstance();
			}
			return creds;
		}
	}

}
