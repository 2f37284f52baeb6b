/*
 * Turns the root JSON object into Services. Each key that RestService.ServiceName recognises,
 * other than tgtLoginEnable, maps to a RestService built from its nested object; unknown keys are
 * skipped. tgtLoginEnable instead sets the disableTGT flag. Validation errors are collected and
 * raised once, after the loop.
 */
package com.elvivik.socsav.service;

import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.model.Services;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RootServicesProcessor
{
	private String LOG_TAG = RootServicesProcessor.class.getSimpleName();

	private  Map<RestService.ServiceName, RestService> services;

	public RootServicesProcessor() {
		// The simple class name is never empty, so the tag always becomes SocialSavings.
		if (LOG_TAG.length() > 0) {
			LOG_TAG = "SocialSavings";
		}

	}


	public Services processServicesFromJson(JSONObject json) throws JSONException {
		services = new HashMap<RestService.ServiceName, RestService>();
        boolean disbaleTGT = false;

		final JSONValidator jsonValidator = new JSONValidator(LOG_TAG);

		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			final RestService.ServiceName serviceName = RestService.ServiceName.parseString(key);
			if ((serviceName != null) && (serviceName != RestService.ServiceName.tgtLoginEnable)) {
                final JSONObject serviceJson = jsonValidator.getJsonObject(json, key, true);
                // When the validator returns null, the key is still stored, mapped to null.
                final RestService service = (serviceJson != null) ? new RestService(serviceJson, jsonValidator) : null;
                services.put(serviceName, service);
			}
            else if (serviceName == RestService.ServiceName.tgtLoginEnable) {
                // The switch is read from the root object under TGT_SWITCH_KEY, defaulting to NA.
                // TGT is disabled only when the value matches DENY_TGT_KEY, ignoring case.
                String key_perm = jsonValidator.getJsonString(json, RestService.TGT_SWITCH_KEY, "NA", false);
                UberLog.i("LOGIN_FRAGMENT","root processing disable"+key_perm);
                if(key_perm.equalsIgnoreCase(RestService.DENY_TGT_KEY)){
                    disbaleTGT = true;

                }
            }
		}

		// Checked after the loop, so every parse error is logged before the single exception is
		// thrown.
		if (!jsonValidator.isValid()) {
			jsonValidator.logErrorMessage();
			throw new IllegalStateException("Error parsing services");
		}

		Services s = new Services(services);
        s.disableTGT = disbaleTGT;
        return s;
	}
}
