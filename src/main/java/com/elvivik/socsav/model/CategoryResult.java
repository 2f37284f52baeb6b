/*
 * Holds the root categories of a category listing, read from a "categories" array or restored from
 * a Parcel. Each array element becomes a Category, which builds its own children. Elements that
 * fail to convert are logged and dropped, so the rest of the list survives. The parceled form is
 * only the typed list.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the root categories (that can have children).
 */
public class CategoryResult implements Parcelable {
	/**
	 * Tag used by the per-item validator when it logs conversion errors.
	 */
	private static final String LOG_TAG = LogTagUtil.getLogTag(CategoryResult.class);
	public static final Creator<CategoryResult> CREATOR = new Creator<CategoryResult>() {
		@Override
		public CategoryResult createFromParcel(Parcel source) {
			return new CategoryResult(source);
		}

		@Override
		public CategoryResult[] newArray(int size) {
			return new CategoryResult[size];
		}
	};

	// Root categories. Each root is the head of a tree, and may have children.
	public List<Category> categories = null;

	public interface Json {
		public final static String CATEGORIES = "categories";
	}

	private CategoryResult(Parcel in) {
		// Reads back what writeTypedList wrote, so a null list comes back as null.
		categories = in.createTypedArrayList(Category.CREATOR);
	}

	/**
	 * Converts the JSONObject to the list of root categories.
	 */
	public CategoryResult(JSONObject categoriesJson, JSONValidator jsonValidator) throws JSONException {
		final JSONArray categoryArray = jsonValidator.getJsonArray(categoriesJson, Json.CATEGORIES, true);
		// Without the array the list stays null rather than empty.
		categories = (categoryArray != null) ? parseJSONArray(categoryArray, jsonValidator) : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(categories);
	}

	/**
	 * Uses the same skip-on-error loop as Category's own child parser, applied to the top level. A
	 * non-object element still throws from getJSONObject, outside the try.
	 */
	private static List<Category> parseJSONArray(JSONArray categoriesArray, JSONValidator jsonValidator)
			throws JSONException {
		final JSONValidator itemJsonValidator = new JSONValidator(LOG_TAG);
		final int len = categoriesArray.length();
		final List<Category> categoriesList = new ArrayList<Category>(len);
		for (int i = 0; i < len; i++) {
			final JSONObject categoryJson = categoriesArray.getJSONObject(i);

			Category category = null;
			try {
				category = new Category(categoryJson, jsonValidator);
			}
			catch (final Exception ex) {
				// Catching Exception turns a bad element into a logged, skipped item rather than a
				// failed result.
				itemJsonValidator.addErrorMessage(String.format("Exception while converting: %s", ex));
			}

			// For example, with four elements where the third throws, the list holds the other
			// three in their original order.
			if ((category == null) || !itemJsonValidator.isValid()) {
				itemJsonValidator.logErrorMessage();
			}
			else {
				categoriesList.add(category);
			}

			// Reset so that the next element starts with no recorded error.
			itemJsonValidator.clear();
		}

		return categoriesList;
	}
}
