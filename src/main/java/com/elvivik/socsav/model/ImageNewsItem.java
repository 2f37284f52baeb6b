/*
 * A NewsItem that also carries an ImageRequest taken from the optional "imageRequest" JSON object.
 * It is parceled by adding that request after the base class's fields, and the Parcel constructor
 * reads it back in the same place.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a news item that happens to take the form of a remote image.
 */
public class ImageNewsItem extends NewsItem {
    public static final class Json {
        public static final String IMAGE_REQUEST = "imageRequest";
    }

    public ImageRequest imageRequest;

    public ImageNewsItem(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException {
        super(jsonObject, jsonValidator);

        // ImageRequest.from returns null for missing JSON and reports parse failures to the
        // validator instead of throwing, so imageRequest may be null.
        JSONObject imageRequestJson = jsonValidator.getJsonObject(jsonObject, Json.IMAGE_REQUEST, false);
        this.imageRequest = ImageRequest.from(imageRequestJson, jsonValidator);
    }

    private ImageNewsItem(Parcel in) {
        super(in);
        // Read after super(in) because writeToParcel writes it after super.writeToParcel.
        this.imageRequest = in.readParcelable(ImageRequest.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.imageRequest, flags);
    }

    public static final Parcelable.Creator<ImageNewsItem> CREATOR = new Parcelable.Creator<ImageNewsItem>() {
        @Override
        public ImageNewsItem createFromParcel(Parcel source) {
            return new ImageNewsItem(source);
        }

        @Override
        public ImageNewsItem[] newArray(int size) {
            return new ImageNewsItem[size];
        }
    };
}
