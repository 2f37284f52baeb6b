/*
 * Parses one page of the news feed from JSON into NewNewsItem objects, plus an optional request
 * for the next page and optional user metadata. Each array element becomes a NewNewsItem through
 * parseSingleObject, which is passed in as a converter callback. Only the item list and the next
 * page request are written to a Parcel.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.util.json.JsonArrayConversionUtils;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsItemsResult implements Parcelable {

    private static final String LOG_TAG = LogTagUtil.getLogTag(NewsItemsResult.class);

    public final List<NewNewsItem> newsItems;

    public final HttpRequest nextPageRequest;

    public UserMetaData userData;

    public NewsItemsResult(final JSONObject json, final JSONValidator jsonValidator) throws JSONException {
        JSONArray newsItemsArray = jsonValidator.getJsonArray(json, Json.NEWS_ITEMS, true);
        newsItems = JsonArrayConversionUtils.convertJsonArray(newsItemsArray, new JsonArrayConversionUtils.JsonObjectConverter<NewNewsItem>() {
            @Override
            public NewNewsItem convert(JSONObject json, JSONValidator jsonValidator) throws JSONException {
                return parseSingleObject(json, jsonValidator);
            }
        }, LOG_TAG);

        // nextPageRequest is nested inside meta, so it is null when either meta or
        // meta.nextPageRequest is missing.
        JSONObject meta = jsonValidator.getJsonObject(json, Json.META, false);
        JSONObject nextRequestObj = (meta != null) ?
                jsonValidator.getJsonObject(meta, Json.NEXT_PAGE_REQUEST, false) : null;
        // Built in a local variable so the final field is assigned exactly once, whether parsing
        // succeeds or fails. A JSONException from HttpRequest.from is recorded on the validator
        // and leaves the next page request null instead of failing the whole page.
        HttpRequest request = null;
        if (nextRequestObj != null) {
            try {
                request = HttpRequest.from(nextRequestObj, jsonValidator);
            }
            catch (JSONException e) {
                jsonValidator.addErrorMessage("Exception while parsing nextPageRequest");
            }
        }
        this.nextPageRequest = request;
        JSONObject userDataJson = jsonValidator.getJsonObject(json, Json.USER_DATA, false);
        if (userDataJson != null) {
            userData = UserMetaData.parseJson(userDataJson, jsonValidator);
        }
    }

    private static NewNewsItem parseSingleObject(final JSONObject json, final JSONValidator jsonValidator) throws JSONException {
        NewNewsItem newsItem = new NewNewsItem(json, jsonValidator);
        return newsItem;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest,int flags) {
        // writeList writes each item with its type, and readArrayList needs NewNewsItem's class
        // loader to rebuild them; the order here must match the Parcel constructor.
        dest.writeList(newsItems);
        dest.writeParcelable(nextPageRequest, flags);
    }

    public static final Parcelable.Creator<NewsItemsResult> CREATOR = new Parcelable.Creator<NewsItemsResult>() {

        @Override
        public NewsItemsResult createFromParcel(final Parcel source) {
            return new NewsItemsResult(source);
        }

        @Override
        public NewsItemsResult[] newArray(final int size) {
            return new NewsItemsResult[size];
        }
    };

    private NewsItemsResult(final Parcel in) {
        newsItems = in.readArrayList(NewNewsItem.class.getClassLoader());
        nextPageRequest = in.readParcelable(HttpRequest.class.getClassLoader());
    }

    public interface Json {

        String META = "meta";
        String NEWS_ITEMS = "newsItems";
        String NEXT_PAGE_REQUEST = "nextPageRequest";
        String USER_DATA = "userMetaData";
    }
}
