/*
 * Abstract base for a category that pairs a display name with the HTTP request used to load it,
 * built directly or from JSON through a shared JSONValidator. Being abstract, it declares no
 * Parcel creator and no writeToParcel, so each concrete subclass must supply both.
 */
package com.elvivik.socsav.model;

import android.annotation.SuppressLint;
import android.os.Parcelable;

import com.lanvenix.uberutils.json.JSONValidator;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for offer category.
 */
@SuppressLint("ParcelCreator")
public abstract class ACategory implements Parcelable {

    public static class Json {
        public static final String NAME = "name";
        public static final String CATEGORY_REQUEST = "categoryRequest";
    }

    public final String name;
    public final HttpRequest categoryRequest;

    public ACategory(String name, HttpRequest offerListRequest) {
        this.name = name;
        this.categoryRequest = offerListRequest;
    }

    /**
     * Reads the name and the nested categoryRequest object. A JSONException from HttpRequest.from
     * reaches the caller instead of being recorded in the validator.
     */
    public ACategory(JSONObject json, JSONValidator jsonValidator) throws JSONException {
        name = jsonValidator.getJsonString(json, Json.NAME, false);
        JSONObject categoryRequestJson = jsonValidator.getJsonObject(json, Json.CATEGORY_REQUEST, false);
        categoryRequest = HttpRequest.from(categoryRequestJson, jsonValidator);
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Returns only the name, so anything that prints a category shows just that text.
     */
    @Override
    public String toString() {
        return name;
    }
}
