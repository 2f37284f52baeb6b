/*
 * Models one offer card parsed from a JSON object, or a placeholder slot when the object's type is
 * "offerSlot", in which case every final field gets a fixed blank value. The static
 * parseOffersAsList builds a list from a JSON array and keeps only the items whose own validation
 * passed, and getOfferById looks an offer up by uuid. Identity rests on uuid alone, so two Offer
 * objects with the same uuid are equal and hash alike whatever else differs. Instances move
 * between Android components as Parcelables, and the parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package com.elvivik.socsav.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.elvivik.socsav.R;
import com.elvivik.socsav.accessibility.AccessibilityHelper;
import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Offer implements Parcelable {

    private static final String LOG_TAG = LogTagUtil.getLogTag(Offer.class);
    /**
     * True when the JSON type was "offerSlot"; then id is -1 and uuid, title, value and the nested
     * objects are null, so check it before using those.
     */
    public final boolean isEmptySlot;
    public final int id;
    public final String uuid;
    public final String title;
    public final String subtitle;
    public final String legalCopy;
    public final boolean isPrivate;
    public final ImageRequest imageRequest;
    public final String value;
    public final String specialMessaging;
    public final int specialMessagingTextColor;
    public final String specialMessagingDetails;
    public final boolean featured;
    public final HttpRequest offerDetailsRequest;
    public final SocialContext socialContext;
    public final int totalRedemptions;
    public final OfferDetails details;
    public final String facebookURL;
    public final boolean limitReached;
    public final boolean redeemOnline;
    public final boolean hidden;

    /**
     * Mutable, unlike the fields above: set from the optional actions object at parse time and
     * carried through parcels, but nothing in this class reassigns them after construction.
     */
    public HttpRequest addRequest;
    public boolean added;
    public HttpRequest deleteRequest;
    public boolean isExpanded;
    /**
     * Filled lazily by getLegalCopy and not written to the parcel, so a copy rebuilt from a parcel
     * converts the HTML again on first use.
     */
    private CharSequence cachedLegalCopy;

    /**
     * isStale, offerListType, pageName and isExpanded are not parcelled, so an unparcelled copy
     * starts again at false and "unknown".
     */
    public boolean isStale = false;
    public String offerListType = "unknown";
    public String pageName = "unknown";

    /**
     * Reads each field through the validator, which collects problems that parseOffersAsList
     * inspects with isValid after construction. Nested objects such as the details request,
     * actions, details, social context and Facebook info are each optional: a missing one leaves
     * its field null. The image object is handed to ImageRequest.from even when it is null.
     */
    public Offer(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        String type = jsonValidator.getJsonString(json, Json.TYPE, false);
        // A missing type yields null and counts as a normal offer; only the exact string
        // "offerSlot" makes a slot.
        isEmptySlot = type != null && type.equals(Json.OFFER_SLOT);

        if (isEmptySlot) {
            // NOP for all these, these are only here to have a known value for final variables
            id = -1;
            uuid = null;
            title = null;
            subtitle = null;
            legalCopy = null;
            imageRequest = null;
            value = null;
            specialMessaging = null;
            specialMessagingTextColor = 0;
            specialMessagingDetails = null;
            featured = false;
            offerDetailsRequest = null;
            socialContext = null;
            totalRedemptions = 0;
            details = null;
            facebookURL = null;
            limitReached = false;
            addRequest = null;
            deleteRequest = null;
            added = false;
            isPrivate = false;
            redeemOnline = false;
            hidden = false;
        } else {
            this.id = jsonValidator.getJsonInt(json, Json.OFFER_ID, false);
            this.uuid = jsonValidator.getJsonString(json, Json.UUID, true);
            this.title = jsonValidator.getJsonString(json, Json.TITLE, true);
            this.subtitle = jsonValidator.getJsonString(json, Json.SUBTITLE, false);
            this.legalCopy = jsonValidator.getJsonString(json, Json.LEGAL_COPY, false);
            this.isPrivate = jsonValidator.getJsonBoolean(json, Json.PRIVATE, false, false);

            JSONObject jsonImage = jsonValidator.getJsonObject(json, Json.IMAGE, false);
            this.imageRequest = ImageRequest.from(jsonImage, jsonValidator);

            this.value = jsonValidator.getJsonString(json, Json.VALUE, true);
            this.specialMessaging = jsonValidator.getJsonString(json, Json.SPECIAL_MESSAGING, false);
            this.specialMessagingTextColor = jsonValidator.getJsonInt(json, Json.SPECIAL_MESSAGING_TEXT_COLOR, 0, false);
            this.specialMessagingDetails = jsonValidator.getJsonString(json, Json.SPECIAL_MESSAGING_DETAIL, false);
            this.featured = jsonValidator.getJsonBoolean(json, Json.FEATURED, true);
            this.added = jsonValidator.getJsonBoolean(json, Json.ADDED, false, false);

            JSONObject jsonHttpRequest = jsonValidator.getJsonObject(json, Json.OFFER_DETAILS_REQUEST, false);
            this.offerDetailsRequest = (jsonHttpRequest != null) ? new HttpRequest(jsonHttpRequest, jsonValidator) : null;

            JSONObject jsonActions = jsonValidator.getJsonObject(json, Json.ACTIONS, false);
            // The add and delete requests both live under actions. If actions is absent, both are
            // null, and each is also null on its own when its key is missing.
            if (jsonActions != null) {
                JSONObject jsonAddRequest = jsonValidator.getJsonObject(jsonActions, Json.ADD_REQUEST, false);
                this.addRequest = (jsonAddRequest != null) ? new HttpRequest(jsonAddRequest, jsonValidator) : null;

                JSONObject jsonDeleteRequest = jsonValidator.getJsonObject(jsonActions, Json.DELETE_REQUEST, false);
                this.deleteRequest = (jsonDeleteRequest != null) ? new HttpRequest(jsonDeleteRequest, jsonValidator) : null;
            } else {
                this.addRequest = null;
                this.deleteRequest = null;
            }

            JSONObject jsonDetails = jsonValidator.getJsonObject(json, Json.DETAILS, false);
            this.details = (jsonDetails != null) ? new OfferDetails(jsonDetails, jsonValidator) : null;

            JSONObject jsonSocialContext = jsonValidator.getJsonObject(json, Json.SOCIAL_CONTEXT, false);
            this.socialContext = (jsonSocialContext != null) ? new SocialContext(jsonSocialContext, jsonValidator) : null;
            this.totalRedemptions = jsonValidator.getJsonInt(json, Json.TOTAL_REDEMPTIONS, 0, false);

            JSONObject facebookInfo = jsonValidator.getJsonObject(json, Json.FACEBOOK_INFO, false);
            // Only the URL is kept from the facebookInfo object; no object means a null URL.
            this.facebookURL = (facebookInfo != null) ? jsonValidator.getJsonString(facebookInfo, Json.FACEBOOK_URL,
                                                                                    false) : null;

            this.limitReached = jsonValidator.getJsonBoolean(json, Json.LIMIT_REACHED, false, false);
            this.redeemOnline = jsonValidator.getJsonBoolean(json, Json.REDEEM_ONLINE, false);
            this.hidden = jsonValidator.getJsonBoolean(json, Json.HIDDEN, false);
        }
    }

    public interface Json {

        String ACTIONS = "actions";
        String ADD_REQUEST = "add";
        String DELETE_REQUEST = "delete";
        String DETAILS = "details";
        String FACEBOOK_INFO = "facebookInfo";
        String FACEBOOK_URL = "facebookURL";
        String IMAGE = "imageRequest";
        String OFFER_DETAILS_REQUEST = "offerDetailsRequest";
        String OFFER_ID = "offerId";
        String SHARE_REQUEST = "share";
        String SOCIAL_CONTEXT = "socialContext";
        String SPECIAL_MESSAGING = "specialMessaging";
        String SPECIAL_MESSAGING_DETAIL = "specialMessagingDetails";
        String SPECIAL_MESSAGING_TEXT_COLOR = "specialMessagingTextColor";
        String SUBTITLE = "subtitle";
        String TITLE = "title";
        String TOTAL_REDEMPTIONS = "totalRedemptions";
        String UUID = "uuid";
        String VALUE = "value";
        String FEATURED = "featured";
        String ADDED = "added";
        String TYPE = "type";
        String OFFER_SLOT = "offerSlot";
        String LEGAL_COPY = "legalCopy";
        String LIMIT_REACHED = "limitReached";
        String PRIVATE = "privateOffer";
        String REDEEM_ONLINE = "redeemOnline";
        String HIDDEN = "hidden";
    }

    /**
     * Converts legalCopy from HTML once and returns the same CharSequence after that. A null
     * legalCopy becomes an empty string first, so the result is not null.
     */
    public CharSequence getLegalCopy() {
        if (this.cachedLegalCopy == null) {
            this.cachedLegalCopy = Html.fromHtml(StringUtils.defaultString(this.legalCopy));
        }
        return this.cachedLegalCopy;
    }

    /**
     * Example: a value of "$5.00 off" gives "500", so decimal points and currency signs vanish
     * rather than being parsed. value is null for empty slots, so call this only on real offers.
     */
    public String getRawValue() {
        // keeps only the digits of the value text
        return value.replaceAll("[^0-9]", "");
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     * Hashes uuid only, matching equals. A null uuid, as in every empty slot, gives 31, so slots
     * share one hash and compare equal to each other.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match rather than instanceof, so a subclass instance never equals a plain
        // Offer even with the same uuid.
        if (getClass() != obj.getClass())
            return false;
        Offer other = (Offer) obj;
        if (uuid == null) {
            if (other.uuid != null)
                return false;
        } else if (!uuid.equals(other.uuid))
            return false;
        return true;
    }

    /**
     * Returns null, and records an error on the caller's validator, when the array is null;
     * otherwise it returns the items that passed validation, possibly none. Each item is checked
     * with a separate validator that is cleared after every item, so one bad offer is logged and
     * dropped without failing the others or adding errors to the caller's validator. An element
     * that is not a JSON object makes getJSONObject throw JSONException, which ends the whole
     * parse.
     */
    public static List<Offer> parseOffersAsList(JSONArray dataArray, JSONValidator jsonValidator) throws JSONException {
        List<Offer> offers;
        if (dataArray == null) {
            offers = null;
            jsonValidator.addErrorMessage("null offers array");
        } else {
            int offerCount = dataArray.length();
            offers = new ArrayList<>(offerCount);
            JSONValidator _jsonValidator = new JSONValidator(LOG_TAG);
            for (int i = 0; i < offerCount; i++) {
                JSONObject jsonItem = dataArray.getJSONObject(i);
                Offer item = new Offer(jsonItem, _jsonValidator);
                if (_jsonValidator.isValid()) {
                    offers.add(item);
                } else {
                    _jsonValidator.logErrorMessage();
                }

                // Clearing here keeps the next item's isValid check from seeing this item's
                // errors.
                _jsonValidator.clear();
            }
        }

        return offers;
    }

    /**
     * A linear scan that returns the first offer whose uuid equals the argument, or null if none
     * matches. Each offer's uuid is dereferenced, so the collection must hold only offers that
     * have a uuid, which rules out empty slots.
     */
    public static Offer getOfferById(Collection<Offer> offers, String uuid) {
        for (Offer offer : offers) {
            if (offer.uuid.equals(uuid)) {
                return offer;
            }
        }
        return null;
    }

    /**
     * Builds a spoken description for accessibility services and returns an empty string when
     * AccessibilityHelper reports them off. Parts are joined by a comma and space in a fixed
     * order: online note, value and title, subtitle, special messaging, social context, added
     * note. Example: redeemOnline true, value "$5", title "Coffee", blank subtitle and messaging,
     * not added, gives "redeemable online, $5 Coffee".
     */
    public String getOfferContentDescription(Resources resources, boolean includeSocialContextIfAvailable) {
        String offerDescription = "";
        if (AccessibilityHelper.isEnabled()) {
            StringBuilder offerDescriptionBuilder = new StringBuilder();
            if (this.redeemOnline) {
                offerDescriptionBuilder.append("redeemable online").append(", ");
            }
            offerDescriptionBuilder.append(this.value).append(" ").append(this.title);
            if (StringUtils.isNotBlank(this.subtitle)) {
                offerDescriptionBuilder.append(", ").append(this.subtitle);
            }

            if (StringUtils.isNotBlank(this.specialMessaging)) {
                offerDescriptionBuilder.append(", ").append(this.specialMessaging);
            }

            if (includeSocialContextIfAvailable) {
                // Social text is added only when the caller asks for it and there is a friend, a
                // positive count and a non-blank verb.
                if ((this.socialContext != null) && (this.socialContext.friend != null) &&
                    (this.socialContext.count > 0) && StringUtils.isNotBlank(this.socialContext.verb)) {
                    String socialContext;
                    // count includes the named friend. Example: count 3 leaves 2 and uses the
                    // plural resource with the name, 2 and the verb; count 1 leaves 0 and uses the
                    // single-friend string.
                    int remainingFriendsCount = this.socialContext.count - 1;
                    if (remainingFriendsCount > 0) {
                        socialContext = resources.getQuantityString(R.plurals.accessibility_social_context_multiple,
                                                                    remainingFriendsCount,
                                                                    this.socialContext.friend.getName(),
                                                                    remainingFriendsCount,
                                                                    this.socialContext.verb);
                    } else {
                        socialContext = resources.getString(R.string.accessibility_social_context,
                                                            this.socialContext.friend.getName(),
                                                            this.socialContext.verb);
                    }
                    offerDescriptionBuilder.append(", ").append(socialContext);
                }
            }

            if (this.added) {
                offerDescriptionBuilder.append(", ").append(resources.getString(R.string.accessibility_card_front_added));
            }

            offerDescription = offerDescriptionBuilder.toString();
        }

        return offerDescription;
    }

    // Parcelable
    private Offer(Parcel in) {
        // The read order must mirror writeToParcel field for field, since a parcel holds no names;
        // booleans travel as one byte, 1 for true.
        isEmptySlot = in.readByte() == 1;
        id = in.readInt();
        uuid = in.readString();
        title = in.readString();
        subtitle = in.readString();
        legalCopy = in.readString();
        isPrivate = in.readByte() == 1;
        imageRequest = in.readParcelable(ImageRequest.class.getClassLoader());
        value = in.readString();
        specialMessaging = in.readString();
        specialMessagingTextColor = in.readInt();
        specialMessagingDetails = in.readString();
        featured = in.readByte() == 1;
        // added comes straight after featured on both sides; moving it on only one side shifts
        // every later field.
        added = in.readByte() == 1;
        offerDetailsRequest = in.readParcelable(HttpRequest.class.getClassLoader());
        this.addRequest = in.readParcelable(HttpRequest.class.getClassLoader());
        this.deleteRequest = in.readParcelable(HttpRequest.class.getClassLoader());
        socialContext = in.readParcelable(SocialContext.class.getClassLoader());
        totalRedemptions = in.readInt();
        details = in.readParcelable(OfferDetails.class.getClassLoader());
        facebookURL = in.readString();
        limitReached = in.readByte() == 1;
        redeemOnline = in.readByte() == 1;
        hidden = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nested objects go through writeParcelable, which accepts null, so a slot's null requests and
     * details come back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isEmptySlot ? 1 : 0));
        dest.writeInt(this.id);
        dest.writeString(this.uuid);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.legalCopy);
        dest.writeByte((byte) (isPrivate ? 1 : 0));
        dest.writeParcelable(this.imageRequest, flags);
        dest.writeString(this.value);
        dest.writeString(this.specialMessaging);
        dest.writeInt(this.specialMessagingTextColor);
        dest.writeString(this.specialMessagingDetails);
        dest.writeByte((byte) (this.featured ? 1 : 0));
        dest.writeByte((byte) (this.added ? 1 : 0));
        dest.writeParcelable(this.offerDetailsRequest, flags);
        dest.writeParcelable(this.addRequest, flags);
        dest.writeParcelable(this.deleteRequest, flags);
        dest.writeParcelable(this.socialContext, flags);
        dest.writeInt(this.totalRedemptions);
        dest.writeParcelable(this.details, flags);
        dest.writeString(this.facebookURL);
        dest.writeByte((byte) (this.limitReached ? 1 : 0));
        dest.writeByte((byte) (this.redeemOnline ? 1 : 0));
        dest.writeByte((byte) (this.hidden ? 1 : 0));
    }

    /**
     * Android uses this to rebuild Offers from parcels; it delegates to the private parcel
     * constructor.
     */
    public static final Creator<Offer> CREATOR = new Creator<Offer>() {
        @Override
        public Offer createFromParcel(Parcel in) {
            return new Offer(in);
        }

        @Override
        public Offer[] newArray(int size) {
            return new Offer[size];
        }
    };
}
