/*
 * Recognises deep-link URLs and pulls out their parts. isHostMatch decides whether a string holds
 * a known root; getTypeFromString maps it to a NavigationDrawerFragment screen constant;
 * getIdfromString, given that type, extracts the id; getParamsFromUrl splits the query into a map.
 * Two URL styles are handled: a newer one with a segment /o/, /f/ or /c/ and the id after /-/, and
 * an older one keyed on words such as /offer/ or /featured/.
 */
package com.lanvenix.util;

import com.elvivik.socsav.navigation.NavigationDrawerFragment;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeepLinkParserUtil {
	
	/**
	 * Query-parameter names, which can be looked up in the map returned by getParamsFromUrl.
	 */
	public static String DLP_Campaign = "cpng";
	public static String DLP_Reference = "ref";
	public static String DLP_AFFILIATE_ID = "afid";
	public static String DLP_AD_GROUP = "adgroup";
	public static String DLP_FB_ACTION_ID ="fb_action_ids";
	public static String DLP_FB_ACTION_TYPE ="fb_action_types";
	public static String DLP_FB_REF ="fb_ref";
	public static String DLP_FB_SOURCE ="fb_source";
	public static String DLP_ACTION_OBJECT_MAP = "action_object_map";
	public static String DLP_ACTION_TYPE_MAP = "action_type_map";
	public static String DLP_ACTION_REF_MAP = "action_ref_map";

	
	/**
	 * A string counts as a deep link if any of these appears anywhere in it, not only at its
	 * start.
	 */
	private String[] roots = new String[]{"https://app-secure.example/",
	"http://app.example/",
	"http://web-test.example/",
	"https://web-secure-test.example/",
	"https://web-secure-stg.example/",
	"https://web-stg.example/",
	"http://web-stg.example/",
	"fbmobilead://app-secure.example" 
	};
	
	public HashMap<String, String> getParamsFromUrl(String url){
		
		String[] parts;
		String[] keyvalue;
		String key, value;
		
		HashMap<String, String> params;
		
		// Without a '?', indexOf gives -1, so the whole string is parsed as the query.
		String parsable = url.substring(url.indexOf("?") + 1);
		
		parts = parsable.split("&");
		
		params = new HashMap<String, String>();
		
		for(String s : parts) {
			// Only the first two pieces are kept, so "a=b=c" stores a to b, while "a=" splits to
			// one piece and is dropped; a repeated key keeps its last value. Example:
			// "x?ref=abc&cpng=12" gives {ref=abc, cpng=12}.
			keyvalue = s.split("=");
			if(keyvalue != null){
				if(keyvalue.length >1){
					key = keyvalue[0];
					value = keyvalue[1];
					params.put(key, value);
				}
			}
		}
		
		return params;
	
	}
	
	private boolean isHostMatch(String data) {
		boolean isSuccess = false;
		for(String item : roots) {
			if(data.contains(item)) {
				isSuccess = true;
			}
		}
		return isSuccess;
	}
	
	public String getTypeFromString(String data) {
		String returnType = NavigationDrawerFragment.MY_CARTWHEEL;
		
		// Finds a new-style segment /o/, /f/ or /c/; when none is present the older keyword checks
		// run in order and the first keyword found wins, and a string with no known root keeps
		// MY_CARTWHEEL.
		Pattern pattern = Pattern.compile("/[ofc]/");
		Matcher matcher = pattern.matcher(data);
		
		if(isHostMatch(data)) {
			if(matcher.find()) {
				returnType = parseNewPattern(data);
			} else {
				if(data.contains("/mycartwheel")) {
					returnType = NavigationDrawerFragment.MY_CARTWHEEL; 
				}  else if(data.contains("/browse")) {
					returnType = NavigationDrawerFragment.BROWSE_COUPONS;
				} else if(data.contains("/featured")) {
					returnType = NavigationDrawerFragment.COLLECTION_DETAIL;
				} else if(data.contains("/offer")) {
					returnType = NavigationDrawerFragment.OFFER_DETAIL;
				} else if (data.contains("/friend")) {
					returnType = NavigationDrawerFragment.FRIEND_DETAIL;
				}				
			}			
		}

		return returnType;
	}
	
	public String getIdfromString(String data, String type) {
		// Stays "default" when no root matches; otherwise the id comes from the new or old parser,
		// chosen by the same /[ofc]/ test as getTypeFromString.
		String returnString = "default";
		
		Pattern pattern = Pattern.compile("/[ofc]/");
		Matcher matcher = pattern.matcher(data);
		
		if(isHostMatch(data)) {
			if(matcher.find()) {
				returnString = getNewIdFromString(data, type);
			} else {
				returnString = getOldIdFromString(data, type);
			}			
		}
		
		return returnString;
		
	}
	
	public String getCategoryNameFromString(String data) {
		String s = null;
		
        Matcher catMatcher =Pattern.compile("/[c]/").matcher(data);
        Matcher dashMatcher=Pattern.compile("/[-]/").matcher(data);
        // Takes the text between the first /c/ and the first /-/, e.g. ".../c/shoes/-/42" gives
        // "shoes"; null when either is absent.
        if(catMatcher.find()&&dashMatcher.find()){
            int catNameStart=catMatcher.end();
            int catNameEnd  =dashMatcher.start();
            s=data.substring(catNameStart,catNameEnd);
            }
		
        return s;
	}
	
	public boolean hasDeeplink(String data) {
		return isHostMatch(data);
	}
	
	@SuppressWarnings("null")
    private String getOldIdFromString(String data, String type) {
		// The literal string "null" comes back when the type matches no branch or its marker is
		// not found.
		String returnString = "null";
        Matcher matcher =null;
        int endIndex,startIndex;
        Pattern pattern;
	
			if(type == NavigationDrawerFragment.OFFER_DETAIL) {
				pattern = Pattern.compile("/offer/");
				matcher = pattern.matcher(data);
				endIndex = data.indexOf("?");
				if(matcher.find()) {
					// 7 is the length of "/offer/", so the id runs from just after it to the first
					// '?' or the end: ".../offer/123?ref=x" gives "123".
					startIndex = matcher.start() + 7;
					if(endIndex != -1) {
						returnString = data.substring(startIndex, endIndex);
					} else {
						returnString = data.substring(startIndex);
					}
				}
			} else if(type == NavigationDrawerFragment.COLLECTION_DETAIL) {
				pattern = Pattern.compile("/featured/");
				matcher = pattern.matcher(data);
				if(matcher.find()) {
					// 10 skips "/featured/"; unlike the offer branch, any query string stays in
					// the result.
					startIndex = matcher.start() + 10;
					returnString = data.substring(startIndex);
				}
				
			}else if(type == NavigationDrawerFragment.BROWSE_COUPONS){
			    pattern = Pattern.compile("dimId=");
	            matcher = pattern.matcher(data);
	            if(matcher.find()) {
	                // 6 skips "dimId=", and the id ends at the next '&': "?dimId=55&x=1" gives
	                // "55".
	                startIndex = matcher.start() + 6;
	                int endindex = data.indexOf("&",startIndex);
	                if(endindex == -1){
	                    returnString = data.substring(startIndex);
	                } else {
	                    returnString = data.substring(startIndex, endindex);
	                }
	                
	            }		      
			} else if(type == NavigationDrawerFragment.FRIEND_DETAIL){
				pattern = Pattern.compile("/friend/");
	            matcher = pattern.matcher(data);
	            if(matcher.find()) {
	                // 8 skips "/friend/"; everything after it, query included, is returned.
	                startIndex = matcher.start() + 8;
	                returnString = data.substring(startIndex);
	            }	
			}

		return returnString;
	
	}
	
	@SuppressWarnings("null")
	private String getNewIdFromString(String data, String type) {
		String returnString = "null";
		
		Pattern pattern;
		Matcher matcher;
		int endIndex,startIndex;
	
			pattern = Pattern.compile("/[-]/");
			matcher = pattern.matcher(data);
			endIndex = data.indexOf("?");
			if(matcher.find()) {
				// 3 skips "/-/": ".../o/name/-/123?ref=x" gives "123"; without a '?' the id runs
				// to the end.
				startIndex = matcher.start() + 3;
				if(endIndex != -1) {
					returnString = data.substring(startIndex, endIndex);
				} else {
					returnString = data.substring(startIndex);
				}
			}

		return returnString;
		
	}
	
	private String parseNewPattern(String data) {
		String returnType = NavigationDrawerFragment.MY_CARTWHEEL;
		
		// Check order breaks ties, so a URL holding both /o/ and /c/ is OFFER_DETAIL; when called
		// from getTypeFromString one of the three is present, so the MY_CARTWHEEL default is not
		// reached there.
		if(data.contains("/o/")) {
			returnType = NavigationDrawerFragment.OFFER_DETAIL;
		} else if(data.contains("/f/")) {
			returnType = NavigationDrawerFragment.COLLECTION_DETAIL;
		} else if(data.contains("/c/")) {
			returnType = NavigationDrawerFragment.SEARCH;
		}
		
		return returnType;		
	}
}
