/*
 * Acts as the single front door between app screens and the data service: each public request
 * method forwards to a DataServiceController or ARController call and returns that call's long
 * request id. Results come back later through the IReturnDataCall return methods below, which turn
 * a result code and Bundle into an Android broadcast or a MessageRouter message. Most handlers
 * follow one scheme: 200 sends a success intent, 401 sends one shared AUTHENTICATION_FAILED
 * broadcast, and 302 sends a WIFI_REDIRECT when a URL is present. Any other code sends the
 * matching failure intent. Two in-flight flags make overlapping sign-in and root-services requests
 * return 0, and the matching return handlers clear those flags.
 */
package com.elvivik.socsav.service.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Login;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.DataServiceBroadcastReceiver;
import com.elvivik.socsav.service.controller.ARController;
import com.elvivik.socsav.service.controller.DataServiceController;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

/**
 * Provides an interface for Data Service API calls. It should be used by all entities that require data.
 */
public class DataServiceHelper implements IReturnDataCall {
	/**
	 * True from the moment a sign-in request is handed to the controller until returnSignIn,
	 * returnSignInGoogle, returnSignInFb or returnCreateTargetAccount runs. While it is set, all
	 * three postSignIn variants return 0 without making a request.
	 */
	private boolean signinInFlight = false;
	/**
	 * Set by getRootServices and cleared at the end of returnRootServices on every outcome, so at
	 * most one root-services request is outstanding at a time.
	 */
	private boolean rootServicesInFlight = false;
	
    /**
     * The one shared helper. It is created lazily under lock in getInstance and never replaced
     * afterwards.
     */
    private static DataServiceHelper instance = null;
    /**
     * Monitor object that getInstance synchronizes on, so that two threads calling it at once
     * cannot build two helpers.
     */
    private static Object lock = new Object();
    
	/**
	 * Context used for every broadcast and for sendAppBroadcast's package name. It is whatever was
	 * passed to the first getInstance call.
	 */
	private Context context = null;
	/**
	 * Receives every non-offer-list request. Built once in initControllers with this helper as its
	 * second argument.
	 */
	private DataServiceController dataServiceController = null;
	/**
	 * Receives the add, remove and remove-all offer requests.
	 */
	private ARController arController = null;
	
	/**
	 * @param _context
	 * The Android Context that will have DataServiceHelper bound to it.
	 * This should almost always be the application context; see example.<br>
	 * <code>
	 * //Example:<br>
	 * DataServiceHelper.getInstance(getApplicationContext()).getMyOffers(false);<br>
	 * </code>
	 */
	private DataServiceHelper(Context _context) {
		super();
		
		// The context must be assigned before initControllers, because both controllers are
		// constructed with it.
		this.context = _context;
		// Controllers are created here, so every instance has them ready before getInstance
		// returns it.
		initControllers();
	}
	
	/**
	 * Returns instance of DataServiceHelper singleton.
	 */
	public static DataServiceHelper getInstance(Context _context) {
		// Check and creation happen under one lock, so only the first caller constructs the
		// helper.
		synchronized(lock) {
			if (instance == null) {
				// Only the first caller's context is kept. Contexts passed on later calls are
				// ignored, which is why the application context is the one to pass.
				instance = new DataServiceHelper(_context);
			}
		}
		// Returned outside the lock. The same reference is handed to every caller after the first
		// creation.
		return instance;
	}
	
	private void initControllers() {
		// Both controllers get this helper, which implements the return methods below, along with
		// the shared context.
		dataServiceController = new DataServiceController(this.context, this);
		arController = new ARController(this.context, this);
	}
	
	/**
	 * <code>getNextNewsitems(HttpRequest request)</code><br>
     * 
     * Requests the news items described by the given request.
     * 
	 * @return requestID
	 */
	public long getNextNewsitems(HttpRequest request) {
		// Uses the getMyNewsItems overload that takes a request. The no-argument form below
		// fetches without one. Both report through returnMyNewsItems.
		long requestID = dataServiceController.getMyNewsItems(request);
		return requestID;
	}
	
    /**
	 * <code>getMyNewsItems()</code><br>
     * 
     * Returns all news items.
     * 
	 * @return requestID
     * 
     */
    public long getMyNewsItems() {
        // Result arrives in returnMyNewsItems as GET_MY_NEWS_ITEMS_SUCCESS or
        // GET_MY_NEWS_ITEMS_FAILED, carrying this request id when the result Bundle has one.
        long requestID = dataServiceController.getMyNewsItems();
        return requestID;
    }
	
	/**<code>addOffer(Offer offer, boolean makePrivate, boolean returnMessage)</code><br>
	 * 
	 * This method adds the offer to the ar list.
	 * If the return message is set to true then the addOfferComplete msg
	 * is generated and forwarded to the MessageRouter. Otherwise
	 * an intent is generated with the ADD_OFFER_COMPLETE action and
	 * sent out. The request id is used to generate the message.
	 * If an error occurs then ADD_OFFER_FAILED is generated.
	 * @param offer
	 * @param makePrivate
	 * @param returnMessage
	 * @return requested ID
	 */
	public long addOffer(Offer offer, boolean makePrivate, boolean returnMessage) {
		// The returnMessage flag is passed through unchanged. It comes back to returnAddOffer,
		// where it picks a MessageRouter message over a broadcast.
		long requestID = arController.addOffer(offer, makePrivate, returnMessage);
		return requestID;
	}
	
