/*
 * Recommended-offer response holding the base offers and meta, plus optional user metadata parsed
 * from "userMetaData". Its meta type carries no data, so the meta's parcel form is empty.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendedOffersResponse extends OffersResult<RecommendedOffersResponse.RecommendedOffersMeta> {
    public UserMetaData userData;

    public RecommendedOffersResponse(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        super(json, jsonValidator);
        // Read after super(), so makeMeta has already run; userData stays null when the object is
        // absent.
        JSONObject userDataJson = jsonValidator.getJsonObject(json, Json.USER_DATA, false);
        if (userDataJson != null) {
            userData = UserMetaData.parseJson(userDataJson, jsonValidator);
        }
    }

    @Override
    protected RecommendedOffersMeta makeMeta(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        return new RecommendedOffersMeta(json, jsonValidator);
    }

    /**
     * Holds no fields: the JSON constructor ignores its arguments, and writeToParcel and the
     * Parcel constructor write and read nothing, which keeps them in step.
     */
    public static class RecommendedOffersMeta implements OffersResult.Meta {
        protected RecommendedOffersMeta(JSONObject json, JSONValidator jsonValidator) {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        protected RecommendedOffersMeta(Parcel in) {
        }

        public static final Parcelable.Creator<RecommendedOffersMeta> CREATOR = new Parcelable.Creator<RecommendedOffersMeta>() {
            @Override
            public RecommendedOffersMeta createFromParcel(Parcel source) {
                return new RecommendedOffersMeta(source);
            }

            @Override
            public RecommendedOffersMeta[] newArray(int size) {
                return new RecommendedOffersMeta[size];
            }
        };
    }

    /**
     * Being an interface, USER_DATA is implicitly public static final; inside this class Json
     * refers to this type, not OffersResult.Json.
     */
    public interface Json {
        String USER_DATA = "userMetaData";
    }
}
