/*
 * Models a category tree read from JSON or restored from a Parcel, with a name, a request for the
 * category's contents and nested child categories. The JSON constructor reads the name and
 * request, then builds children through parseJSONArray, which calls the same constructor again for
 * each element, so a whole tree is built depth-first. writeToParcel writes name, request and
 * children in the order the private Parcel constructor reads them back, and the CREATOR lets child
 * lists be rebuilt as typed lists.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Parcelable {
	/**
	 * Tag passed to the per-item validator so that conversion errors from children are logged
	 * under this class.
	 */
	private static final String LOG_TAG = LogTagUtil.getLogTag(Category.class);

	public static interface Json {
		public static final String NAME = "name";
		public static final String CATEGORY_REQUEST = "categoryRequest";
		public static final String CHILDREN = "children";
	}

	public static final Creator<Category> CREATOR = new Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

	public static final Comparator<Category> ALPHA_COMPARATOR = new Comparator<Category>() {
		@Override
		public int compare(Category lhs, Category rhs) {
			// Uses String.compareTo, so the order is case-sensitive ("Zoo" sorts before "apple"),
			// and a null name on either side throws a NullPointerException.
			return lhs.name.compareTo(rhs.name);
		}
	};

	public String name;
	public HttpRequest categoryRequest;
	public List<Category> children;

	/**
	 * If true and the activity can support it, this category will be part of the breadcrumb trail.
	 */
	public boolean isInBreadcrumb = false;
	public boolean isL1 = false;

	public Category() {

	}

	private Category(Parcel in) {
		name = in.readString();
		categoryRequest = in.readParcelable(HttpRequest.class.getClassLoader());
		// Must mirror writeToParcel exactly: name, then request, then children. A null children
		// list is written by writeTypedList and read back here as null.
		children = in.createTypedArrayList(CREATOR);
	}

	/**
	 * Converts a JSONObject to a Category, including its children. Does nothing if the JSONObject is null.
	 */
	public Category(JSONObject categoryJson, JSONValidator jsonValidator) throws JSONException {
		// With null input every field keeps its default, so name, categoryRequest and children all
		// stay null.
		if (categoryJson != null) {
			this.name = jsonValidator.getJsonString(categoryJson, Json.NAME, false);

			final JSONObject categoryRequestJson = jsonValidator.getJsonObject(categoryJson, Json.CATEGORY_REQUEST, true);
			categoryRequest = HttpRequest.from(categoryRequestJson, jsonValidator);

			final JSONArray childrenJson = jsonValidator.getJsonArray(categoryJson, Json.CHILDREN, false);
			// A missing children array leaves children null rather than empty, so callers must
			// null-check before iterating.
			this.children = (childrenJson != null) ? parseJSONArray(childrenJson, jsonValidator) : null;
		}
	}

	private static List<Category> parseJSONArray(JSONArray categoryNode, JSONValidator jsonValidator)
			throws JSONException {
		// A fresh validator collects only this loop's per-item conversion errors. The children
		// themselves are still parsed with the caller's validator.
		final JSONValidator itemJsonValidator = new JSONValidator(LOG_TAG);
		final int len = categoryNode.length();
		final List<Category> categories = new ArrayList<Category>(len);
		for (int i = 0; i < len; i++) {
			// getJSONObject throws if the element is not an object, and because this call sits
			// outside the try, that aborts the whole parse.
			final JSONObject childJson = categoryNode.getJSONObject(i);

			Category category = null;
			try {
				// Each child parses its own children the same way, so one call here can build a
				// whole subtree.
				category = new Category(childJson, jsonValidator);
			}
			catch (final Exception ex) {
				// Any exception from a child, JSONException included, is caught, so one bad child
				// is dropped instead of failing the parent.
				itemJsonValidator.addErrorMessage(String.format("Exception while converting: %s", ex));
			}

			// A child is added only when it was built and no error was recorded for it. For
			// example, a 3-element array whose second element throws yields a list of 2.
			if ((category == null) || !itemJsonValidator.isValid()) {
				itemJsonValidator.logErrorMessage();
			}
			else {
				categories.add(category);
			}

			// Clearing after each item keeps one child's error from causing later, valid children
			// to be dropped as well.
			itemJsonValidator.clear();
		}

		return categories;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the private Parcel constructor.
		dest.writeString(name);
		dest.writeParcelable(categoryRequest, flags);
		dest.writeTypedList(children);
	}
}
