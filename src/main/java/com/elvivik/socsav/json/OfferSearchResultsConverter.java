/*
 * Parses a search reply that arrives as a JSON array whose first element holds the results. A
 * missing first object is recorded as a validator error, but the model constructor is still called
 * with null and the same validator. Any recorded error is then logged and raised as an
 * IllegalStateException, so only a fully valid result is returned.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.OfferSearchResults;
import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONArrayConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import org.json.JSONObject;

public class OfferSearchResultsConverter implements IDataConverter<OfferSearchResults> {

    private static final String LOG_TAG = LogTagUtil.getLogTag(OfferSearchResultsConverter.class);

    public static final OfferSearchResultsConverter INSTANCE = new OfferSearchResultsConverter();

    private OfferSearchResultsConverter() {

    }

    @Override
    public OfferSearchResults convert(Data data) throws Exception {
        JSONValidator jsonValidator = new JSONValidator(LOG_TAG);
        // optJSONObject returns null for an empty array or a non-object first element instead of
        // throwing, so the failure goes into the validator.
        JSONObject serverResponse = JSONArrayConverter.instance.convert(data).optJSONObject(0);

        if (serverResponse == null) {
            jsonValidator.addErrorMessage("Missing root object from search JSON");
        }

        OfferSearchResults offerSearchResults = new OfferSearchResults(serverResponse, jsonValidator);

        // This single check covers both the missing root and any error the model constructor
        // recorded.
        if (!jsonValidator.isValid()) {
            jsonValidator.logErrorMessage();
            throw new IllegalStateException("Error parsing JSON array");
        }

        return offerSearchResults;
    }
}
