/*
 * Represents one notification shown to the user: its type, optional image and follow-up request,
 * timestamp, text, read flag and age label. The JSON constructor reads each key through the
 * validator and maps the type text to a NotificationType constant. The Parcel constructor restores
 * the fields in the order writeToParcel stores them. supportsHttpRequest tells whether a type can
 * open a request at all, and hasHttpRequest narrows that for one instance by checking whether a
 * FRIENDS_JOIN notification actually carried a request.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvivik.socsav.util.ISO8601DateTimeUtil;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocsavNotification implements Parcelable
{
    public final NotificationType type;
    public final ImageRequest imageRequest;
    public final Date when;
    public final String text;
    public final HttpRequest httpRequest;
    public final boolean read;
    public final String age;

    public static enum NotificationType
    {
        DAILY_LIMIT,
        SSAJOIN,
        OFFER_EXPIRY,
        FIRSTFRIEND,
        SECONDFRIEND,
        THIRDFRIEND,
        FOURTHFRIEND,
        FIFTHFRIEND,
        FRIENDS_JOIN,
        FIRSTFEATURED,
        FIRSTOFFERFRIENDS,
        REDEEMMILESTONEONE,
        REDEEMMILESTONETWO,
        REDEEMMILESTONETHREE,
        REDEEMMILESTONEFOUR,
        REDMHOLIDAYMILESTONE,
        DEVELOPER,
        FRIENDSOFCW,
        GLOBAL_NOFT
    }

    //****************************************JSON Parsing****************************************

    public static final class Json {
        public static final String TYPE = "type";
        public static final String IMAGE_REQUEST = "imageRequest";
        public static final String WHEN = "when";
        public static final String TEXT = "text";
        public static final String HTTP_REQUEST = "httpRequest";
        public static final String READ = "read";
        public static final String AGE = "age";
    }

    //****************************************Constructors****************************************

    public SocsavNotification(JSONObject jsonObject, JSONValidator jsonValidator) throws JSONException
    {
        String typeString= jsonValidator.getJsonString(jsonObject, Json.TYPE, true);
        // valueOf throws IllegalArgumentException for type text that matches no constant, and that
        // exception propagates out of the constructor. Only a null string yields a null type.
        type = (typeString != null) ? NotificationType.valueOf(typeString) : null;

        // optJSONObject gives null for a missing or non-object key, and that null is passed on to
        // ImageRequest.from and to HttpRequest.from.
        imageRequest = ImageRequest.from(jsonObject.optJSONObject(Json.IMAGE_REQUEST), jsonValidator);

        httpRequest = HttpRequest.from(jsonObject.optJSONObject(Json.HTTP_REQUEST), jsonValidator);

        String whenString = jsonValidator.getJsonString(jsonObject, Json.WHEN, true);
        when = ISO8601DateTimeUtil.parseFull(whenString);

        text = jsonValidator.getJsonString(jsonObject, Json.TEXT, true);
        read = jsonValidator.getJsonBoolean(jsonObject, Json.READ, true, false);

        age = jsonValidator.getJsonString(jsonObject, Json.AGE, false);
    }

    public boolean supportsHttpRequest()
    {
        return supportsHttpRequest(this.type);
    }

    public boolean hasHttpRequest()
    {
        boolean result = false;

        // Every listed type is treated as having a request regardless of the httpRequest field.
        // DAILY_LIMIT is not listed, so it falls through to false.
        switch (type)
        {
			case SSAJOIN:
			case OFFER_EXPIRY:
			case SECONDFRIEND:
			case THIRDFRIEND:
			case FOURTHFRIEND:
			case FIFTHFRIEND:
			case FIRSTFRIEND:
			case FIRSTFEATURED:
			case GLOBAL_NOFT:
			case FIRSTOFFERFRIENDS:
			case REDEEMMILESTONEONE:
			case REDEEMMILESTONETWO:
			case REDEEMMILESTONETHREE:
			case REDEEMMILESTONEFOUR:
			case REDMHOLIDAYMILESTONE:
			case DEVELOPER:
			case FRIENDSOFCW:            {
                result = true;
                break;
            }

            // Notification has a http request if it ships with a request object
			case FRIENDS_JOIN: {
                result = (httpRequest != null);
                break;
            }
        }

        return result;
    }

    public static boolean supportsHttpRequest(NotificationType type)
    {
        boolean result = false;

        // Lists the same types as hasHttpRequest plus FRIENDS_JOIN. The two methods therefore
        // differ only for a FRIENDS_JOIN notification without a request object, which is supported
        // but has none, and both return false for DAILY_LIMIT.
        switch (type)
        {
			case SSAJOIN:
			case OFFER_EXPIRY:
			case SECONDFRIEND:
			case THIRDFRIEND:
			case FOURTHFRIEND:
			case FIFTHFRIEND:
			case FIRSTFRIEND:
			case FIRSTFEATURED:
			case GLOBAL_NOFT:
			case FIRSTOFFERFRIENDS:
			case REDEEMMILESTONEONE:
			case REDEEMMILESTONETWO:
			case REDEEMMILESTONETHREE:
			case REDEEMMILESTONEFOUR:
			case REDMHOLIDAYMILESTONE:
			case DEVELOPER:
			case FRIENDSOFCW:
			case FRIENDS_JOIN: {
                result = true;
                break;
            }
        }

        return result;
    }

    //****************************************Parcelable****************************************

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The type is stored by its ordinal, so the parcel depends on the enum's declaration
        // order, and the constructor maps it back with values()[ordinal]. For example,
        // FRIENDS_JOIN is written as 8.
        dest.writeInt(type.ordinal());
        dest.writeParcelable(imageRequest, flags);
        // The date travels as milliseconds since the epoch and is rebuilt with new Date(long).
        dest.writeLong(when.getTime());
        dest.writeString(text);
        dest.writeParcelable(httpRequest, flags);
        // read is stored as a byte, 1 for true and 0 for false, and is restored by comparing that
        // byte with 1.
        dest.writeByte((byte)(read ? 1 : 0));
        dest.writeString(age);
    }

    public static final Creator<SocsavNotification> CREATOR = new Creator<SocsavNotification>()
    {
		@Override
        public SocsavNotification createFromParcel(Parcel source)
        {
            return new SocsavNotification(source);
        }

		@Override
        public SocsavNotification[] newArray(int size)
        {
            return new SocsavNotification[size];
        }
    };

    private SocsavNotification(Parcel source)
    {
        type = NotificationType.values()[source.readInt()];
        imageRequest = source.readParcelable(ImageRequest.class.getClassLoader());
        when = new Date(source.readLong());
        text = source.readString();
        httpRequest = source.readParcelable(HttpRequest.class.getClassLoader());
        read = (source.readByte() == 1);
        age = source.readString();
    }
}
