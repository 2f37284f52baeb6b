/*
 * Adds an optional parent link to a category parsed from JSON, forming a chain that is built and
 * parcelled recursively. parseCategories turns a JSON array into a list and shares the caller's
 * validator across every entry.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferCategory extends ACategory {

    /**
     * Null at the top of the chain; each parent is a full OfferCategory and may have its own
     * parent.
     */
    public final OfferCategory parentCategory;

    public OfferCategory(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        // The superclass reads the shared fields first; then a nested parentCategory object, if
        // present, is parsed with the same validator by recursion.
        super(json, jsonValidator);

        JSONObject parentCategoryJsonObj = jsonValidator.getJsonObject(json, Json.PARENT_CATEGORY, false);
        this.parentCategory = parentCategoryJsonObj != null ? new OfferCategory(parentCategoryJsonObj,
                                                                                jsonValidator) : null;
    }

    /**
     * Returns null for a null array, otherwise a list in array order. All entries use the one
     * validator passed in, and nothing here clears it between entries.
     */
    public static List<OfferCategory> parseCategories(JSONArray categoriesArray, JSONValidator jsonValidator) throws JSONException {
        List<OfferCategory> offerCategoryList = null;
        if (categoriesArray != null) {
            int categoriesArraySize = categoriesArray.length();
            offerCategoryList = new ArrayList<OfferCategory>(categoriesArraySize);
            for (int i = 0; i < categoriesArraySize; i++) {
                JSONObject offerCategoryJson = categoriesArray.getJSONObject(i);
                if (offerCategoryJson != null) {
                    OfferCategory offerCategory = new OfferCategory(offerCategoryJson, jsonValidator);
                    offerCategoryList.add(offerCategory);
                }
            }
        }
        return offerCategoryList;
    }

    public static class Json {

        public static final String PARENT_CATEGORY = "parentCategory";
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes name, request and parent in the order the parcel constructor reads them; the
        // parent recurses through its own writeToParcel.
        dest.writeString(name);
        dest.writeParcelable(categoryRequest, flags);
        dest.writeParcelable(parentCategory, flags);
    }

    public OfferCategory(Parcel in) {
        // Java evaluates the arguments to super left to right, so the name is read before the
        // request, matching the write order.
        super(in.readString(), in.readParcelable(HttpRequest.class.getClassLoader()));
        parentCategory = in.readParcelable(OfferCategory.class.getClassLoader());
    }

    public static final Parcelable.Creator<OfferCategory> CREATOR = new Parcelable.Creator<OfferCategory>() {
        public OfferCategory createFromParcel(Parcel source) {
            return new OfferCategory(source);
        }

        public OfferCategory[] newArray(int size) {
            return new OfferCategory[size];
        }
    };

}
