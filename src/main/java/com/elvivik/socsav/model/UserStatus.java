/*
 * Holds one user's account status, built either from a server JSON object through a JSONValidator
 * or from a Parcel written by writeToParcel, so it can pass between Android components. Most
 * fields are final and set only in those two constructors. Three fields can change later through
 * setters, and userSaving is public and writable. Parceling writes and reads fields in one fixed
 * order, so writeToParcel and the Parcel constructor must always change together. equals, hashCode
 * and toString all work by reflection over every instance field.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvivik.socsav.util.ISO8601DateTimeUtil;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStatus implements Parcelable {
    final public HttpRequest urlRequest;
    final public int totalFilledSlots;
    final public int totalEarnedSlots;
    final public int totalMaximumSlots;
    final public String totalSaved;
    final public String userSince;
    final public boolean allowPrivateAdding;
    final public String barcodeId;
    final public String displayName;
    final public String redeemCount;
    final public String totalFriends;
    final public String firstName;
    final public String lastName;
    final public String socialMergeId;
    final public HttpRequest updateRequest;
    final public boolean socialMergeType;
    final public boolean mergeEligible;
    /**
     * Null, not empty, when the JSON has no matching array, so callers must check for null before
     * iterating.
     */
    final public List<Account> mergeAccountTypes;
    final public List<Account> activeAccounts;

    /**
     * Mutable after construction through its setter; when the JSON lacks the key it starts as
     * true.
     */
    private boolean inAppNotificationsEnabled;
    private boolean privateTotalSavings;
    private Date milestoneAccomplishmentsLastReadTimestamp;
    /**
     * Public and non-final, so unlike the other public fields it can be overwritten by any caller.
     */
    public double userSaving;

    private String preferredEmail;

    /**
     * Keys read by the JSON constructor; UPDATE_REQUEST is looked up inside the object under
     * ACTIONS, not at the top level.
     */
    public interface Json {
        public static final String ACTIONS = "actions";
        public static final String URL_REQUEST = "urlRequest";
        public static final String TOTAL_FILLED_SLOTS = "totalFilledSlots";
        public static final String TOTAL_EARNED_SLOTS = "totalEarnedSlots";
        public static final String TOTAL_MAXIMUM_SLOTS = "totalMaximumSlots";
        public static final String TOTAL_SAVED = "totalSaved";
        public static final String USER_SINCE = "userSince";
        public static final String BARCODE_ID = "barcodeId";
        public static final String DISPLAY_NAME = "displayName";
        public static final String REDEEM_COUNT = "redeemCount";
        public static final String TOTAL_FRIENDS = "totalFriends";
        public static final String FIRST_NAME = "firstName";
        public static final String LAST_NAME = "lastName";
        public static final String SOCIAL_MERGE_ID = "socialMergeId";
        public static final String MERGE_ELIGIBLE = "mergeEligible";
        public static final String SOCIAL_MERGE_TYPE = "socialMergeType";
        public static final String MERGE_ELIGIBLE_ACCOUNTS = "mergeEligibleAccounts";
        public static final String UPDATE_REQUEST = "update";
        public static final String IN_APP_NOTIFICATIONS_ENABLED = "inAppNotificationsEnabled";
        public static final String PRIVATE_TOTAL_SAVINGS = "privateTotalSavings";
        public static final String ALLOW_PRIVATE_ADDING = "allowPrivateAdding";
        public static final String MILESTONE_ACCOMPLISHMENTS_LAST_READ_TIMESTAMP = "milestoneAccomplishmentsLastReadTimestamp";
        public static final String USER_SAVING = "userSaving";
        public static final String ACTIVE_ACCOUNTS = "activeAccounts";
        public static final String PREFERRED_EMAIL = "preferredEmail";
    }

    /**
     * Reads scalars through the validator, both account lists through Account.parseAccountTypes,
     * and the update request from the nested actions object; a JSONException thrown by any helper
     * propagates, so no partly built instance is returned.
     */
    public UserStatus(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        JSONObject urlRequestJson = jsonValidator.getJsonObject(json, Json.URL_REQUEST, true);
        this.urlRequest = HttpRequest.from(urlRequestJson, jsonValidator);
        this.totalFilledSlots = jsonValidator.getJsonInt(json, Json.TOTAL_FILLED_SLOTS, true);
        this.totalEarnedSlots = jsonValidator.getJsonInt(json, Json.TOTAL_EARNED_SLOTS, true);
        this.totalMaximumSlots = jsonValidator.getJsonInt(json, Json.TOTAL_MAXIMUM_SLOTS, true);
        this.totalSaved = jsonValidator.getJsonString(json, Json.TOTAL_SAVED, true);
        this.userSince = jsonValidator.getJsonString(json, Json.USER_SINCE, false);
        this.barcodeId = jsonValidator.getJsonString(json, Json.BARCODE_ID, false);
        this.displayName = jsonValidator.getJsonString(json, Json.DISPLAY_NAME, false);
        this.redeemCount = jsonValidator.getJsonString(json, Json.REDEEM_COUNT, false);
        this.totalFriends = jsonValidator.getJsonString(json, Json.TOTAL_FRIENDS, false);
        this.userSaving = jsonValidator.getJsonDouble(json,Json.USER_SAVING,true);
        this.firstName = jsonValidator.getJsonString(json, Json.FIRST_NAME, false);
        this.lastName = jsonValidator.getJsonString(json, Json.LAST_NAME, false);
        this.mergeEligible = jsonValidator.getJsonBoolean(json, Json.MERGE_ELIGIBLE, false);
        this.socialMergeType = jsonValidator.getJsonBoolean(json, Json.SOCIAL_MERGE_TYPE, false);
        this.socialMergeId = jsonValidator.getJsonString(json, Json.SOCIAL_MERGE_ID, false);
        this.preferredEmail = jsonValidator.getJsonString(json, Json.PREFERRED_EMAIL ,false);


        // The two account lists follow the same rule: an absent array yields a null field rather
        // than an empty list.
        JSONArray mergeAccountTypesJson = jsonValidator.getJsonArray(json, Json.MERGE_ELIGIBLE_ACCOUNTS, false);
        if (mergeAccountTypesJson != null) {
            this.mergeAccountTypes = Account.parseAccountTypes(mergeAccountTypesJson, jsonValidator);
        } else {
            this.mergeAccountTypes = null;
        }

        JSONArray activeAccountsJson = jsonValidator.getJsonArray(json, Json.ACTIVE_ACCOUNTS, false);
        if(activeAccountsJson != null) {
            this.activeAccounts = Account.parseAccountTypes(activeAccountsJson, jsonValidator);
        } else {
            this.activeAccounts = null;
        }
        // optJSONObject returns null instead of throwing when the key is missing or holds a
        // non-object, which selects the else branch.
        JSONObject offerActionsJson = json.optJSONObject(Json.ACTIONS);

        if(offerActionsJson != null) {
            // If actions exists but has no update entry, this passes null to HttpRequest.from.
            JSONObject updateRequestJson = offerActionsJson.optJSONObject(Json.UPDATE_REQUEST);
            this.updateRequest = HttpRequest.from(updateRequestJson, jsonValidator);
        } else {
            this.updateRequest = null;
        }

        // These three flags bypass the validator; a missing key gives true for notifications and
        // false for the other two.
        this.inAppNotificationsEnabled = json.optBoolean(Json.IN_APP_NOTIFICATIONS_ENABLED, true);
        this.privateTotalSavings = json.optBoolean(Json.PRIVATE_TOTAL_SAVINGS, false);
        this.allowPrivateAdding = json.optBoolean(Json.ALLOW_PRIVATE_ADDING, false);

        String milestoneAccomplishmentsLastReadTimestampJson = jsonValidator.getJsonString(
                json, Json.MILESTONE_ACCOMPLISHMENTS_LAST_READ_TIMESTAMP, false);
        // Parsed only when the string is present; otherwise the timestamp stays null.
        this.milestoneAccomplishmentsLastReadTimestamp = (milestoneAccomplishmentsLastReadTimestampJson != null) ?
                ISO8601DateTimeUtil.parseFull(milestoneAccomplishmentsLastReadTimestampJson) :
                null;
    }

    @Override
    public String toString() {
        // Prints every field by reflection, one per line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    public boolean isInAppNotificationsEnabled() {
        return inAppNotificationsEnabled;
    }

    public void setInAppNotificationsEnabled(boolean inAppNotificationsEnabled) {
        this.inAppNotificationsEnabled = inAppNotificationsEnabled;
    }

    public boolean isPrivateTotalSavings() {
        return privateTotalSavings;
    }

    public void setPrivateTotalSavings(boolean privateTotalSavings) {
        this.privateTotalSavings = privateTotalSavings;
    }

    public Date getMilestoneAccomplishmentsLastReadTimestamp() {
        return milestoneAccomplishmentsLastReadTimestamp;
    }

    public void setMilestoneAccomplishmentsLastReadTimestamp(Date milestoneAccomplishmentsLastReadTimestamp) {
        this.milestoneAccomplishmentsLastReadTimestamp = milestoneAccomplishmentsLastReadTimestamp;
    }

    /**
     * Compares against earned slots only, not the maximum: filled 3 with earned 3 gives true,
     * filled 2 with earned 3 gives false.
     */
    public boolean isOfferSlotsFull() {
        return totalFilledSlots >= totalEarnedSlots;
    }

    public String getPrefrerredEmail() {
        return this.preferredEmail;
    }

    @Override
    public boolean equals(Object o) {
        // Reflection compares all instance fields, including the mutable ones, so two objects stop
        // being equal once a setter changes either.
        return EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        // The hash also covers the mutable fields, so it changes after a setter runs; avoid
        // mutating an instance while it is a key in a hash-based collection.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /*
     * Parcelable implementation
     */

    private UserStatus(Parcel parcel) {
        // Must read in exactly the order writeToParcel writes; any mismatch shifts every later
        // read onto the wrong field.
        this.urlRequest = parcel.readParcelable(HttpRequest.class.getClassLoader());
        this.totalFilledSlots = parcel.readInt();
        this.totalEarnedSlots = parcel.readInt();
        this.totalMaximumSlots = parcel.readInt();
        this.totalSaved = parcel.readString();
        this.userSince = parcel.readString();
        this.barcodeId = parcel.readString();
        this.displayName = parcel.readString();
        this.redeemCount = parcel.readString();
        this.totalFriends = parcel.readString();
        this.firstName = parcel.readString();
        this.lastName = parcel.readString();
        this.socialMergeId = parcel.readString();

        this.updateRequest = parcel.readParcelable(HttpRequest.class.getClassLoader());
        // Each boolean is stored as one byte, 1 for true and 0 for false.
        this.inAppNotificationsEnabled = (parcel.readByte() == 1);
        this.privateTotalSavings = (parcel.readByte() == 1);
        this.allowPrivateAdding = (parcel.readByte() == 1);

        // a negative value means no timestamp was written
        long dt = parcel.readLong();
        // writeToParcel stores -1 when the timestamp is null, so dt of -1 restores null and dt of
        // 0 restores the epoch date.
        this.milestoneAccomplishmentsLastReadTimestamp = (dt >= 0) ? new Date(dt) : null;
        this.userSaving = parcel.readDouble();

        this.mergeEligible = parcel.readByte() == 1;
        this.socialMergeType = parcel.readByte() == 1;

        // Android's createTypedArrayList returns null when writeTypedList was given null, so null
        // lists survive the round trip.
        this.mergeAccountTypes = parcel.createTypedArrayList(Account.CREATOR);
        this.activeAccounts = parcel.createTypedArrayList(Account.CREATOR);
        this.preferredEmail = parcel.readString();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same field order as the Parcel constructor; add new fields at the same position in both.
        dest.writeParcelable(this.urlRequest, flags);
        dest.writeInt(this.totalFilledSlots);
        dest.writeInt(this.totalEarnedSlots);
        dest.writeInt(this.totalMaximumSlots);
        dest.writeString(this.totalSaved);
        dest.writeString(this.userSince);
        dest.writeString(this.barcodeId);
        dest.writeString(this.displayName);
        dest.writeString(this.redeemCount);
        dest.writeString(this.totalFriends);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.socialMergeId);

        dest.writeParcelable(this.updateRequest, flags);
        dest.writeByte(this.inAppNotificationsEnabled ? (byte)1 : 0);
        dest.writeByte(this.privateTotalSavings ? (byte)1 : 0);
        dest.writeByte(this.allowPrivateAdding ? (byte)1 : 0);

        // Writes -1 when the timestamp is null; the reader maps any negative value back to null.
        dest.writeLong((this.milestoneAccomplishmentsLastReadTimestamp != null) ?
                this.milestoneAccomplishmentsLastReadTimestamp.getTime() :
                -1);
        dest.writeDouble(this.userSaving);
        dest.writeByte((byte) (mergeEligible ? 1 : 0));
        dest.writeByte((byte) (socialMergeType ? 1 : 0));

        dest.writeTypedList(this.mergeAccountTypes);
        dest.writeTypedList(this.activeAccounts);
        dest.writeString(this.preferredEmail);
    }

    /**
     * Android calls createFromParcel to rebuild an instance from this parcel layout and newArray
     * when unparceling arrays of UserStatus.
     */
    public static final Parcelable.Creator<UserStatus> CREATOR = new Parcelable.Creator<UserStatus>() {
        public UserStatus createFromParcel(Parcel in) {
            return new UserStatus(in);
        }

        public UserStatus[] newArray(int size) {
            return new UserStatus[size];
        }
    };
}
