/*
 * Describes a brand with its name, optional Facebook links and like count, and an icon image
 * request, parsed from JSON or rebuilt from a Parcel. parseBrands and from are the JSON entry
 * points, and asArray recasts Parcelable arrays. Equality, hashing and toString work through
 * reflection over the fields.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONUtils;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model class to represent a brand.
 */
public class Brand implements Parcelable {

    public static class Json {
        public static final String NAME = "name";
        public static final String ICON = "icon";
        public static final String FACEBOOK_INFO = "facebookInfo";
        public static final String FACEBOOK_URL = "facebookURL";
        public static final String LIKE_URL = "likeURL";
        public static final String LIKE_COUNT = "likeCount";
    }

    public final String name;
    public final String facebookURL;
    public final String likeURL;
    /**
     * Kept as a string exactly as it was read, not parsed as a number.
     */
    public final String likeCount;
    public final ImageRequest iconRequest;

    public Brand(JSONObject json, JSONValidator jsonValidator) {
        name = jsonValidator.getJsonString(json, Json.NAME, false);

        // facebookInfo is optional and is read with optJSONObject, so its absence adds no
        // validator error and leaves all three Facebook fields null.
        JSONObject facebookInfoJson = json.optJSONObject(Json.FACEBOOK_INFO);
        if (facebookInfoJson != null) {
            facebookURL = JSONUtils.optJSONString(facebookInfoJson, Json.FACEBOOK_URL);
            likeURL = JSONUtils.optJSONString(facebookInfoJson, Json.LIKE_URL);
            likeCount = JSONUtils.optJSONString(facebookInfoJson, Json.LIKE_COUNT);
        } else {
            facebookURL = null;
            likeURL = null;
            likeCount = null;
        }

        JSONObject iconJson = json.optJSONObject(Json.ICON);
        // Any handling of a missing icon object is left to ImageRequest.from.
        iconRequest = ImageRequest.from(iconJson, jsonValidator);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     * Reflection compares all instance fields, including the icon request, so two brands are equal
     * only if their icon requests are also equal.
     */
    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Returns null for a null array and skips entries that are not objects, so the list can be
     * shorter than the array. Example: three elements of which one is a string give two brands.
     */
    public static List<Brand> parseBrands(JSONArray brandsArray, JSONValidator jsonValidator) {
        List<Brand> brands;
        if (brandsArray == null) {
            brands = null;
        } else {
            int brandCount = brandsArray.length();
            brands = new ArrayList<>(brandCount);
            for (int position = 0; position < brandCount; ++position) {
                JSONObject brandJson = brandsArray.optJSONObject(position);
                if (brandJson != null) {
                    brands.add(new Brand(brandJson, jsonValidator));
                }
            }
        }

        return brands;
    }

    /**
     * Every element must be a Brand, or the cast throws ClassCastException.
     */
    public static Brand[] asArray(Parcelable[] parcelArray) {
        Brand[] brands = new Brand[parcelArray.length];
        for (int i = 0; i < parcelArray.length; i++) {
            brands[i] = (Brand) parcelArray[i];
        }

        return brands;
    }

    /**
     * Maps a null object to null instead of building a brand with empty fields.
     */
    public static Brand from(JSONObject brandJson, JSONValidator jsonValidator) {
        return brandJson == null ? null : new Brand(brandJson, jsonValidator);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(facebookURL);
        dest.writeString(likeURL);
        dest.writeString(likeCount);
        dest.writeParcelable(iconRequest, flags);
    }

    public Brand(Parcel parcel) {
        name = parcel.readString();
        facebookURL = parcel.readString();
        likeURL = parcel.readString();
        likeCount = parcel.readString();
        // The icon request is read with ImageRequest's class loader so that its creator can be
        // found.
        iconRequest = parcel.readParcelable(ImageRequest.class.getClassLoader());
    }

    public static final Creator<Brand> CREATOR = new Creator<Brand>() {
        @Override
        public Brand createFromParcel(Parcel in) {
            return new Brand(in);
        }

        @Override
        public Brand[] newArray(int size) {
            return new Brand[size];
        }
    };
}
