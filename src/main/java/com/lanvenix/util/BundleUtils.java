/*
 * Converts between Android Bundles and string-to-string maps, returning null for null input in
 * either direction. bundleToMap reads each key with getString, so a key holding a non-String value
 * maps to null instead of being skipped.
 */
package com.lanvenix.util;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class BundleUtils {
	public static Map<String, String> bundleToMap(Bundle bundle) {
		Map<String, String> map;
		if(bundle!=null) {
			map = new HashMap<String, String>(bundle.size());
			for (String key : bundle.keySet()) {
				String value = bundle.getString(key);
				map.put(key, value);
			}			
		} else {
			map = null;
		}
		return map;
	}
	
	public static Bundle mapToBundle(Map<String, String> map) {
		Bundle headersBundle = null;
		if(map!=null) {
			headersBundle = new Bundle();
			for(Map.Entry<String, String> stringStringEntry: map.entrySet()) {
				headersBundle.putString(stringStringEntry.getKey(), stringStringEntry.getValue());
			}
		}
		return headersBundle;
	}
}
