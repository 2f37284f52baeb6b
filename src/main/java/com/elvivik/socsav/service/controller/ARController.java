/*
 * Sends add-offer, remove-offer and remove-all-offers requests to CartwheelAPIIntentService as
 * Intents, then routes each result back into the Model singleton and the IReturnDataCall helper.
 * Each public method makes a random request id, records it in pendingRequests, packs the request,
 * the stored headers and an optional return-message flag into the Intent, starts the service and
 * returns the id at once. Every request carries the same lazily created ResultReceiver. That
 * receiver refreshes or clears the Model headers and then dispatches on the method type to a
 * handler, which stores changed offers and user metadata and notifies the helper.
 */
package com.elvivik.socsav.service.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.model.OfferList;
import com.elvivik.socsav.model.RemoveAllResult;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.model.UserMetaData;
import com.elvivik.socsav.service.CartwheelAPIIntentService;
import com.elvivik.socsav.service.helper.IReturnDataCall;
import com.elvivik.socsav.util.CommonUIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ARController {
    private Context context;
    private Model model;
    /**
     * Keyed by offer uuid, or by "removeAll" for the bulk delete, with the latest request id as
     * value. A second request for the same key overwrites the earlier id.
     */
    private Map<String, Long> pendingRequests = new HashMap<>();;
    /**
     * One receiver shared by every request this controller starts, so results of all three request
     * types arrive through it.
     */
    private CartwheelResultsReceiver serviceCallback;
    private IReturnDataCall helper;

    public ARController(Context _context, IReturnDataCall _helper) {
        this.context = _context;
        // The model is fetched before the helper is stored, so it is set as soon as the
        // constructor returns.
        initModel();
        this.helper = _helper;
    }

    private void initModel() {
        if (model == null) {
            model = Model.getInstance();
        }
    }

    /**
     * Returns the generated request id without waiting for the service. When offerListType is set,
     * pageName must be non-null because it is read with equalsIgnoreCase.
     */
    public long addOffer(Offer offer, boolean makePrivate,boolean returnMessage) {
        // Offers without a uuid still get an id and a request, but no pendingRequests entry.
        long requestID = generateRequestId();

        if (offer.uuid != null) {
            pendingRequests.put(offer.uuid, requestID);
        }

        JSONObject privateJSON = new JSONObject();

        try {
            // accumulate on a key not yet present acts like put, so each key here holds a single
            // string value.
            privateJSON.accumulate("privateOffer",String.valueOf(makePrivate));

            // Tag where the offer was added from (featured list or a friend's list)
            if (offer.offerListType != null) {
                String listId = offer.offerListType;
                String offerListId = "";

                // Only the first featuredIn list is used. With a list of id 42, offerListId
                // becomes "42".
                if (offer.details != null && offer.details.featuredIn != null && !offer.details.featuredIn.isEmpty()) {
                    OfferList featuredList = offer.details.featuredIn.get(0);
                    if (featuredList != null) {
                        offerListId = String.valueOf(featuredList.id);
                    }
                }

                // The featured branch is checked first. Example: makePrivate true, page "list
                // detail" and featured id 42 give
                // {"privateOffer":"true","source":"Featured","sourceId":"42"}. A friend list needs
                // a non-empty offerListType, and that value becomes the sourceId.
                if (offer.pageName.equalsIgnoreCase("list detail") && !CommonUIUtils.isNullOrEmpty(offerListId)) {
                    privateJSON.accumulate("source","Featured");
                    privateJSON.accumulate("sourceId",offerListId);
                } else if (!listId.isEmpty() && offer.pageName.equalsIgnoreCase("friends offer list")) {
                    privateJSON.accumulate("source","Friend");
                    privateJSON.accumulate("sourceId",listId);
                }
            }
        } catch (JSONException e) {
            // On failure the JSON keeps whatever keys were added before the error, and the request
            // is still sent.
            e.printStackTrace();
        }

        String privateOffer = privateJSON.toString();

        HttpRequest service = offer.addRequest;

        initServiceCallbackReceiver();
        Intent intent = new Intent(context,CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK,serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY,CartwheelAPIIntentService.METHOD_TYPE_ADD_OFFER_ACTION);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE, service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_PRIVATE, privateOffer);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_OFFER, offer);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);

        // Headers are sent only when some were stored. The receiver clears them after any non-200
        // result, so the next request then goes out without this extra.
        if (model != null && model.getHeaders() != null) {
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        }

        if (returnMessage)  {
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_RETURN_MESSAGE, true);
        }

        context.startService(intent);

        // Startup is asynchronous, so the offer is marked stale as soon as the request is queued,
        // before any result is known.
        model.setLoadedOfferStale(String.valueOf(offer.id) , true);

        return requestID;
    }

    public long removeOffer(Offer offer, boolean returnMessage) {
        // Uses the same flow as addOffer, but with the offer's deleteRequest and no source JSON.
        long requestID = generateRequestId();

        if (offer.uuid != null) {
            pendingRequests.put(offer.uuid, requestID);
        }

        HttpRequest service = offer.deleteRequest;

        initServiceCallbackReceiver();
        Intent intent = new Intent(context,CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK,serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY,CartwheelAPIIntentService.METHOD_TYPE_DELETE_OFFER);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE,service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);

        if (model != null && model.getHeaders() != null) {
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        }

        if (returnMessage)  {
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_RETURN_MESSAGE, true);
        }

        context.startService(intent);

        model.setLoadedOfferStale(String.valueOf(offer.id) , true);

        return requestID;
    }

    public long removeAllOffers(boolean returnMessage) {
        long requestID = generateRequestId();

        // The fixed "removeAll" key means only the most recent bulk-delete id is kept.
        pendingRequests.put("removeAll", requestID);

        initServiceCallbackReceiver();
        // The endpoint comes from the model's myOffers service instead of an offer. Nothing is
        // marked stale here; the returned removed offers are recorded in the response handler.
        RestService service = model.getServiceByName(RestService.ServiceName.myOffers);

        Intent intent = new Intent(context,CartwheelAPIIntentService.class);
        intent.putExtra(CartwheelAPIIntentService.CARTWHEEL_SERVICE_CALLBACK,serviceCallback);
        intent.putExtra(CartwheelAPIIntentService.METHOD_TYPE_KEY,CartwheelAPIIntentService.METHOD_TYPE_DELETE_ALL_OFFERS);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_SERVICE,service);
        intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_REQ_ID, requestID);

        if (model != null && model.getHeaders() != null) {
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY, model.getHeaders());
        }

        if (returnMessage)   {
            intent.putExtra(CartwheelAPIIntentService.INTENT_EXTRA_RETURN_MESSAGE, true);
        }

        context.startService(intent);

        return requestID;
    }
    private void handleAddOfferActionResponse(int resultCode, Bundle resultData) {
        // Falls back to false when the service did not echo the flag.
        boolean returnMessage = resultData.getBoolean(CartwheelAPIIntentService.INTENT_EXTRA_RETURN_MESSAGE,false);

        // A 200 is passed through only when the bundle holds a parsable Offer. The offer and any
        // user metadata are stored in the model before the helper is called, so the helper sees
        // the updated model.
        if (resultCode == 200) {
            Offer offer = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (offer != null) {
                model.addChangedOffer(offer);
                UserMetaData userData = resultData.getParcelable(CartwheelAPIIntentService.RETURN_USER_META_DATA_KEY);
                if (userData != null) {
                    model.setUserMetaData(userData);
                }
                helper.returnAddOffer(resultCode, resultData, returnMessage);
            } else {
                // Successful call without a parsable offer is reported as an error
                helper.returnAddOffer(500, resultData, returnMessage);
            }
        } else {
            helper.returnAddOffer(resultCode, resultData, returnMessage);
        }

        // This entry is removed only when the result bundle contains a key named after the method
        // type.
        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_ADD_OFFER_ACTION)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_ADD_OFFER_ACTION);
        }
    }

    private void handleDeleteOfferResponse(int resultCode, Bundle resultData) {
        boolean returnMessage = resultData.getBoolean(CartwheelAPIIntentService.INTENT_EXTRA_RETURN_MESSAGE,false);

        // Same rules as the add handler: a 200 without an Offer is reported as 500.
        if (resultCode == 200)  {
            Offer offer = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (offer != null) {
                model.addChangedOffer(offer);
                UserMetaData userData = resultData.getParcelable(CartwheelAPIIntentService.RETURN_USER_META_DATA_KEY);
                if (userData != null) {
                    model.setUserMetaData(userData);
                }
                helper.returnRemoveOffer(resultCode, resultData, returnMessage);
            } else {
                helper.returnRemoveOffer(500, resultData, returnMessage);
            }
        } else {
            helper.returnRemoveOffer(resultCode, resultData, returnMessage);
        }

        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_DELETE_OFFER)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_DELETE_OFFER);
        }
    }

    private void handleDeleteAllOfferResponse(int resultCode, Bundle resultData) {
        boolean returnMessage = resultData.getBoolean(CartwheelAPIIntentService.INTENT_EXTRA_RETURN_MESSAGE,false);

        // Unlike the single-offer handlers, a 200 whose RemoveAllResult or offer list is missing
        // is still reported as 200, with nothing stored in the model.
        if (resultCode == 200) {
            RemoveAllResult result = resultData.getParcelable(CartwheelAPIIntentService.RETURN_DATA_KEY);
            if (result != null && result.offersRemoved != null) {
                for (Offer o : result.offersRemoved) {
                    model.addChangedOffer(o);
                }

                UserMetaData userData = resultData.getParcelable(CartwheelAPIIntentService.RETURN_USER_META_DATA_KEY);
                if (userData != null) {
                    model.setUserMetaData(userData);
                }
            }
            // Both branches make the same call, so the helper is notified exactly once with the
            // original code.
            helper.returnAllOffersRemoved(resultCode, resultData, returnMessage);
        } else {
            helper.returnAllOffersRemoved(resultCode, resultData, returnMessage);
        }

        if (resultData.containsKey(CartwheelAPIIntentService.METHOD_TYPE_DELETE_ALL_OFFERS)) {
            removeRequest(CartwheelAPIIntentService.METHOD_TYPE_DELETE_ALL_OFFERS);
        }
    }

    private void removeRequest(String reqType) {
        pendingRequests.remove(reqType);
    }

    private long generateRequestId() {
        // Uses the low 64 bits of a random UUID, so ids can be negative and are not checked
        // against earlier ones.
        long requestId = UUID.randomUUID().getLeastSignificantBits();
        return requestId;
    }

    private void initServiceCallbackReceiver() {
        if (serviceCallback == null) {
            // A null Handler makes onReceiveResult run on whichever thread calls send, not on the
            // main thread.
            serviceCallback = new CartwheelResultsReceiver(null);
        }
    }

    private class CartwheelResultsReceiver extends ResultReceiver {
        public CartwheelResultsReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode,
                                       Bundle resultData) {
            // The service must always put the method type in the result, since type.equals would
            // throw on null.
            String type = resultData.getString(CartwheelAPIIntentService.METHOD_TYPE_KEY);

            ArrayList<String> headers = resultData.getStringArrayList(CartwheelAPIIntentService.INTENT_EXTRA_HEADER_ARRAY);

            Model model = Model.getInstance();

            // Only a 200 that carries headers replaces the stored ones. A failure, or a success
            // with no headers, wipes them.
            if (headers != null && resultCode == 200) {
                model.setHeaders(headers);
            } else {
                model.clearHeaders();
            }

            // The headers are updated for any type, but an unrecognised type reaches no handler,
            // so the helper is never called for it.
            if (type.equals(CartwheelAPIIntentService.METHOD_TYPE_ADD_OFFER_ACTION)) {
                handleAddOfferActionResponse(resultCode, resultData);
            } else if(type.equals(CartwheelAPIIntentService.METHOD_TYPE_DELETE_OFFER)) {
                handleDeleteOfferResponse(resultCode, resultData);
            } else if(type.equals(CartwheelAPIIntentService.METHOD_TYPE_DELETE_ALL_OFFERS)) {
                handleDeleteAllOfferResponse(resultCode, resultData);
            }
        }
    }
}
