/*
 * Converts between org.json objects and string maps, and a JSON array into a string list; each
 * method returns null for null input.
 */
package com.lanvenix.util.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
	public static Map<String, String> jsonObjectToMap(JSONObject jObj) throws JSONException {
		Map<String, String> map = null;
		
		if(jObj == null) {
			return null;
		}
		map = new HashMap<String, String>(jObj.length());
		
		// names() is null for an empty object
		JSONArray names = jObj.names();
		if(names != null) {
			for(int i = 0 ; i < names.length(); i++){
				String key = names.getString(i);
				// Each value goes through the uberutils JSONUtils helper, a different class with
				// the same simple name.
				String value = com.lanvenix.uberutils.json.JSONUtils.optJSONString(jObj, key);
				
				map.put(key, value);
			}
		}
		
		return map;
	}
	
	public static JSONObject maptoJsonObject(Map<String, String> map) throws JSONException{
		JSONObject jObj = null;
		
		if (map == null) {
			return null;
		}
		
		jObj = new JSONObject();
		for(Map.Entry<String, String> stringStringEntry: map.entrySet()) {
			// org.json's put removes the key when the value is null, so a null map value yields no
			// entry.
			jObj.put(stringStringEntry.getKey(), stringStringEntry.getValue());
		}
		
		return jObj;
	}

    public static List<String> parseJsonStringArray(JSONArray jArr) {
        List<String> list;
        if(jArr==null) {
            list = null;
        } else {
            list = new ArrayList<String>();
            for(int i=0;i<jArr.length(); i++) {
                // optString turns each element into its string form, keeping the list the same
                // length as the array.
                list.add(jArr.optString(i));
            }
        }
        return list;
    }
}
