/*
 * Builds a feed entry from a JSON object and can pass itself through an Android Parcel. Required
 * fields are read strictly, while optional lists, counts and image data are read leniently. The
 * JSON constructor records most problems on the shared JSONValidator; its calls that throw
 * JSONException end construction instead. Parcelling depends on writeToParcel and the Parcel
 * constructor handling fields in exactly the same order, and neither isExpanded nor cachedMessage
 * is parcelled. getMessage turns the message text into styled Spanned text on first use and reuses
 * it afterwards, and isUserPost classifies the item by its type string.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a news item.
 */
public class NewNewsItem implements Parcelable {

    public final String message;

    public final String timeSincePublication;

    public final Publisher publisher;

    public final String newsItemType;

    public final int objectId;

    //set to false by default
    public boolean isExpanded = false;

    /**
     * listCount, imageRequest and the accomplishment and offer fields come from optional JSON
     * keys, so offerLists, imageRequest, accomplishments and offers stay null when their keys are
     * absent.
     */
    public int listCount;

    public List<OfferList> offerLists = null;

    public ImageRequest imageRequest;

    public int accomplishmentCount;
    public List<Accomplishment> accomplishments;

    public int offerCount;
    public List<Offer> offers;

    /**
     * Stays null when the publisher object has no type, or when its type matches no constant;
     * parcelled as its ordinal, or -1 for null.
     */
    public PublisherType publisherType;

    /**
     * Filled lazily by getMessage and excluded from equality and from the parcel, so it is rebuilt
     * after unparcelling.
     */
    private Spanned cachedMessage;

    @SuppressWarnings("unchecked")
    protected NewNewsItem(final Parcel in) {
        // Reads fields in the same order writeToParcel writes them; a change on one side must be
        // made on the other, or later fields read the wrong values.
        objectId = in.readInt();
        message = in.readString();
        timeSincePublication = in.readString();
        publisher = in.readParcelable(Publisher.class.getClassLoader());
        newsItemType = in.readString();
        listCount = in.readInt();
        offerLists = in.createTypedArrayList(OfferList.CREATOR);
        imageRequest = in.readParcelable(ImageRequest.class.getClassLoader());
        accomplishmentCount = in.readInt();
        accomplishments = in.createTypedArrayList(Accomplishment.CREATOR);
        offerCount = in.readInt();
        offers = in.createTypedArrayList(Offer.CREATOR);
        // -1 marks a null publisherType; any other value is an index into values(), so reordering
        // or removing PublisherType constants changes what stored parcels decode to.
        int publisherInt = in.readInt();
        if(publisherInt != -1) {
            publisherType = PublisherType.values()[publisherInt];
        }

    }

    /**
     * Constructs a NewNewsItem from JSON.
     *
     * @param json the JSONObject to parse.
     * @throws org.json.JSONException if there is a problem parsing the JSON.
     */
    public NewNewsItem(final JSONObject json, final JSONValidator jsonValidator) throws JSONException {
        objectId = jsonValidator.getJsonInt(json, Json.UUID, true);
        // Unlike uuid and timeSincePublication, message is optional and falls back to the
        // placeholder text.
        message = jsonValidator.getJsonString(json, Json.MESSAGE, "<NO MESSAGE>", false);
        timeSincePublication = jsonValidator.getJsonString(json, Json.TIME_SINCE_PUBLICATION, true);

        //lists
        listCount = jsonValidator.getJsonInt(json, Json.LIST_COUNT, false);
        //pull out the lists, if present
        JSONArray offerListsJson = jsonValidator.getJsonArray(json, Json.LISTS, false);
        if (offerListsJson != null) {
            offerLists = OfferList.parseOptOfferLists(offerListsJson, jsonValidator);
        }
        JSONObject imageRequestJson = jsonValidator.getJsonObject(json, Json.IMAGE_REQUEST, false);
        if (imageRequestJson != null) {
            imageRequest = ImageRequest.from(imageRequestJson, jsonValidator);
        }

        //achievements
        try {
            // Read with plain getInt instead of the validator, so a missing or non-numeric value
            // throws JSONException, which the catch turns into 0 without recording an error.
            accomplishmentCount = json.getInt(Json.MILESTONE_ACCOMPLISHMENT_COUNT);
        }
        catch (JSONException jse) {
            accomplishmentCount = 0;
        }
        JSONArray accomplishmentsArray = jsonValidator.getJsonArray(json, Json.MILESTONE_ACCOMPLISHMENTS, false);
        if (accomplishmentsArray != null) {
            accomplishments = Accomplishment.parseJson(accomplishmentsArray);
        }

        //offers
        JSONArray offersArray = jsonValidator.getJsonArray(json, Json.OFFERS, false);
        if (offersArray != null) {
            offers = offersArray != null ? Offer.parseOffersAsList(offersArray, jsonValidator) : null;
        }
        // The parsed offer count is passed as the default, so an item with three parsed offers and
        // no offerCount key gets 3, and one with neither gets 0.
        offerCount = jsonValidator.getJsonInt(json, Json.OFFER_COUNT, offers != null ? offers.size() : 0, false);

        newsItemType = jsonValidator.getJsonString(json, Json.TYPE, null, false);
        JSONObject publisherJson = jsonValidator.getJsonObject(json, Json.PUBLISHER, true);

        if(publisherJson != null) {
            String type = jsonValidator.getJsonString(publisherJson, Json.PUBLISHER_TYPE, false);
            if (StringUtils.isNotBlank(type)) {
                try {
                    // valueOf is case sensitive and matches only friend or cartwheel; any other
                    // name, such as Friend, leaves publisherType null, adds an error message to
                    // the validator, and lets parsing continue.
                    publisherType = PublisherType.valueOf(type);
                } catch (Exception e) {
                    jsonValidator.addErrorMessage(String.format("Invalid publisher type: %s", type));
                }
            }
        }


        // Every publisher is built as a Friend, whatever its type value.
        publisher = (publisherJson != null) ? new Friend(publisherJson, jsonValidator) : null;
    }