	public long removeOffer(Offer offer) {
	    // Shorthand for removeOffer(offer, false), so success is reported as a
	    // REMOVE_OFFER_COMPLETE broadcast rather than a router message.
	    long requestID = arController.removeOffer(offer, false);
	    return requestID;
	}
	
	/** <code>removeOffer(Offer offer, boolean returnMessage)</code><br>
	 * 
	 * This method removes the offer from the ar list.
	 * If the return message is set to true then the removeOfferComplete msg
	 * is generated and forwarded to the MessageRouter. Otherwise an intent
	 * is generated with the REMOVE_OFFER_COMPLETE action and sent out.
	 * If an error occurs then REMOVE_OFFER_FAILED is generated.
	 * @param offer
	 * @param returnMessage (returns a response message if true, a broadcast if not)
	 */
	public long removeOffer(Offer offer, boolean returnMessage) {
		// The matching handler is returnRemoveOffer. It also dispatches an offerChangedAlert when
		// the result holds the updated Offer.
		long requestID = arController.removeOffer(offer, returnMessage);
		return requestID;
	}
	
	/**
	 * <code>removeAllOffers()</code> <br>
	 * 
	 * This method removes all offers of the user.
	 * An intent is generated with the REMOVE_ALL_OFFERS_COMPLETE action and
	 * sent out. If an error occurs then REMOVE_ALL_OFFERS_FAILED is generated.
	 * 
	 * The callback is returnAllOffersRemoved(int resultCode, Bundle resultData, boolean returnMessage)
	 */
	public long removeAllOffers() {
		// Same as removeAllOffers(false): the outcome is broadcast, not routed.
		long requestID = arController.removeAllOffers(false);
		return requestID;
	}
	
	/** <code>removeAllOffers(boolean returnMessage)</code> <br>
	 * 
	 * This method removes all offers of the user.
	 * If the return message is set to true then the 'removeAllOfferComplete'
	 * msg is generated and forwarded to the MessageRouter. Otherwise an intent
	 * is generated with the REMOVE_ALL_OFFERS_COMPLETE action and sent out.
	 * If an error occurs then REMOVE_ALL_OFFERS_FAILED is generated.
	 * @param returnMessage (returns a response message if true, a broadcast if not)
	 */
	public long removeAllOffers(boolean returnMessage) {
		// A true flag makes returnAllOffersRemoved dispatch a removeAllOfferComplete message,
		// which has no identifier, so it cannot be matched to this request id.
		long requestID = arController.removeAllOffers(returnMessage);
		return requestID;
	}

	/**
	 * <code>postSignIn(Login login)</code><br>
	 * 
     * Signs in the user.
     * 
     * @param login
     * 
	 * @return requestID
     * 
     */
    public long postSignIn(Login login) {
        // Stays 0 when a sign-in is already in flight, so a caller can tell that a duplicate
        // request was dropped.
        long requestID = 0;
        // The flag is read through the static instance. Because this method is only reachable on
        // that instance, it is the same field as this.signinInFlight.
        if(!instance.signinInFlight) {
	        requestID = dataServiceController.postSignIn(login);
	        // Set after the controller call returns, so a second sign-in started before that point
	        // is not blocked.
	        instance.signinInFlight = true;
        }
        return requestID;
    }

    /**
     * This function is used to sign in user to the SoCSav Service using their Facebook credentials.
     * 
     * @return requestID
     */
    public long postSignInFB() {
        long requestID = 0;
        if(!instance.signinInFlight) {
	        // Shares signinInFlight with the other sign-in variants, so a pending email sign-in
	        // also blocks a Facebook one. The flag is cleared by returnSignInFb.
	        requestID = dataServiceController.postSignInFB();
	        instance.signinInFlight = true;
        }
        return requestID;
    }
    
    /**
     * This function is used to sign in user to the SoCSav Service using their Google credentials.
     * 
     * @return requestID
     */
    public long postSignInGoogle() {
        long requestID = 0;
        if(!instance.signinInFlight) {
	        // Also gated by signinInFlight. The flag is cleared in returnSignInGoogle whatever the
	        // result code.
	        requestID = dataServiceController.postSignInGoogle();
	        instance.signinInFlight = true;
        }
        return requestID;
    }
	
	/**
	 * <code>signOut()</code><br>
     * 
     * Signs out the user.
     * 
	 * @return requestID
     * 
     */
    public long signOut() {
        // Not gated by any flag. Its result goes to returnSignOut, which on 200 sends an app-only
        // SIGN_OUT_COMPLETE.
        long requestID = dataServiceController.signOut();
        return requestID;
    }

	/**
	 * This function is used to sign in for an account merge.
	 *     
     * @param request the merge sign in request
     * @return requestID
     */
    public long postMergeSignIn(HttpRequest request) {
        // Reported by returnMergeSignIn, which sends its success and failure as app-only
        // broadcasts carrying the whole result Bundle.
        long requestID = dataServiceController.postMergeSignIn(request);
        return requestID;
    }

	/**
     * This function is used to merge accounts.
     * 
     * @param request the merge account request
	 * @return requestID
	 */
	public long postMergeAccount(HttpRequest request) {
        // Reported by returnMergeAccount, which has the same 200 / 401 / other split as the merge
        // sign-in.
        long requestID = dataServiceController.postMergeAccount(request);
        return requestID;
    }

