/*
 * An HttpRequest variant whose JSON and URL constructors switch on supportUrlParameters. Parceling
 * comes from HttpRequest unchanged, and its own CREATOR makes unparcelling return an ImageRequest.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageRequest extends HttpRequest {

    public ImageRequest(JSONObject httpRequestJson, JSONValidator jsonValidator) throws JSONException {
        super(httpRequestJson, jsonValidator);
        setSupportUrlParameters(true);
    }

    public ImageRequest(String url) {
        super(url);
        setSupportUrlParameters(true);
    }

    /**
     * Returns null for null JSON. A JSONException becomes an error message on the validator
     * instead of being thrown, so callers find failures through jsonValidator.isValid().
     */
    public static ImageRequest from(JSONObject imageJson, JSONValidator jsonValidator) {
        ImageRequest result = null;
        if(imageJson != null) {
            try {
                result = new ImageRequest(imageJson, jsonValidator);
            } catch (JSONException e) {
                jsonValidator.addErrorMessage("Exception while parsing ImageRequest");
            }
        }
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ImageRequest> CREATOR = new Parcelable.Creator<ImageRequest>() {
        @Override
        public ImageRequest createFromParcel(Parcel in) {
            return new ImageRequest(in);
        }

        @Override
        public ImageRequest[] newArray(int size) {
            return new ImageRequest[size];
        }
    };

    /**
     * No setSupportUrlParameters call is needed here, because the base constructor restores the
     * flag from the parcel.
     */
    protected ImageRequest(Parcel parcel){
        super(parcel);
    }
}
