/*
 * Builds the service directory from the root reply, a JSON object whose keys name services. Each
 * key goes through the service-name parser. Keys that yield no name are skipped, and recognised
 * ones are converted to a RestService with one shared validator. Errors from all entries are
 * collected and checked only after the whole object is read. They are then logged and raised as an
 * IllegalStateException, so a partial directory is never returned.
 */
package com.elvivik.socsav.json;

import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.model.Services;
import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;
import com.lanvenix.http.converter.JSONObjectConverter;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesConverter implements IDataConverter<Services> {

	private static final String LOG_TAG = LogTagUtil.getLogTag(ServicesConverter.class);

	public static final ServicesConverter INSTANCE = new ServicesConverter();

	private ServicesConverter() {
        // Do Nothing
    }

	@Override
	public Services convert(Data data) throws Exception {
		final JSONObject servicesJson = JSONObjectConverter.instance.convert(data);
		final Services services = convertServicesJson(servicesJson);
		return services;
	}

	private static Services convertServicesJson(final JSONObject servicesJson) throws JSONException {
		final JSONValidator jsonValidator = new JSONValidator(LOG_TAG);

		final Map<RestService.ServiceName, RestService> services = new HashMap<>();

		// JSONObject key order is not defined, so the code must not rely on the order of entries.
		final Iterator<String> keys = servicesJson.keys();
		while (keys.hasNext()) {
			final String key = keys.next();

			final RestService.ServiceName serviceName = RestService.ServiceName.parseString(key);
			// A key whose name does not parse is left out of the map entirely and adds no
			// validator error here.
			if (serviceName != null) {
				final JSONObject jsonObject = jsonValidator.getJsonObject(servicesJson, key, true);
				final RestService service;

				// When no object is found for the key, a null service is stored, so the name is
				// still present in the map.
				if (jsonObject != null) {
					service = new RestService(jsonObject, jsonValidator);
				} else {
					service = null;
				}

				// If two keys parse to the same name, the one visited later replaces the earlier
				// entry.
				services.put(serviceName, service);
			}
		}

		if (!jsonValidator.isValid()) {
			jsonValidator.logErrorMessage();
			throw new IllegalStateException("Error parsing services");
		}

		return new Services(services);
	}

}