    /**
     * Retrieves the message, converting simple html into spanned text if necessary.
     *
     * @return a Spanned version of this item's message.
     */
    public Spanned getMessage() {
        // Converted once; later calls return the same cached Spanned object.
        if (cachedMessage == null) {
            cachedMessage = Html.fromHtml(message);
        }

        return cachedMessage;
    }

    /**
     * Checks to see if the user was the one who triggered the item.
     */
    public boolean isUserPost() {
        // Only the four you* types count as the user's own post; a null type, the friend* types
        // and any other value all return false.
        if (newsItemType != null && (newsItemType.equals(NewNewsItem.NEWS_ITEM_TYPE_YOU_ADDED) ||
                newsItemType.equals(NewNewsItem.NEWS_ITEM_TYPE_YOU_EARNED) ||
                newsItemType.equals(NewNewsItem.NEWS_ITEM_TYPE_YOU_REDEEMED) ||
                newsItemType.equals(NewNewsItem.NEWS_ITEM_TYPE_YOU_JOINED))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Hash and equality cover every instance field except isExpanded and cachedMessage, so
     * expanding an item or calling getMessage changes neither.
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
        // Lists go through writeTypedList to match createTypedArrayList on the read side;
        // isExpanded is not written, so an unparcelled item starts collapsed.
        dest.writeInt(objectId);
        dest.writeString(message);
        dest.writeString(timeSincePublication);
        dest.writeParcelable(publisher, flags);
        dest.writeString(newsItemType);
        dest.writeInt(listCount);
        dest.writeTypedList(offerLists);
        dest.writeParcelable(imageRequest, flags);
        dest.writeInt(accomplishmentCount);
        dest.writeTypedList(accomplishments);
        dest.writeInt(offerCount);
        dest.writeTypedList(offers);
        dest.writeInt(publisherType == null ? -1 : publisherType.ordinal());
    }

    public static final Parcelable.Creator<NewNewsItem> CREATOR = new Parcelable.Creator<NewNewsItem>() {
        public NewNewsItem createFromParcel(Parcel source) {
            return new NewNewsItem(source);
        }

        public NewNewsItem[] newArray(int size) {
            return new NewNewsItem[size];
        }
    };
    
    /**
     * Json fields.
     */
    public static class Json {

        public static final String MESSAGE = "message";
        public static final String MILESTONE_ACCOMPLISHMENT_COUNT = "milestoneAccomplishmentCount";
        public static final String MILESTONE_ACCOMPLISHMENTS = "milestoneAccomplishments";
        public static final String OFFER_COUNT = "offerCount";
        public static final String OFFERS = "offers";
        public static final String TIME_SINCE_PUBLICATION = "timeSincePublication";
        public static final String TYPE = "type";
        public static final String UUID = "uuid";
        public static final String LIST_COUNT = "listCount";
        public static final String LISTS = "lists";
        public static final String IMAGE_REQUEST = "imageRequest";
        public static final String PUBLISHER = "publisher";
        /**
         * Same string as TYPE, but it is looked up inside the nested publisher object, not on the
         * item itself.
         */
        public static final String PUBLISHER_TYPE = "type";
    }

    //types
    public static final String NEWS_ITEM_TYPE_YOU_REDEEMED = "youRedeemedNewsItem";
    public static final String NEWS_ITEM_TYPE_YOU_ADDED = "youAddedNewsItem";
    public static final String NEWS_ITEM_TYPE_YOU_EARNED = "youEarnedNewsItem";
    public static final String NEWS_ITEM_TYPE_YOU_JOINED = "youJoinedNewsItem";
    public static final String NEWS_ITEM_TYPE_FRIEND_REDEEM = "friendRedeemedNewsItem";
    public static final String NEWS_ITEM_TYPE_FRIEND_ADDED = "friendAddedNewsItem";
    public static final String NEWS_ITEM_TYPE_FRIEND_EARNED = "friendEarnedNewsItem";
    public static final String NEWS_ITEM_TYPE_FRIEND_JOINED = "friendsJoinedNewsItem";
    public static final String NEWS_ITEM_TYPE_LISTS = "listsNewsItem";
    public static final String NEWS_ITEM_TYPE_OFFERS = "offersNewsItem";
    public static final String NEWS_ITEM_TYPE_IMAGE = "imageNewsItem";
    public static final String NEWS_ITEM_TYPE_OFFER = "offer";
    public static final String NEWS_ITEM_TYPE_OFFER_SLOT = "offerSlot";

    /**
     * Constant names must match the publisher type strings in JSON exactly, and their order
     * defines the parcelled ordinals.
     */
    public static enum PublisherType {
        friend,
        cartwheel
    }

}
