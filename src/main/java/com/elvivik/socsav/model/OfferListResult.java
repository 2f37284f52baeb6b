package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the offer lists parsed from a top-level JSON array. Entries that fail to parse are logged
 * and dropped instead of failing the whole result.
 */
public class OfferListResult implements Parcelable {
    private static final String LOG_TAG = LogTagUtil.getLogTag(OfferListResult.class);
    public List<OfferList> offerlists = null;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(offerlists);
    }

    public static final Creator<OfferListResult> CREATOR = new Creator<OfferListResult>() {
        @Override
        public OfferListResult createFromParcel(Parcel source) {
            return new OfferListResult(source);
        }

        @Override
        public OfferListResult[] newArray(int size) {
            return new OfferListResult[size];
        }
    };

    private OfferListResult(Parcel in) {
        offerlists = in.createTypedArrayList(OfferList.CREATOR);
    }

    public OfferListResult(JSONArray json, JSONValidator jsonValidator) throws JSONException {
        offerlists = parseJSONArray(json, jsonValidator);
    }

    /**
     * jsonArray must not be null. Each element must be an object: getJSONObject runs outside the
     * per-item try, so a non-object aborts all parsing.
     */
    private static List<OfferList> parseJSONArray(JSONArray jsonArray, JSONValidator jsonValidator) throws JSONException {
        JSONValidator itemValidator = new JSONValidator(LOG_TAG);
        int collectionCount = jsonArray.length();

        List<OfferList> result = new ArrayList<OfferList>(collectionCount);
        for (int i = 0; i < collectionCount; i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            OfferList offerList = null;

            // Any exception from one entry is recorded, and that entry is skipped.
            try {
                offerList = new OfferList(json, jsonValidator);
            } catch (Exception e) {
                itemValidator.addErrorMessage(String.format("Exception while converting: %s", e));
            }

            if (offerList != null && itemValidator.isValid()) {
                result.add(offerList);
            } else {
                itemValidator.logErrorMessage();
            }

            // Clearing the messages stops one bad entry from causing later entries to be rejected.
            itemValidator.clear();
        }

        return result;
    }
}
