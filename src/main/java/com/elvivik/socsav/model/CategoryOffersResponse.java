/*
 * Represents a paginated offers response for a single category. Parsing and parceling of the
 * offers are left to the generic OffersResult superclass, and makeMeta supplies that superclass
 * with this response's own metadata type. The nested meta class extends PaginationMeta with the
 * Category that the offers belong to, adding it after the pagination fields both when reading JSON
 * and when writing or reading a Parcel.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;

import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryOffersResponse extends OffersResult<CategoryOffersResponse.CategoryOffersResponseMeta> {
	public static final Creator<CategoryOffersResponse> CREATOR = new Creator<CategoryOffersResponse>() {
		@Override
		public CategoryOffersResponse createFromParcel(Parcel in) {
			return new CategoryOffersResponse(in);
		}

		@Override
		public CategoryOffersResponse[] newArray(int size) {
			return new CategoryOffersResponse[size];
		}
	};

	public CategoryOffersResponse(Parcel parcel) {
		super(parcel);
	}

	public CategoryOffersResponse(JSONObject json, JSONValidator jsonValidator) throws JSONException {
		super(json, jsonValidator);
	}

	@Override
	protected CategoryOffersResponseMeta makeMeta(JSONObject json, JSONValidator jsonValidator) throws JSONException {
		return new CategoryOffersResponseMeta(json, jsonValidator);
	}

	public static class CategoryOffersResponseMeta extends PaginationMeta {
		public static final Creator<CategoryOffersResponseMeta> CREATOR = new Creator<CategoryOffersResponseMeta>() {
			@Override
			public CategoryOffersResponseMeta createFromParcel(Parcel in) {
				return new CategoryOffersResponseMeta(in);
			}

			@Override
			public CategoryOffersResponseMeta[] newArray(int size) {
				return new CategoryOffersResponseMeta[size];
			}
		};

		public static final class Json {
			public static final String CATEGORY = "category";
		}

		public final Category category;

		public CategoryOffersResponseMeta(JSONObject json, JSONValidator jsonValidator) throws JSONException {
			// The superclass reads its pagination fields first, before the category is looked at.
			super(json, jsonValidator);

			final JSONObject categoryJson = jsonValidator.getJsonObject(json, Json.CATEGORY, false);
			// The "category" object is optional, and when it is absent category is null.
			category = (categoryJson == null) ? null : new Category(categoryJson, jsonValidator);
		}


		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Superclass fields go first so that the Parcel constructor can read them back before
			// the category.
			super.writeToParcel(dest, flags);
			dest.writeParcelable(category, flags);
		}

		private CategoryOffersResponseMeta(Parcel parcel) {
			super(parcel);
			// Read after super(parcel) to match the write order in writeToParcel.
			category = parcel.readParcelable(Category.class.getClassLoader());
		}
	}
}
