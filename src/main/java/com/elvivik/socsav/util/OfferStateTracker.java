/*
 * Keeps a map of offers whose state has changed, keyed by uuid, and pushes that map to registered
 * listeners. Each setOfferStateChanged call stores or replaces the offer and then notifies every
 * listener. A new subscriber immediately receives any outstanding changes. clear() empties the map
 * without notifying anyone. Only the changed offers travel through a Parcel; listeners are never
 * written and start empty after restoring.
 */
package com.elvivik.socsav.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvivik.socsav.model.Offer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OfferStateTracker implements Parcelable {
    private Map<String, Offer> changedOffers;
    private Set<OfferStateChangeListener> listeners;


    public static interface OfferStateManager {
        /**
         * @return the OfferStateTracker held by this component
         */
        public OfferStateTracker getOfferStateTracker();
    }

    public OfferStateTracker() {
        changedOffers = new HashMap<>();
        listeners = new HashSet<>();
    }

    public void clear() {
        changedOffers.clear();
    }

    public interface OfferStateChangeListener {
        /**
         * status of an offer has changed. may be called during subscribing to remind subscribers about outstanding
         * changes.
         *
         * @param offers Map of offers that have changed status.
         */
        public void onOfferStatesChanged(Map<String, Offer> offers);
    }

    public void setOfferStateChanged(Offer offer) {
        // Offers without a uuid are ignored entirely: they are not stored and no notification is
        // sent.
        if(offer.uuid != null) {
            changedOffers.put(offer.uuid, offer);
            notifyAllListeners();
        }
    }

    /**
     * subscribe to update changes
     *
     * @param updateListener listener to notify about changed offers
     */
    public void registerForUpdates(OfferStateChangeListener updateListener) {
        listeners.add(updateListener);
        // Replays the current changes to the new listener only, so it sees changes made before it
        // subscribed.
        notifySingleListener(updateListener);
    }

    public void unregisterForUpdates(OfferStateChangeListener listener) {
        listeners.remove(listener);
    }

    private void notifyAllListeners() {
        if (!changedOffers.isEmpty()) {
            // Listeners get a read-only view of the live map, so later changes to the tracker show
            // through it.
            Map<String, Offer> olist = Collections.unmodifiableMap(changedOffers);
            for (OfferStateChangeListener listener : listeners) {
                listener.onOfferStatesChanged(olist);
            }
        }
    }

    private void notifySingleListener(OfferStateChangeListener listener) {
        if (!changedOffers.isEmpty()) {
            listener.onOfferStatesChanged(Collections.unmodifiableMap(changedOffers));
        }
    }

    public static Creator<OfferStateTracker> CREATOR = new Creator<OfferStateTracker>() {
        @Override
        public OfferStateTracker createFromParcel(Parcel source) {
            return new OfferStateTracker(source);
        }

        @Override
        public OfferStateTracker[] newArray(int size) {
            return new OfferStateTracker[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the count followed by each offer; the uuid keys are not written and are rebuilt
        // from each offer on read.
        Map<String, Offer> copy = new HashMap<>(changedOffers);
        dest.writeInt(copy.size());
        for (String key: copy.keySet()) {
            dest.writeParcelable(copy.get(key), flags);
        }
    }

    private OfferStateTracker(Parcel in) {
        int n = in.readInt();
        changedOffers = new HashMap<>(n);
        for (int i = 0; i < n; ++i) {
            // Reads exactly the count written by writeToParcel, then one Offer per entry using
            // Offer's class loader, so both methods must keep the same order.
            Offer offer = in.readParcelable(Offer.class.getClassLoader());
            changedOffers.put(offer.uuid, offer);
        }
        listeners = new HashSet<>();
    }
}
