/*
 * Shared abstract base for converters that turn a JSON array into a list of offers.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.util.json.ArrayConverter;

public abstract class AOffersResultsConverter extends ArrayConverter<Offer> {

}
