/*
 * Parses a simpler feed entry from JSON, keeping its type as a NewsItemType value, and passes it
 * between Android components as a Parcel. The publisher's type string is only checked, not stored:
 * an unknown value adds an error message to the JSONValidator. getMessage converts the message
 * markup to Spanned text once and caches it. That cache and the isExpanded flag are left out of
 * both equality and parcelling.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.elvivik.socsav.json.NewsItemType;
import com.lanvenix.uberutils.json.JSONValidator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a news item.
 */
public class NewsItem implements Parcelable {

    public final NewsItemType newsItemType;

    public final String message;

    public final String timeSincePublication;

    public final Publisher publisher;

    public final int objectId;

    //set to false by default
    public boolean isExpanded = false;


    private Spanned cachedMessage;

    /**
     * Must read fields in the order writeToParcel writes them; isExpanded and cachedMessage are
     * not parcelled, so they restart as false and null.
     */
    protected NewsItem(final Parcel in) {
        objectId = in.readInt();
        message = in.readString();
        timeSincePublication = in.readString();
        publisher = in.readParcelable(Publisher.class.getClassLoader());
        int newsItemTypeOrdinal = in.readInt();
        // -1 stands for a null type; other values index NewsItemType.values(), so reordering that
        // enum changes how stored parcels decode.
        newsItemType = newsItemTypeOrdinal != -1 ? NewsItemType.values()[newsItemTypeOrdinal] : null;


    }

    /**
     * Constructs a NewsItem from JSON.
     *
     * @param json the JSONObject to parse.
     * @throws org.json.JSONException if there is a problem parsing the JSON.
     */
    public NewsItem(final JSONObject json, final JSONValidator jsonValidator) throws JSONException {
        objectId = jsonValidator.getJsonInt(json, Json.UUID, true);
        message = jsonValidator.getJsonString(json, Json.MESSAGE, "<NO MESSAGE>", false);
        timeSincePublication = jsonValidator.getJsonString(json, Json.TIME_SINCE_PUBLICATION, true);
        String typeKey = jsonValidator.getJsonString(json, Json.TYPE, null, false);
        // A missing type key passes null to parseName.
        newsItemType = NewsItemType.parseName(typeKey);
        JSONObject publisherJson = jsonValidator.getJsonObject(json, Json.PUBLISHER, true);

        if(publisherJson != null) {
            String type = jsonValidator.getJsonString(publisherJson, Json.PUBLISHER_TYPE, false);
            if (StringUtils.isNotBlank(type)) {
                try {
                    // The result is discarded, so the call only tests that the name is exactly
                    // friend or cartwheel (case sensitive); any other name is recorded as an error
                    // while parsing continues.
                    PublisherType.valueOf(type);
                } catch (Exception e) {
                    jsonValidator.addErrorMessage(String.format("Invalid publisher type: %s", type));
                }
            }
        }


        // Built as a Friend for any publisher type, and null when the publisher object is missing.
        publisher = (publisherJson != null) ? new Friend(publisherJson, jsonValidator) : null;
    }

    /**
     * Retrieves the message, converting simple html into spanned text if necessary.
     *
     * @return a Spanned version of this item's message.
     */
    public Spanned getMessage() {
        // Conversion runs once; later calls return the cached object.
        if (cachedMessage == null) {
            cachedMessage = Html.fromHtml(message);
        }

        return cachedMessage;
    }


    /**
     * Hash and equality exclude isExpanded and cachedMessage, so UI state and a call to getMessage
     * affect neither.
     */
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, "isExpanded", "cachedMessage");
    }

    @Override
    public boolean equals(final Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj, "isExpanded", "cachedMessage");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest,int flags) {
        dest.writeInt(objectId);
        dest.writeString(message);
        dest.writeString(timeSincePublication);
        dest.writeParcelable(publisher, flags);
        dest.writeInt(newsItemType != null ? newsItemType.ordinal() : -1);
    }

    public static final Parcelable.Creator<NewsItem> CREATOR = new Parcelable.Creator<NewsItem>() {
        public NewsItem createFromParcel(Parcel source) {
            return new NewsItem(source);
        }

        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };

    /**
     * Used only to check publisher type names during parsing.
     */
    public static enum PublisherType {
        friend,
        cartwheel
    }

    /**
     * Json fields.
     */
    public static class Json {

        public static final String MESSAGE = "message";
        public static final String TIME_SINCE_PUBLICATION = "timeSincePublication";
        public static final String TYPE = "type";
        public static final String UUID = "uuid";
        public static final String PUBLISHER = "publisher";
        public static final String PUBLISHER_TYPE = "type";
    }
}