	/**
     * This function is used to remove an account.
     *
	 * @return requestID
	 */
	public long postRemoveAccount(HttpRequest request) {
        // Outcome arrives in returnRemoveAccount as POST_REMOVE_ACCOUNT_SUCCESS or
        // POST_REMOVE_ACCOUNT_FAILED, unless the code is 401.
        long requestID = dataServiceController.postRemoveAccount(request);
        return requestID;
    }

    /**
     * This function requests a password reset for the user.
     *
     * @param emailAddress String value of the user's email address
     * @return requestID
     */
    public long postResetPassword(String emailAddress) {
        // returnResetPassword sends exactly one of two app-only broadcasts, with no 401 or
        // redirect branch.
        return dataServiceController.postResetPassword(emailAddress);
    }

	/**
	 * This call is used to refresh the root
     * services for the data service.
	 * @return requestID
	 */
	public long getRootServices() {
		// only one root services request at a time
		long requestID = 0;
		// A second call while one is pending returns 0 and starts nothing. Callers see the outcome
		// of the pending request through GET_ROOT_SERVICES_COMPLETE or GET_ROOT_SERVICES_FAILED.
		if(!rootServicesInFlight) {
	        requestID = dataServiceController.getRootServices();
	        rootServicesInFlight = true;
		}
		return requestID;
	}

    /**
     * This function is used to get offers for current user.
     * 
     * @return requestID
     */
	public long getMyOffers(boolean forceRefresh) {
		// The forceRefresh flag goes straight to the controller. The success broadcast carries
		// only the request id, not the offers.
		long requestID = dataServiceController.getMyOffers(forceRefresh);
		return requestID;
	}
	
	public long getOfferById(String offerId) {
		// Passes false as the second argument. refreshOfferById below passes true; otherwise the
		// two are the same request.
		long requestID = dataServiceController.getOfferById(offerId, false);
		return requestID;
	}

	public long refreshOfferById(String offerId) {
		// Both lookups report through returnOfferDetails, which tags the broadcast with the
		// offer's hash and numeric id.
		long requestID = dataServiceController.getOfferById(offerId, true);
		return requestID;
	}

    public long getOfferByBarcode(String upc, Boolean details) {
        // details is a boxed Boolean passed on as is. Results arrive in returnOfferByBarcode with
        // the full result Bundle copied into the intent.
        long requestID = dataServiceController.getOfferByBarcode(upc, details);
        return requestID;
    }

    public long getMyProfile() {
		// Also called from returnRootServices when the user is authenticated but no profile is
		// loaded yet. A 200 reply then triggers a barcode image fetch.
		long requestID = dataServiceController.getMyProfile();
		return requestID;
	}

	/**
     * This function is used to update the user's profile.
     * 
     * @return requestID
     */
    public long updateProfile(HttpRequest request, String emailAddress, Boolean isNotificationEnabled, Boolean isPrivateTotalSavings) {
        // The boxed Boolean arguments are passed on unchanged. The reply is handled by
        // returnUpdateProfile.
        return dataServiceController.updateProfile(request, emailAddress, isNotificationEnabled, isPrivateTotalSavings);
    }
    
	public long getMyNotifications() {
	    // Reported by returnMyNotifications, which follows the full 200 / 401 / 302 / other
	    // scheme.
	    long requestID = dataServiceController.getMyNotifications();
        return requestID;
	}
    
    public long getMyUnreadNotifications(boolean refresh) {
	    // The refresh flag is forwarded. The result arrives in returnMyUnreadNotifications.
	    long requestID = dataServiceController.getMyUnreadNotifications(refresh);
	    return requestID;
	}

    public long markNotificationsRead(HttpRequest markReadRequest) {
	    // The controller method is markNotificationRead. Its reply goes to
	    // returnMarkReadNotifications, which treats every non-200 code, including 401, as a plain
	    // failure.
	    long requestID = dataServiceController.markNotificationRead(markReadRequest);
	    return requestID;
    }

    public long getCollectionList(boolean forceRefresh) {
		// The list broadcast copies the whole result Bundle. Single collections come back through
		// getCollectionDetails and returnCollection instead.
		long requestID = dataServiceController.getCollectionList(forceRefresh);
		return requestID;
	}

	public long getCollectionDetails(String collectionId, boolean forceRefresh) {
		// The reply is tagged with a collection hash and an int list id in returnCollection.
		long requestID = dataServiceController.getCollectionDetails(collectionId, forceRefresh);
		return requestID;
	}
	
	public long getSearch(HttpRequest searchRequest) {
		// The reply is handled by returnSearch, which copies all result data into
		// GET_SEARCH_COMPLETE.
		long requestID = dataServiceController.getSearch(searchRequest);
		return requestID;
	}

	/**
	 * Coupons: Category
	 * @return requestID
	 */
	public long getCategoryList() {
		// The success intent from returnCategoryList copies the whole result Bundle.
		long requestID = dataServiceController.getCategoryList();
		return requestID;
	}

	/**
	 * Coupons: Category details
	 * @return requestID
	 */
	public long getCategoryOffers(HttpRequest categoryRequest) {
		// The reply is handled by returnCategoryOffers.
		return dataServiceController.getCategoryOffers(categoryRequest);
	}

	public long getSearchSuggest(String toSearch) {
		// Suggestions come back in returnSearchSuggest with the full result Bundle attached.
		long requestID = dataServiceController.getSearchSuggest(toSearch);
		return requestID;
	}

