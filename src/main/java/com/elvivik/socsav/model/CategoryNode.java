/*
 * Builds an alternative category tree in which each node holds a name and a request through
 * ACategory, plus a list of child nodes. The JSON constructor hands the object to the ACategory
 * constructor, then recursively builds a node for each element of the optional "children" array.
 * Unlike Category, a missing array gives an empty list, and a failing child propagates its
 * exception instead of being skipped. Parceling writes name, request and children in the order the
 * private constructor reads them.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;

import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryNode extends ACategory {
	public static final Creator<CategoryNode> CREATOR = new Creator<CategoryNode>() {
		@Override
		public CategoryNode createFromParcel(Parcel source) {
			return new CategoryNode(source);
		}

		@Override
		public CategoryNode[] newArray(int size) {
			return new CategoryNode[size];
		}
	};

	public static class Json {
		public static final String CHILDREN = "children";
	}

	public final List<CategoryNode> children;

	/**
	 * The given list is stored as passed, so a null here stays null.
	 */
	public CategoryNode(String name, HttpRequest categoryRequest, List<CategoryNode> children) {
		super(name, categoryRequest);

		this.children = children;
	}

	public CategoryNode(JSONObject json, JSONValidator jsonValidator) throws JSONException {
		super(json, jsonValidator);

		// optJSONArray returns null both when the key is absent and when its value is not an
		// array, and both cases lead to an empty list.
		JSONArray childNodes = json.optJSONArray(Json.CHILDREN);
		if (childNodes == null) {
			children = new ArrayList<>();
		}
		else {
			children = new ArrayList<>(childNodes.length());

			for (int i = 0; i < childNodes.length(); i++) {
				JSONObject childJson = childNodes.getJSONObject(i);
				// A child that throws ends this constructor, so one bad node aborts the whole
				// tree.
				children.add(new CategoryNode(childJson, jsonValidator));
			}
		}
	}

	/**
	 * Returns names in list order. A null list throws, and a null name is copied into the array as
	 * null.
	 */
	public static String[] toCategoryNameString(List<CategoryNode> categoryNodes) {
		String[] categoryStringArray = new String[categoryNodes.size()];
		int index = 0;

		for (CategoryNode eachNode : categoryNodes) {
			categoryStringArray[index++] = eachNode.name;
		}

		return categoryStringArray;

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeParcelable(categoryRequest, flags);
		dest.writeTypedList(children);
	}

	private CategoryNode(Parcel parcel) {
		// Reads name and then request to hand to the superclass, matching the first two writes in
		// writeToParcel.
		super(parcel.readString(), (HttpRequest) parcel.readParcelable(HttpRequest.class.getClassLoader()));

		children = parcel.createTypedArrayList(CategoryNode.CREATOR);
	}
}
