/*
 * Extends a news item with a list count and the offer lists it carries, parsed from JSON or
 * restored from a Parcel. Both constructors and writeToParcel handle the NewsItem part first, then
 * the count, then the lists.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferListsNewsItem extends NewsItem {
    public final int listCount;
    public final List<OfferList> lists;

    public OfferListsNewsItem(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        super(json, jsonValidator);
        listCount = jsonValidator.getJsonInt(json, Json.LIST_COUNT, false);

        JSONArray offerListsJson = jsonValidator.getJsonArray(json, Json.LISTS, false);
        // lists is null when the "lists" array is absent, because parseOptOfferLists returns null
        // for a null array; listCount is read separately and is not checked against the list size.
        lists = OfferList.parseOptOfferLists(offerListsJson, jsonValidator);
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(listCount);
        dest.writeTypedList(lists);
    }

    public static final Creator<OfferListsNewsItem> CREATOR = new Creator<OfferListsNewsItem>() {
        @Override
        public OfferListsNewsItem createFromParcel(Parcel source) {
            return new OfferListsNewsItem(source);
        }

        @Override
        public OfferListsNewsItem[] newArray(int size) {
            return new OfferListsNewsItem[size];
        }
    };

    /**
     * The superclass reads its fields first, matching the order in writeToParcel.
     */
    protected OfferListsNewsItem(Parcel in) {
        super(in);
        this.listCount = in.readInt();
        this.lists = in.createTypedArrayList(OfferList.CREATOR);
    }

    public static class Json {
        public static final String LIST_COUNT = "listCount";
        public static final String LISTS = "lists";
    }
}
