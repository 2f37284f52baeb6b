/*
 * Holds a user's slot and savings totals as strings read from JSON, and each may be null.
 * parseJson wraps the constructor so that a null object or a parsing failure gives null, with the
 * failure recorded on the validator. The Parcelable methods write and read the three strings in
 * one fixed order.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMetaData implements Parcelable {

    public String totalFilled;  // May be null
    public String totalEarned;  // May be null
    public String totalSaved;  // May be null
  	
  	//*****************************************Debug****************************************
  	
  	@Override
  	public String toString() {
  	    // Prints all three totals by reflection in multi-line style, including any that are null.
  	    return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  	}
  	
  	//****************************************JSON Parsing****************************************

    public static class Json {
        public static final String TOTAL_FILLED = "totalFilledSlots";
        public static final String TOTAL_EARNED = "totalEarnedSlots";
        public static final String TOTAL_SAVED = "totalSaved";
    }
	
	//****************************************Constructors****************************************
	
	public UserMetaData(JSONObject jObj, JSONValidator jv) throws JSONException{
        //Make sure to only use methods of JSONValidator.
        totalFilled = jv.getJsonString(jObj, Json.TOTAL_FILLED, false);
        totalEarned = jv.getJsonString(jObj, Json.TOTAL_EARNED, false);
        totalSaved = jv.getJsonString(jObj, Json.TOTAL_SAVED, false);
	}

    /**
     * Returns null in two cases: a null input object, or a JSONException from the constructor. The
     * exception is not rethrown; it is added as an error message on the validator, so the caller
     * sees only a null result plus that message.
     */
    public static UserMetaData parseJson(final JSONObject userDataObject, final JSONValidator jsonValidator) {
        UserMetaData um = null; //May be null
        if (userDataObject != null) {
            try {
                um = new UserMetaData(userDataObject, jsonValidator);
            }
            catch (JSONException ex) {
                jsonValidator.addErrorMessage("Exception while parsing UserMetaData");
            }
        }
        return um;
    }


	//****************************************Parcelable****************************************

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: filled, earned, then saved. Null strings
        // come back as null after the round trip.
        dest.writeString(totalFilled);
        dest.writeString(totalEarned);
        dest.writeString(totalSaved);
    }

    public static final Parcelable.Creator<UserMetaData> CREATOR = new Parcelable.Creator<UserMetaData>() {
        @Override
        public UserMetaData createFromParcel(Parcel source) {
            return new UserMetaData(source);
        }

        @Override
        public UserMetaData[] newArray(int size) {
            return new UserMetaData[size];
        }
    };

    private UserMetaData(Parcel source) {
        totalFilled = source.readString();
        totalEarned = source.readString();
        totalSaved = source.readString();
    }
}
