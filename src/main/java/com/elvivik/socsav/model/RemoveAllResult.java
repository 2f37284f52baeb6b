/*
 * Holds the result of removing offers: the offers that were removed and the user's updated totals.
 * The JSON constructor reads both parts through the JSONValidator. The Parcelable methods write
 * and read the same two fields in the same order, so the object can move between Android
 * components.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoveAllResult implements Parcelable {

    public final List<Offer> offersRemoved; //May be null
    public UserMetaData userData; //May be null

    public RemoveAllResult(JSONObject json, JSONValidator jv) throws JSONException {
        //Make sure to only use methods of JSONValidator.
        JSONArray jsonObjectList = jv.getJsonArray(json, Json.UPDATE_OBJECT_LIST, false);
        // The list is built only when the source object exists, so a null json leaves
        // offersRemoved null. Callers must handle a null list as well as an empty one.
        offersRemoved = (json != null) ? Offer.parseOffersAsList(jsonObjectList, jv) : null;

        // Parse remaining JSON object
        JSONObject userDataObject = jv.getJsonObject(json, Json.USER_DATA, false);
        // userData stays null when the key is absent, and parseJson can still return null if the
        // nested object fails to parse.
        if (userDataObject != null) {
            this.userData = UserMetaData.parseJson(userDataObject, jv);
        }
    }

    //****************************************JSON Parsing****************************************

    public interface Json {
        String UPDATE_OBJECT_LIST = "updateObjectList";
        String USER_DATA = "userMetaData";
    }

    //****************************************Parcelable****************************************

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly. A null list or a null
        // userData is written as a null marker and read back as null.
        dest.writeTypedList(offersRemoved);
        dest.writeParcelable(userData, flags);
    }

    public static final Creator<RemoveAllResult> CREATOR = new Creator<RemoveAllResult>() {
        @Override
        public RemoveAllResult createFromParcel(Parcel source) {
            return new RemoveAllResult(source);
        }

        @Override
        public RemoveAllResult[] newArray(int size) {
            return new RemoveAllResult[size];
        }
    };

    private RemoveAllResult(Parcel source) {
        offersRemoved = source.createTypedArrayList(Offer.CREATOR);
        userData = source.readParcelable(UserMetaData.class.getClassLoader());
    }
}