	public long getMyFriends(String url) {
		// The url argument is passed through unchanged. The result arrives in returnMyFriends.
		long requestID = dataServiceController.getMyFriends(url);
		return requestID;
	}

	public long getFriendDetails(String friendId) {
		// returnFriendDetails echoes the friend id back into its success intent, so receivers can
		// match replies to friends.
		long requestID = dataServiceController.getFriendDetails(friendId);
		return requestID;
	}

	public void checkForRedirect() {
		// Returns no request id. Only a 302 that carries a URL produces anything, a WIFI_REDIRECT
		// broadcast from returnCheckForRedirect.
		dataServiceController.checkForRedirect();
	}
	
	public long getMyExpiredOffers(boolean refresh) {
	    // Its handler, returnMyExpiredOffers, has no 302 branch, so a redirect reply is reported
	    // as GET_MY_EXPIRED_OFFERS_FAILED.
	    long requestID = dataServiceController.getMyExpiredOffers(refresh);
	    return requestID;
	}
	
	public long getMyMilestones(boolean refresh) {
	    // Reported by returnMyMilestones. As with expired offers, any non-200, non-401 code
	    // becomes a failure.
	    long reqId = dataServiceController.getMyMilestones(refresh);
	    return reqId;
	}
	
	public long getMyMilestoneAccomplishments(boolean refresh) {
	    long reqId = dataServiceController.getMyMilestoneAccomplishments(refresh);
	    return reqId;
	}
    
	public long createTargetAccount(String firstName, String lastName, String userName, String password, String passwordConfirmed){
	    // All five strings are passed to the controller as given. returnCreateTargetAccount clears
	    // signinInFlight even though this call never sets it.
	    return dataServiceController.createTargetAccount(firstName, lastName, userName, password, passwordConfirmed);
	}
	
	public long getRecommendedOffers(){
		// The reply arrives in returnRecommendedOffers as GET_RECOMMENDED_OFFERS_SUCCESS or
		// GET_RECOMMENDED_OFFERS_FAILED.
		return dataServiceController.getRecommendedOffers();
	}
	
	public long postInitEvents() {
		// Reported by returnInitEvents with the request id attached when present.
		return dataServiceController.postInitEvents();
	}

	@Override
	public void returnRootServices(int resultCode, Bundle resultData) {
	    // A non-null value here marks the call as failed even when the code is 200.
	    String exceptionMessage = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
	    
		// Example: code 200 with an exception message skips this branch, is not 302, and so falls
		// to GET_ROOT_SERVICES_FAILED.
		if(resultCode == 200 && exceptionMessage == null) {
			Model m = Model.getInstance();
			
			/*
			 * We are authenticated, but we don't have data from the user yet, they 
			 * probably were logged in fresh on startup. Here we check to see if in
			 * any case we hit this conditional that we need to retrieve the users
			 * profile data.
			 */			
			
			if(m.isAuthenticated()) {
				// Fetches the profile only if none is loaded, so a later root refresh does not
				// repeat the request once returnMyProfile has run.
				if(m.getMyProfile() == null) {
					getMyProfile();
				}
			}
			
			// Sent after any profile request is queued, so receivers of COMPLETE may see the
			// profile arrive later.
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_ROOT_SERVICES_COMPLETE);
			attachRequestIdToIntent(intent, resultData);
	        context.sendBroadcast(intent);
	        
		} else if(resultCode == 302) {
		    // On 302 the same exception-key slot holds the redirect URL rather than an error
		    // message.
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        //send a root service failed message.
		        Intent intent = new Intent(DataServiceBroadcastReceiver.GET_ROOT_SERVICES_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			//send a root service failed message.
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_ROOT_SERVICES_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
		// Cleared after every branch, including failures and redirects, so the next
		// getRootServices call is allowed again.
		rootServicesInFlight = false;
	}

	@Override
	public void returnCollection(int resultCode, Bundle resultData, int offerListId) {
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_COLLECTION_COMPLETE);
			// The collection hash comes from the result's INTENT_EXTRA_ID string. The int id is
			// the offerListId the controller passed in.
			intent.putExtra(DataServiceBroadcastReceiver.COLLECTION_HASH, resultData.getString(CartwheelAPIIntentService.INTENT_EXTRA_ID));
			intent.putExtra(DataServiceBroadcastReceiver.COLLECTION_ID, offerListId);
			attachRequestIdToIntent(intent, resultData);
	        context.sendBroadcast(intent);
	        
		} else if(resultCode == 401) {
			// On 401 only the shared AUTHENTICATION_FAILED is sent, and no GET_COLLECTION_FAILED,
			// so per-request listeners hear nothing.
			authenticationError();
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.GET_COLLECTION_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_COLLECTION_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
	}
	
