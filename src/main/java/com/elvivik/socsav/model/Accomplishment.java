/*
 * Parses one accomplishment from JSON into a title, a message, an optional milestone and an
 * optional comment request, and carries it across Android Parcels. parseJson turns a JSON array
 * into a list by passing each element through CONVERTER, which calls the JSON constructor with the
 * shared validator. writeToParcel and the private Parcel constructor must handle the four fields
 * in the same order.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.util.json.JsonArrayConversionUtils;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for accomplishments.
 */
public class Accomplishment implements Parcelable {

    private static final String LOG_TAG = LogTagUtil.getLogTag(Accomplishment.class);

    public static final Creator<Accomplishment> CREATOR = new Creator<Accomplishment>() {
        @Override
        public Accomplishment createFromParcel(Parcel source) {
            return new Accomplishment(source);
        }

        @Override
        public Accomplishment[] newArray(int size) {
            return new Accomplishment[size];
        }
    };

    /**
     * Adapter handed to JsonArrayConversionUtils so that each array element becomes an
     * Accomplishment built by the JSON constructor.
     */
    private static final JsonArrayConversionUtils.JsonObjectConverter<Accomplishment> CONVERTER =
        new JsonArrayConversionUtils.JsonObjectConverter<Accomplishment>() {
            @Override
            public Accomplishment convert(JSONObject itemJson, JSONValidator itemValidator) throws JSONException {
                return new Accomplishment(itemJson, itemValidator);
            }
        };

    public interface Json {
        String ACTIONS = "actions";
        String COMMENT_REQUEST = "commentRequest";
        String TITLE = "title";
        String MESSAGE = "message";
        String MILESTONE = "milestone";
    }

    public final String title;
    public final String message;
    public final Milestone milestone;
    public final HttpRequest commentRequest;

    public Accomplishment(JSONObject json, JSONValidator jsonValidator) {
        title = jsonValidator.getJsonString(json, Json.TITLE, true);
        message = jsonValidator.getJsonString(json, Json.MESSAGE, false);

        JSONObject milestoneJson = jsonValidator.getJsonObject(json, Json.MILESTONE, true);
        // Milestone stays null when the key is absent, so readers must check it.
        milestone = (milestoneJson != null) ? new Milestone(milestoneJson, jsonValidator) : null;

        // The "actions" object only decides whether a comment request is read. The
        // "commentRequest" key itself is looked up inside actionsJson.
        JSONObject actionsJson = jsonValidator.getJsonObject(json, Json.ACTIONS, false);
        HttpRequest commentRequestLocal = null;
        if (actionsJson != null) {
            JSONObject commentRequestJson = jsonValidator.getJsonObject(actionsJson, Json.COMMENT_REQUEST, false);
            // A malformed comment request is recorded as a validator error instead of being
            // thrown. commentRequest is then left null while the rest of the accomplishment still
            // loads.
            try {
                commentRequestLocal = HttpRequest.from(commentRequestJson, jsonValidator);
            } catch (JSONException je) {
                jsonValidator.addErrorMessage("error parsing commentRequest: " + je);
            }
        }
        // Assigned once through a local because a final field cannot be set inside the try and
        // then again after the catch.
        commentRequest = commentRequestLocal;
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is title, message, milestone, commentRequest. The private Parcel constructor reads
     * them back in exactly this order, so both must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(message);
        dest.writeParcelable(milestone, flags);
        dest.writeParcelable(commentRequest, flags);
    }

    private Accomplishment(Parcel in) {
        title = in.readString();
        message = in.readString();
        // Each nested Parcelable is read with its own class's loader so that its creator can be
        // found.
        milestone = in.readParcelable(Milestone.class.getClassLoader());
        commentRequest = in.readParcelable(HttpRequest.class.getClassLoader());
    }

    /**
     * Never returns null: a null array, or a JSONException from the conversion, gives an empty
     * list with capacity zero.
     */
    public static List<Accomplishment> parseJson(JSONArray accomplishmentsArray) {
        List<Accomplishment> accomplishments = null;
        if (accomplishmentsArray != null) {
            try {
                accomplishments = JsonArrayConversionUtils.convertJsonArray(accomplishmentsArray, CONVERTER,
                    LOG_TAG);
            } catch (JSONException e) {
                // no problemo -- we'll handle down below if return value is null
            }
        }
        if (accomplishments == null) {
            accomplishments = new ArrayList<>(0);
        }
        return accomplishments;
    }

}
