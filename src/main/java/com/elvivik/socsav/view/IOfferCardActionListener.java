/*
 * Callbacks for adding, removing and full-slot events on offer cards.
 */
package com.elvivik.socsav.view;

import com.elvivik.socsav.model.Offer;

public interface IOfferCardActionListener {

    void onAddOffer(Offer offer, String[] actions, String tag, Boolean goToNextCardAfterSave);
    void onRemoveOffer(Offer offer, String[] actions, String tag);
    void onSlotsFull(Offer offer, String[] actions);
}
