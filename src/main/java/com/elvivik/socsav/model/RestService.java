/*
 * Describes one named server endpoint: its name, the HttpRequest used to call it and an optional
 * ImageRequest. Instances come from direct construction, from JSON through the validator, or back
 * out of a Parcel, and all three paths fill the same three fields. equals, hashCode and toString
 * work by reflection over every field, so two services are equal only when the name and both
 * requests are equal. ServiceName lists the endpoint names the app knows and turns a raw name into
 * a constant.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.json.JSONUtils;
import com.lanvenix.uberutils.json.JSONValidator;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONException;
import org.json.JSONObject;

public class RestService implements Parcelable {

    public static enum ServiceName {
        offersSearch,
        myNewsItems,
        myOffers,
        myProfile,
        myFriends,
        friendDetail,
        featuredLists,
        sponsoredOffers,
        categoryList,
        allCategoryOffers,
        status,
        helpCenter,
        myNotifications,
        myUnreadNotifications,
        myExpiredOffers,
        searchSuggest,
        myMilestones,
        myMilestoneAccomplishments,
        privacyPolicy,
        termsAndConditions,
        caPrivacyPolicy,
        feedback,
        barcodeImageRequest,
        itemSearch,
        signIn,
        signOut,
        tgtLoginEnable,
        mergeSignIn,
        mergeAccount,
        signUpTarget,
        removeAccount,
        offerRecommendation,
        initEvents,
        resetPassword;

        /**
         * Parses a given {@link String} returning the corresponding {@link ServiceName} or null if no match
         */
        public static ServiceName parseString(String serviceName) {
            // Null is the result for any name that matches no constant, so callers must check for
            // it.
            ServiceName result = null;
            try {
                // valueOf is case-sensitive and throws for unknown text and for null. Both cases
                // land in the catch, are logged as a warning and yield null; for example
                // "offersSearch" gives offersSearch, while "OffersSearch" gives null.
                result = valueOf(serviceName);
            }
            catch (Exception e) {
                UberLog.w("ServiceName", "Unknown ServiceName: %s", serviceName);
            }
            return result;
        }
    }

    public static String TGT_SWITCH_KEY = "tgtLoginEnable";
    public static String ALLOW_TGT_KEY = "ALLOW";
    public static String DENY_TGT_KEY = "FORBID";

    public final String name;
    public HttpRequest serviceRequest;
    public final ImageRequest imageRequest;

    //****************************************Equals****************************************

    @Override
    public boolean equals(Object o) {
        // Reflection compares every instance field, including the mutable serviceRequest.
        // Reassigning it changes both equality and the hash code of an object already stored in a
        // hash-based collection.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    //*****************************************Hash Code****************************************

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    //*****************************************Debug****************************************

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    //****************************************JSON Parsing****************************************

    private static final class Json {
        public static final String NAME = "name";
        public static final String SERVICE_REQUEST = "serviceRequest";
        public static final String IMAGE_REQUEST = "imageRequest";
    }

    //****************************************Constructors****************************************

    /**
     * Constructs a new RestService to a given URL without an ImageRequest.
     */
    public RestService(String name, HttpRequest serviceRequest) {
        // Delegates with a null image request, so imageRequest is null for services built this
        // way.
        this(name, serviceRequest, null);
    }

    /**
     * Constructs a new RestService to a given URL.
     */
    public RestService(String name, HttpRequest serviceRequest, ImageRequest imageRequest) {
        this.name = name;
        this.serviceRequest = serviceRequest;
        this.imageRequest = imageRequest;
    }

    /**
     * Constructs a new RestService by parsing the given {@link JSONObject}.
     *
     * @param jsonObject The source {@link JSONObject}.
     */
    public RestService(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException {
        name = JSONUtils.optJSONString(jsonObject, Json.NAME);

        // serviceRequest is required, imageRequest is optional
        JSONObject serviceRequestJSON = jsonValidator.getJsonObject(jsonObject, Json.SERVICE_REQUEST, true);
        // The true flag marks the key as required for the validator. If the validator still
        // returns null, serviceRequest is left null instead of throwing here.
        serviceRequest = serviceRequestJSON != null ? new HttpRequest(serviceRequestJSON,jsonValidator) : null;

        // optJSONObject returns null when the key is missing or is not an object, so imageRequest
        // is left null.
        JSONObject imageRequestJSON = jsonObject.optJSONObject(Json.IMAGE_REQUEST);
        imageRequest = imageRequestJSON != null ? new ImageRequest(imageRequestJSON,jsonValidator) : null;
    }

    //****************************************Parcelable****************************************

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes name, then serviceRequest, then imageRequest, the order the Parcel constructor
        // reads them. Null requests round-trip as null.
        dest.writeString(this.name);
        dest.writeParcelable(serviceRequest, flags);
        dest.writeParcelable(imageRequest, flags);
    }

    public static final Creator<RestService> CREATOR = new Creator<RestService>() {
        @Override
        public RestService createFromParcel(Parcel source) {
            return new RestService(source);
        }

        @Override
        public RestService[] newArray(int size) {
            return new RestService[size];
        }
    };

    private RestService(Parcel in) {
        this.name = in.readString();
        // Each nested Parcelable is read with its own class loader so that its CREATOR can be
        // found.
        this.serviceRequest = in.readParcelable(HttpRequest.class.getClassLoader());
        this.imageRequest = in.readParcelable(ImageRequest.class.getClassLoader());
    }
}
