/*
 * Declares the callbacks through which the results of data requests come back to an implementer,
 * one method per kind of request. Every method receives an int result code and a Bundle of result
 * data. A few also carry a value outside the Bundle: a queueCall flag, a friend name or a list
 * position.
 */
package com.elvivik.socsav.service.helper;

import android.os.Bundle;

public interface IReturnDataCall {

    /**
     * One of three callbacks, with returnRemoveOffer and returnAllOffersRemoved, that take a
     * boolean queueCall beside the code and data. The flag is a separate argument, not a Bundle
     * entry.
     */
    void returnAddOffer(int resultCode, Bundle resultData, boolean queueCall);

    void returnMyOffers(int resultCode, Bundle resultData);

    void returnCategoryList(int resultCode, Bundle resultData);

    void returnCategoryOffers(int resultCode, Bundle resultData);

    void returnSignIn(int resultCode, Bundle resultData);

    void returnFriendDetails(int resultCode, Bundle resultData, String friendName);

    void returnMyNewsItems(int resultCode, Bundle resultData);

    void returnMarkReadNotifications(int resultCode, Bundle resultData);

    void returnMyNotifications(int resultCode, Bundle resultData);

    void returnMyUnreadNotifications(int resultCode, Bundle resultData);

    void returnMyMilestones(int resultCode, Bundle resultData);

    void returnRemoveOffer(int resultCode, Bundle resultData, boolean queueCall);

    void returnMyMilestoneAccomplishments(int resultCode, Bundle resultData);

    void returnRemoveAccount(int resultCode, Bundle resultData);

    void returnMyExpiredOffers(int resultCode, Bundle resultData);

    void returnAllOffersRemoved(int resultCode, Bundle resultData, boolean queueCall);

    void returnSignOut(int resultCode, Bundle resultData);

    void returnCollectionList(int resultCode, Bundle resultData);

    void returnUpdateProfile(int resultCode, Bundle resultData);

    /**
     * offerPosition here, and position in returnCollection, pass an int index as its own argument
     * next to the Bundle rather than inside it.
     */
    void returnOfferDetails(int resultCode, Bundle resultData, int offerPosition);

    void returnMyFriends(int resultCode, Bundle resultData);

    void returnCheckForRedirect(int resultCode, Bundle resultData);

    void returnOfferByBarcode(int resultCode, Bundle resultData);

    void returnCollection(int resultCode, Bundle resultData, int position);

    void returnSearch(int resultCode, Bundle resultData);

    void returnSearchSuggest(int resultCode, Bundle resultData);

    void returnCreateTargetAccount(int resultCode, Bundle resultData);

    void returnRecommendedOffers(int resultCode, Bundle resultData);

    void returnInitEvents(int resultCode, Bundle resultData);

    void returnRootServices(int resultCode, Bundle resultData);

    void returnResetPassword(int resultCode, Bundle resultData);

    void returnSignInGoogle(int resultCode, Bundle resultData);

    void returnSignInFb(int resultCode, Bundle resultData);

    void returnMyProfile(int resultCode, Bundle resultData);

    void returnMergeAccount(int resultCode, Bundle resultData);

    void returnMergeSignIn(int resultCode, Bundle resultData);
}
