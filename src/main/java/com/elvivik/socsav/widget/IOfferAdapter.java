/*
 * Offer list adapter contract that adds hide and unhide by position, updating, removing and
 * finding offers by id, and a friend-action listener.
 */
package com.elvivik.socsav.widget;

import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.view.IFriendActionListener;

public interface IOfferAdapter extends IListAdapter<Offer> {
    
    public void setFriendActionListener(IFriendActionListener friendActionListener);
    public void hide(int position);
    public void unhide(int position);
    public boolean updateOffer(Offer newGalleryOffer);
    public boolean removeOffer(Offer oldGalleryOffer);
    public boolean contains(String clipOfferId);
}
