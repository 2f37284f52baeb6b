/*
 * Models one milestone with a title, an image request, a message and an accomplished flag, built
 * from JSON or restored from a Parcel. parseMilestonesList feeds a JSON array through
 * JsonArrayConversionUtils, which applies the static CONVERTER to each item. CONVERTER in turn
 * calls the JSON constructor. The nested ImageRequest is parcelled inside each milestone, so it is
 * written and restored along with it.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.util.json.JsonArrayConversionUtils;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Milestone implements Parcelable {
    /**
     * Adapter that lets the shared array converter build a Milestone from each item object and the
     * validator it is given.
     */
    private static final JsonArrayConversionUtils.JsonObjectConverter<Milestone> CONVERTER = new JsonArrayConversionUtils.JsonObjectConverter<Milestone>() {
        @Override
        public Milestone convert(JSONObject itemJson, JSONValidator itemValidator) throws JSONException {
            return new Milestone(itemJson, itemValidator);
        }
    };

    private static final String LOG_TAG = LogTagUtil.getLogTag(Milestone.class);

    public static final class Json {
        public static final String TITLE         = "title";
        public static final String IMAGE_REQUEST = "imageRequest";
        public static final String MESSAGE       = "message";
        public static final String ACCOMPLISHED  = "accomplished";
    }

    public final String title;
    public final ImageRequest imageRequest;
    public final String message;
    public final boolean accomplished;

    /**
     * Every key is read with true as the validator's third argument, and the image request object
     * is handed to ImageRequest.from together with the same validator.
     */
    public Milestone(JSONObject json, JSONValidator validator) {
        title = validator.getJsonString(json, Json.TITLE, true);

        JSONObject imageRequestJson = validator.getJsonObject(json, Json.IMAGE_REQUEST, true);
        imageRequest = ImageRequest.from(imageRequestJson, validator);

        message = validator.getJsonString(json, Json.MESSAGE, true);

        accomplished = validator.getJsonBoolean(json, Json.ACCOMPLISHED, true);
    }

    //region Object Utils


    @Override
    public boolean equals(Object obj) {
        // Equality and hashing compare all instance fields by reflection, including the nested
        // ImageRequest through its own equals.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    //endregion

    public static List<Milestone> parseMilestonesList(JSONArray jsonArray) {
        // A JSONException from the conversion yields Collections.emptyList(), which cannot be
        // modified, so callers get an empty list instead of an exception.
        List<Milestone> rv;
        try {
            rv = JsonArrayConversionUtils.convertJsonArray(jsonArray, CONVERTER, LOG_TAG);
        } catch (JSONException e) {
            rv = Collections.emptyList();
        }

        return rv;
    }

    //region Parcelable implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        // The image request is written with its class name, which is why the Parcel constructor
        // passes ImageRequest's class loader to readParcelable.
        dest.writeParcelable(this.imageRequest, flags);
        dest.writeString(this.message);
        dest.writeByte(accomplished ? (byte) 1 : (byte) 0);
    }

    private Milestone(Parcel in) {
        this.title = in.readString();
        this.imageRequest = in.readParcelable(ImageRequest.class.getClassLoader());
        this.message = in.readString();
        this.accomplished = in.readByte() == 1;
    }

    public static final Parcelable.Creator<Milestone> CREATOR = new Parcelable.Creator<Milestone>() {
        @Override
        public Milestone createFromParcel(Parcel source) {
            return new Milestone(source);
        }

        @Override
        public Milestone[] newArray(int size) {
            return new Milestone[size];
        }
    };

    //endregion
}