	@Override
	public void returnCollectionList(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_COLLECTION_LIST_COMPLETE);
			// putExtras copies every key of resultData, which includes the request id when the
			// service put one there.
			intent.putExtras(resultData);
	        context.sendBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.GET_COLLECTION_LIST_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_COLLECTION_LIST_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
	}
	
	@Override
	public void returnCategoryList(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_CATEGORY_LIST_SUCCESS);
			// The whole result Bundle rides along, so receivers read the list from the intent
			// rather than from shared state.
			intent.putExtras(resultData);
	        context.sendBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.GET_CATEGORY_LIST_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_CATEGORY_LIST_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
	}
	
	@Override
	public void returnCategoryOffers(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_CATEGORY_OFFERS_SUCCESS);
			intent.putExtras(resultData);
			// Copies all result data and then attaches the request id explicitly.
			attachRequestIdToIntent(intent, resultData);
	        context.sendBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.GET_CATEGORY_OFFERS_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_CATEGORY_OFFERS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
	}

	@Override
	public void returnSearch(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_SEARCH_COMPLETE);
			intent.putExtras(resultData);
	        context.sendBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.GET_SEARCH_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_SEARCH_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}		
	}

	@Override
	public void returnSearchSuggest(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_SEARCH_SUGGEST_COMPLETE);
			intent.putExtras(resultData);
	        context.sendBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.GET_SEARCH_SUGGEST_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_SEARCH_SUGGEST_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}		
	}

	@Override
	public void returnSignIn(int resultCode, Bundle resultData) {
		// Sign-in results go through sendAppBroadcast, which limits delivery to this app's own
		// package.
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.LOGIN_COMPLETE);
			intent.putExtras(resultData);
	        sendAppBroadcast(intent);
	        
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.LOGIN_FAILED);
	            // Failures carry the numeric code under RESULT_CODE next to the copied result
	            // data. For example, a 500 arrives as RESULT_CODE 500.
	            intent.putExtra("RESULT_CODE", resultCode);
	            intent.putExtras(resultData);
	            sendAppBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.LOGIN_FAILED);
            intent.putExtra("RESULT_CODE", resultCode);
            intent.putExtras(resultData);
            sendAppBroadcast(intent);
		}
		
		// Clearing the flag here reopens all three sign-in paths, whatever the outcome.
		instance.signinInFlight = false;
	}
	
	@Override
	public void returnSignInGoogle(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.LOGIN_GOOGLE_COMPLETE);
			intent.putExtras(resultData);
	        sendAppBroadcast(intent);
	        
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.LOGIN_GOOGLE_FAILED);
	            intent.putExtra("RESULT_CODE", resultCode);
	            attachRequestIdToIntent(intent, resultData);
	            // This failure goes out through context.sendBroadcast without a package
	            // restriction, and carries only RESULT_CODE and the request id rather than the
	            // whole Bundle.
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.LOGIN_GOOGLE_FAILED);
            intent.putExtra("RESULT_CODE", resultCode);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
		
		// Releases the shared sign-in gate that postSignInGoogle set.
		instance.signinInFlight = false;
	}
	
	@Override
	public void returnSignInFb(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.LOGIN_FB_COMPLETE);
			intent.putExtras(resultData);
	        sendAppBroadcast(intent);
	        
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.LOGIN_FB_FAILED);
	            intent.putExtra("RESULT_CODE", resultCode);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.LOGIN_FB_FAILED);
            intent.putExtra("RESULT_CODE", resultCode);
            // Mirrors the Google handler: RESULT_CODE plus request id, sent without setPackage.
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
		
		// Releases the gate set by postSignInFB, so a retry can start.
		instance.signinInFlight = false;
	}
	
	@Override
	public void returnSignOut(int resultCode, Bundle resultData) {
		// There is no 302 branch here, so a redirect reply is reported as SIGN_OUT_FAILED carrying
		// RESULT_CODE 302.
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.SIGN_OUT_COMPLETE);
			intent.putExtras(resultData);
	        sendAppBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.SIGN_OUT_FAILED);
            intent.putExtra("RESULT_CODE", resultCode);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
	}

	@Override
	public void returnMergeSignIn(int resultCode, Bundle resultData) {
		// Success and failure are both app-only and carry the full result data. A 401 goes to the
		// shared authentication broadcast instead.
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.POST_MERGE_SIGN_IN_SUCCESS);
			intent.putExtras(resultData);
	        sendAppBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.POST_MERGE_SIGN_IN_FAILED);
            intent.putExtras(resultData);
            sendAppBroadcast(intent);
		}
	}

	@Override
	public void returnMergeAccount(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.POST_MERGE_ACCOUNT_SUCCESS);
			intent.putExtras(resultData);
	        sendAppBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.POST_MERGE_ACCOUNT_FAILED);
            intent.putExtras(resultData);
            sendAppBroadcast(intent);
		}
	}

	@Override
	public void returnRemoveAccount(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.POST_REMOVE_ACCOUNT_SUCCESS);
			intent.putExtras(resultData);
	        sendAppBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.POST_REMOVE_ACCOUNT_FAILED);
            intent.putExtras(resultData);
            sendAppBroadcast(intent);
		}
	}
	
	@Override
	public void returnCreateTargetAccount(int resultCode, Bundle resultData) {
		// Success is app-only with all result data. A 302 without a URL is sent unrestricted with
		// only RESULT_CODE and the request id.
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.CREATE_TARGET_COMPLETE);
			intent.putExtras(resultData);
	        sendAppBroadcast(intent);
	        
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.CREATE_TARGET_FAILED);
	            intent.putExtra("RESULT_CODE", resultCode);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.CREATE_TARGET_FAILED);
            // Other failures differ from the 302 case: they copy the whole Bundle and are
            // app-only, with no RESULT_CODE extra.
            intent.putExtras(resultData);
            sendAppBroadcast(intent);
		}
		// Clears signinInFlight on every outcome.
		instance.signinInFlight = false;
	}

	@Override
	public void returnAddOffer(int resultCode, Bundle resultData, boolean returnMessage) {
		// Bundle.getLong returns 0 when the key is missing, so a result without an id is reported
		// as request "0".
		long reqID = resultData.getLong(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID);
		
		if (resultCode == 200) {
			
			// The service can return the changed Offer. When it does, an offerChangedAlert keyed
			// by its uuid goes out before the completion notice.
			Offer updatedOffer = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
	        if (updatedOffer != null) {
	        	// This alert is sent whatever returnMessage says, so views showing that offer can
	        	// refresh either way.
	        	MessageObject mo2 = new MessageObject();
				mo2.setMessageType("offerChangedAlert");
				mo2.setIdentifier(updatedOffer.uuid);
				MessageRouter.dispatchMessage(mo2);
	        }
			
			if (returnMessage) {
				MessageObject mo = new MessageObject();
				mo.setMessageType("addOfferComplete");
				// The identifier is the request id as text. For example, request 42 gives "42",
				// which lets the caller match this reply to the id addOffer returned.
				mo.setIdentifier(String.valueOf(reqID));
				MessageRouter.dispatchMessage(mo);
			} else {
				// stick result in intent to be potentially handled by listener
				Intent intent = new Intent(DataServiceBroadcastReceiver.ADD_OFFER_COMPLETE);
				// Without returnMessage the whole result, including the updated Offer parcelable,
				// is sent in the ADD_OFFER_COMPLETE intent.
				intent.putExtras(resultData);
	            context.sendBroadcast(intent);
			}
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.ADD_OFFER_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.ADD_OFFER_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
	}

	@Override
	public void returnRemoveOffer(int resultCode, Bundle resultData, boolean returnMessage) {
		// Read up front because the returnMessage branch needs it. A missing key yields 0.
		long reqID = resultData.getLong(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID);
		
		if (resultCode == 200) {
			
			Offer updatedOffer = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
	        if (updatedOffer != null) {
	        	MessageObject mo2 = new MessageObject();
				mo2.setMessageType("offerChangedAlert");
				// Keyed by the returned offer's uuid, the same as after an add, so listeners need
				// not know which operation changed it.
				mo2.setIdentifier(updatedOffer.uuid);
				MessageRouter.dispatchMessage(mo2);
	        }
			
			if (returnMessage) {
				MessageObject mo = new MessageObject();
				mo.setMessageType("removeOfferComplete");
				// "removeOfferComplete" with the request id as a string, matching the value
				// removeOffer returned.
				mo.setIdentifier(String.valueOf(reqID));
				MessageRouter.dispatchMessage(mo);
			} else {
	            // stick result in intent to be potentially handled by listener
				Intent intent = new Intent(DataServiceBroadcastReceiver.REMOVE_OFFER_COMPLETE);
				intent.putExtras(resultData);
	            context.sendBroadcast(intent);
			}

		} else if (resultCode == 401) {
			authenticationError();
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.REMOVE_OFFER_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.REMOVE_OFFER_FAILED);
			attachRequestIdToIntent(intent, resultData);
			context.sendBroadcast(intent);
		}
	}

	@Override
	public void returnAllOffersRemoved(int resultCode, Bundle resultData, boolean returnMessage) {
		if (resultCode == 200) {
			
			if (returnMessage) {
				MessageObject mo = new MessageObject();
				// This message has no identifier set, unlike the single add and remove messages.
				mo.setMessageType("removeAllOfferComplete");
				MessageRouter.dispatchMessage(mo);
			} else {
				Intent intent = new Intent(DataServiceBroadcastReceiver.REMOVE_ALL_OFFERS_COMPLETE);
				// Only the request id is attached. Unlike a single removal, no result data goes
				// with it.
				attachRequestIdToIntent(intent, resultData);
				context.sendBroadcast(intent);
			}
			
		} else if(resultCode == 401) {
			authenticationError();
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.REMOVE_ALL_OFFERS_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.REMOVE_ALL_OFFERS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
	}

	@Override
	public void returnMyOffers(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_OFFERS_COMPLETE);
			// Carries only the request id. Receivers must read the offers from wherever the
			// controller stored them.
			attachRequestIdToIntent(intent, resultData);
	        context.sendBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_OFFERS_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_OFFERS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
	}

	@Override
	public void returnOfferDetails(int resultCode, Bundle resultData, int offerId) {
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_OFFER_DETAILS_COMPLETE);
			// The hash comes from the result's INTENT_EXTRA_ID string. The int offerId is whatever
			// the controller handed back with the result.
			intent.putExtra(DataServiceBroadcastReceiver.GET_OFFER_DETAILS_HASH, resultData.getString(CartwheelAPIIntentService.INTENT_EXTRA_ID));
			intent.putExtra(DataServiceBroadcastReceiver.GET_OFFER_DETAILS_ID, offerId);
			attachRequestIdToIntent(intent, resultData);
			context.sendBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.GET_OFFER_DETAILS_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_OFFER_DETAILS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
	}

    @Override
    public void returnOfferByBarcode(int resultCode, Bundle resultData) {
        if(resultCode == 200) {
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_OFFER_BY_BARCODE_COMPLETE);
            // The whole result Bundle is copied, so the barcode lookup's data travels in the
            // intent.
            intent.putExtras(resultData);
            context.sendBroadcast(intent);
            
        } else if(resultCode == 401) {
            authenticationError();
        } else if(resultCode == 302) {
            String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
            
            if(redirectUrl != null) {
                wifiRedirect(redirectUrl);
            } else {
                Intent intent = new Intent(DataServiceBroadcastReceiver.GET_OFFER_BY_BARCODE_FAILED);
                attachRequestIdToIntent(intent, resultData);
                context.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_OFFER_BY_BARCODE_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
        }
    }

	@Override
	public void returnMyProfile(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_PROFILE_COMPLETE);
			attachRequestIdToIntent(intent, resultData);
	        context.sendBroadcast(intent);
	        // Runs only after a 200 profile reply, and after its broadcast. It asks
	        // ImageServiceHelper for the barcode image.
	        ImageServiceHelper imageHelper = ImageServiceHelper.getInstance(context);
	        imageHelper.getBarcodeImage();
		} else if(resultCode == 401) {
			authenticationError();
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_PROFILE_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_PROFILE_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
	}

	@Override
	public void returnUpdateProfile(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			// Only the request id is attached. Receivers learn of success, not the updated values.
			Intent intent = new Intent(DataServiceBroadcastReceiver.UPDATE_PROFILE_COMPLETE);
			attachRequestIdToIntent(intent, resultData);
	        context.sendBroadcast(intent);
		} else if(resultCode == 401) {
			authenticationError();
		} else if(resultCode == 302) {
		    String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
		    
		    if(redirectUrl != null) {
		        wifiRedirect(redirectUrl);
		    } else {
		        Intent intent = new Intent(DataServiceBroadcastReceiver.UPDATE_PROFILE_FAILED);
	            attachRequestIdToIntent(intent, resultData);
	            context.sendBroadcast(intent);
		    }
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.UPDATE_PROFILE_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
	}

    @Override
    public void returnFriendDetails(int resultCode, Bundle resultData, String id) {
        if(resultCode == 200) {
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_FRIEND_DETAILS_COMPLETE);
            // The hash is read from INTENT_EXTRA_ID, and the String id echoes the friend id the
            // request was made for.
            intent.putExtra(DataServiceBroadcastReceiver.GET_FRIEND_DETAILS_HASH, resultData.getString(CartwheelAPIIntentService.INTENT_EXTRA_ID));
            intent.putExtra(DataServiceBroadcastReceiver.GET_FRIEND_DETAILS_ID, id);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
            
        } else if(resultCode == 401) {
            authenticationError();
        } else if(resultCode == 302) {
            String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
            
            if(redirectUrl != null) {
                wifiRedirect(redirectUrl);
            } else {
                Intent intent = new Intent(DataServiceBroadcastReceiver.GET_FRIEND_DETAILS_FAILED);
                attachRequestIdToIntent(intent, resultData);
                context.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_FRIEND_DETAILS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void returnMyFriends(int resultCode, Bundle resultData) {
        if(resultCode == 200) {
        	Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_FRIENDS_COMPLETE);
        	// Carries only the request id. The friend list itself is not in the intent.
        	attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
            
        } else if(resultCode == 401) {
        	authenticationError();
        } else if(resultCode == 302) {
            String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
            
            if(redirectUrl != null) {
                wifiRedirect(redirectUrl);
            } else {
            	Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_FRIENDS_FAILED);
                attachRequestIdToIntent(intent, resultData);
                context.sendBroadcast(intent);
            }
        } else {
        	Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_FRIENDS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
        }
    }

	@Override
	public void returnCheckForRedirect(int resultCode, Bundle resultData) {
        // Every code except 302 is ignored. A 302 without a URL is also silent, since
        // checkForRedirect has no failure broadcast.
        if(resultCode == 302) {
            String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
            
            if(redirectUrl != null) {
                wifiRedirect(redirectUrl);
            }
        }
    }

	@Override
	public void returnMyExpiredOffers(int resultCode, Bundle resultData) {
		// Only 200 and 401 are singled out. A 302 falls into the failure branch without a redirect
		// check.
		if(resultCode == 200) {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_EXPIRED_OFFERS_COMPLETE);
			attachRequestIdToIntent(intent, resultData);
	        context.sendBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_EXPIRED_OFFERS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
		
	}

	/**
	 * returnMyNotifications callback
	 */
    @Override
    public void returnMyNotifications(int resultCode, Bundle resultData) {
        // Follows the full scheme: 200 completes, 401 is the shared authentication broadcast, 302
        // redirects when a URL is present, and anything else fails.
        if(resultCode == 200) {
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_NOTIFICATIONS_COMPLETE);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
            
        } else if(resultCode == 401) {
            authenticationError();
        } else if(resultCode == 302) {
            String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
            
            if(redirectUrl != null) {
                wifiRedirect(redirectUrl);
            } else {
                Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_NOTIFICATIONS_FAILED);
                attachRequestIdToIntent(intent, resultData);
                context.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_NOTIFICATIONS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);            
        }
        
    }

    /**
     * returnMyUnreadNotifications() callback
     */
    @Override
    public void returnMyUnreadNotifications(int resultCode, Bundle resultData) {
        if(resultCode == 200) {
            // Same scheme as the full notification list, with the unread-specific actions.
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_UNREAD_NOTIFICATIONS_COMPLETE);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
            
        } else if(resultCode == 401) {
            authenticationError();
        } else if(resultCode == 302) {
            String redirectUrl = resultData.getString(CartwheelAPIIntentService.METHOD_EXCEPTION_KEY);
            
            if(redirectUrl != null) {
                wifiRedirect(redirectUrl);
            } else {
                Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_UNREAD_NOTIFICATIONS_FAILED);
                attachRequestIdToIntent(intent, resultData);
                context.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_UNREAD_NOTIFICATIONS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);            
        }
    }

    /**
     * returnMarkReadNotifications() callback
     */
    @Override
    public void returnMarkReadNotifications(int resultCode, Bundle resultData) {
        // There is no 401 or 302 branch. Every code other than 200 becomes
        // MARK_READ_NOTIFICATIONS_FAILED with the request id.
        if(resultCode == 200) {
            Intent intent = new Intent(DataServiceBroadcastReceiver.MARK_READ_NOTIFICATIONS_COMPLETE);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);            
        } else {
            Intent intent = new Intent(DataServiceBroadcastReceiver.MARK_READ_NOTIFICATIONS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);            
        }
    }

	
	/**
     * returnMyMilestones callback
     */
    @Override
    public void returnMyMilestones(int resultCode, Bundle resultData) {
        if(resultCode == 200) {
            // Milestones and accomplishments share one scheme: success, the shared 401 broadcast,
            // or failure.
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_MILESTONES_COMPLETE);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
            
        } else if(resultCode == 401) {
            authenticationError();
        } else {
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_MILESTONES_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);            
        }
        
    }
    
    /**
     * returnMyMilestoneAccomplishments callback
     */
    @Override
    public void returnMyMilestoneAccomplishments(int resultCode, Bundle resultData) {
        if(resultCode == 200) {
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_MILESTONE_ACCOMPLISHMENTS_COMPLETE);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
            
        } else if(resultCode == 401) {
            authenticationError();
        } else {
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_MILESTONE_ACCOMPLISHMENTS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);            
        }
        
    }
    
	@Override
	public void returnRecommendedOffers(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			// Only the request id is attached on both outcomes.
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_RECOMMENDED_OFFERS_SUCCESS);
			attachRequestIdToIntent(intent, resultData);
	        context.sendBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.GET_RECOMMENDED_OFFERS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}
		
	}

	@Override
	public void returnInitEvents(int resultCode, Bundle resultData) {
		if(resultCode == 200) {
			// Like recommended offers, any code other than 200 or 401 reports
			// POST_INIT_EVENTS_FAILED.
			Intent intent = new Intent(DataServiceBroadcastReceiver.POST_INIT_EVENTS_SUCCESS);
			attachRequestIdToIntent(intent, resultData);
	        context.sendBroadcast(intent);
	        
		} else if(resultCode == 401) {
			authenticationError();
		} else {
			Intent intent = new Intent(DataServiceBroadcastReceiver.POST_INIT_EVENTS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
		}		
	}

	/**
     * @param resultCode
     * @param resultData
     */
    @Override
    public void returnResetPassword(int resultCode, Bundle resultData) {
        Intent intent;

        // Every non-200 code, 401 included, goes to POST_RESET_PASSWORD_FAILED. Both outcomes copy
        // all result data and are app-only.
        if(resultCode == 200) {
            intent = new Intent(DataServiceBroadcastReceiver.POST_RESET_PASSWORD_SUCCESS);
        } else {
            intent = new Intent(DataServiceBroadcastReceiver.POST_RESET_PASSWORD_FAILED);
        }
        intent.putExtras(resultData);
        sendAppBroadcast(intent);
    }

    @Override
    public void returnMyNewsItems(int resultCode, Bundle resultData) {
        if(resultCode == 200) {
            // Handles replies for both news request methods. There is no redirect branch.
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_NEWS_ITEMS_SUCCESS);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
        } else if(resultCode == 401) {
            authenticationError();
        } else {
            Intent intent = new Intent(DataServiceBroadcastReceiver.GET_MY_NEWS_ITEMS_FAILED);
            attachRequestIdToIntent(intent, resultData);
            context.sendBroadcast(intent);
        }
    }
	
	/**
	 * A simple helper function to keep the logic the same for all 401 responses.
	 */
	private void authenticationError() {
		// Carries no request id or result data, so receivers cannot tell which request was
		// rejected.
		Intent auth = new Intent(DataServiceBroadcastReceiver.AUTHENTICATION_FAILED);
		context.sendBroadcast(auth);
	}
	
	private void sendAppBroadcast(Intent intent) {
		// Setting the package restricts delivery to receivers inside this app, which is why
		// sign-in and account results go through here.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
	
	private void wifiRedirect(String urlString) {
	    // The URL travels under WIFI_REDIRECT_DATA_KEY. No failure broadcast is sent for the
	    // request that caused the redirect.
	    Intent redirect = new Intent(DataServiceBroadcastReceiver.WIFI_REDIRECT);
	    redirect.putExtra(DataServiceBroadcastReceiver.WIFI_REDIRECT_DATA_KEY, urlString);
	    context.sendBroadcast(redirect);
	}
	
	private void attachRequestIdToIntent(Intent destinationIntent, Bundle sourceResultBundle) {
		// Copies the id only when the service supplied one. Otherwise the intent has no request-id
		// extra, rather than a 0.
		if (sourceResultBundle.containsKey(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID)) {
			destinationIntent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, sourceResultBundle.getLong(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID));
		}
	}
}
