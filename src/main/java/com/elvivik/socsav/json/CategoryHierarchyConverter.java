/*
 * Turns the server's category reply into a list of category nodes. It reads the categories array
 * from the root object. The array helper then converts each element into a CategoryNode, passing
 * it the same validator and this class's log tag.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.CategoryNode;
import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.util.json.JsonArrayConversionUtils;
import com.elvivik.socsav.util.json.SingleObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryHierarchyConverter extends SingleObjectConverter<List<CategoryNode>> {
	private static final String LOG_TAG = LogTagUtil.getLogTag(CategoryHierarchyConverter.class);

	/**
	 * Shared instance. The constructor is not private, so other instances can also be created.
	 */
	public static final CategoryHierarchyConverter INSTANCE = new CategoryHierarchyConverter();

	/**
	 * JSON key names read from the reply.
	 */
	public static final class Json {
		public static final String CATEGORIES = "categories";
	}

	@Override
	protected List<CategoryNode> convertSingleObject(final JSONObject serverResponse, final JSONValidator jsonValidator) throws JSONException {
		final List<CategoryNode> categories;
		// The true flag is passed together with the key to the validator's array lookup.
		final JSONArray categoriesJsonArray = jsonValidator.getJsonArray(serverResponse, Json.CATEGORIES, true);
		// A missing array is recorded as a validator error and yields a null list, not an empty
		// one.
		if (categoriesJsonArray == null) {
			jsonValidator.addErrorMessage("Could not convert JSON Array");
			categories = null;
		} else {
			categories = JsonArrayConversionUtils.convertJsonArray(
					categoriesJsonArray,
					new JsonArrayConversionUtils.JsonObjectConverter<CategoryNode>() {
						@Override
                        public CategoryNode convert(JSONObject categoryJson, JSONValidator jsonValidator)
                                throws JSONException {
                            return new CategoryNode(categoryJson, jsonValidator);
                        }
		            },
                    LOG_TAG);
        }
		return categories;
	}
}
