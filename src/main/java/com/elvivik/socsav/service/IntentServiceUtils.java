/*
 * Static helpers used by the service classes. Three builders append paging and filter parameters
 * from an HttpRequest to its base URL. getHeaderValueString fills the Authorization template from
 * Credentials and falls back to the login stored in shared preferences. The remaining methods read
 * an HttpEntity body, plain or gzip, into one String and parse it as JSON. The class keeps no
 * state of its own, but the header builder reads and writes the shared Credentials instance and
 * the static Credentials.LOGIN_TYPE.
 */
package com.elvivik.socsav.service;

import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.SharedPrefsUtil;
import com.lanvenix.uberutils.UberLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IntentServiceUtils {
	private static final String LOG_TAG = "Services";
	private static final String AUTH_LABEL = "Authorization Header: ";

	private static final String APP_SECRET = "YOUR_APP_ID|YOUR_APP_SECRET";
	private static final String AUTH_HEADER_PREFIX_FORMAT = "TSSLogin key=";
	private static final String AUTH_HEADER_USER_CREDENTIALS_FORMAT =
			" access_token={$access_token} id={$fb_id} type={$type}";

	private static final String  QUERY_PARAM = "&q=";
	public static final String  QUERY = "q";
	private static final String  LIMIT_PARAM = "?limit=";
	public static final String  LIMIT = "limit";
	private static final String  OFFSET_PARAM = "&offset=";
	public static final String  OFFSET = "offset";
	private static final String  SORT_PARAM = "&sort=";
	public static final String  SORT = "sort";
	private static final String  PARENT_CATEGORY_ID_PARAM = "&parentCategoryId=";
	public static final String  PARENT_CATEGORY_ID = "parentCategoryId";
	private static final String  IS_LEAF_PARAM = "&isLeaf=";
	public static final String  IS_LEAF = "isLeaf";






	public static String buildSearchRequestURL(HttpRequest searchRequest) {
		String finalURL = null;
		if (searchRequest != null) {
			finalURL = searchRequest.url;
			finalURL += LIMIT_PARAM + searchRequest.getParameter("limit");
			finalURL += SORT_PARAM + searchRequest.getParameter("sort");
			finalURL += OFFSET_PARAM + searchRequest.getParameter("offset");
			try {
				if (searchRequest.getParameter("q") != null) {
					String encodedQuery = URLEncoder.encode(searchRequest.getParameter("q"), "utf-8");
					finalURL += QUERY_PARAM + encodedQuery;
				}
			}
			catch (UnsupportedEncodingException uee) {
				// Every Java platform must support UTF-8, so this branch only satisfies the
				// checked exception, falling back to a fixed search term.
				finalURL += QUERY_PARAM + "offers";
			}
		}
		return finalURL;
	}





	/**
	 * Appends limit, sort, offset, isLeaf and parentCategoryId in that order, without encoding the
	 * values. String concatenation writes an absent parameter as the text null.
	 */
	public static String buildCategoryRequestURL(HttpRequest categoryRequest) {
		String finalURL = null;
		if (categoryRequest != null) {
			finalURL = categoryRequest.url;
			finalURL += LIMIT_PARAM + categoryRequest.getParameter("limit");
			finalURL += SORT_PARAM + categoryRequest.getParameter("sort");
			finalURL += OFFSET_PARAM + categoryRequest.getParameter("offset");
			finalURL += IS_LEAF_PARAM + categoryRequest.getParameter("isLeaf");
			finalURL += PARENT_CATEGORY_ID_PARAM + categoryRequest.getParameter("parentCategoryId");
		}

		return finalURL;
	}


	/**
	 * Uses the same pattern with only limit and offset; for example, limit 10 and offset 30 give
	 * '<url>?limit=10&offset=30'.
	 */
	public static String buildNewsItemsURL(HttpRequest req) {
		String finalURL = null;
		if (req != null) {
			finalURL = req.url;
			finalURL += LIMIT_PARAM + req.getParameter("limit");
			finalURL += OFFSET_PARAM + req.getParameter("offset");
		}
		return finalURL;
	}


	/**
	 * Unlike the header builder in ImageIntentService, this one also handles a Google login. When
	 * the token or id is missing from Credentials, it takes the login type and id from shared
	 * preferences and writes the type back to Credentials.LOGIN_TYPE; for TGT or Google it also
	 * writes the id back into Credentials. The template is then filled or stripped in the same
	 * way.
	 */
	static  String getHeaderValueString() {

		String finalHeaderValue = null;
		String fbOrTgtId = null;
		String accessToken = null;
		String loginType = null;

		finalHeaderValue = AUTH_HEADER_PREFIX_FORMAT + APP_SECRET +
				AUTH_HEADER_USER_CREDENTIALS_FORMAT;

		Credentials creds = Credentials.getInstance();

		if (creds != null) {
			if (creds.isTgtLogin()) {
				fbOrTgtId = creds.getTgtId();
			} else if (creds.isGoogleLogin()) {
				fbOrTgtId = creds.getGoogleCartwheelId();
			}
			else {
				fbOrTgtId = creds.getFbId();
			}
			accessToken = creds.getAccessToken();
		}

		if (creds == null) {
			creds = Credentials.getInstance();
		}

		// fall back to the login stored in the shared preferences
		if ((accessToken == null) || (fbOrTgtId == null)) {
			SharedPrefsUtil sharUtil = new SharedPrefsUtil(SocialSavingsApplication.getContext());
			if (sharUtil != null) {
				loginType = sharUtil.getStringFromSharedPrefs(SharedPrefsUtil.LOGIN_TYPE_KEY);
			}
			if (loginType != null) {
				// The stored type is compared ignoring case. Any other value leaves the id
				// unchanged.
				if (loginType.equalsIgnoreCase("FB")) {
					fbOrTgtId = sharUtil.getStringFromSharedPrefs(SharedPrefsUtil.FB_USER_ID);
					Credentials.LOGIN_TYPE = "FB";
				} else if (loginType.equalsIgnoreCase("TGT")) {
					fbOrTgtId = sharUtil.getStringFromSharedPrefs(SharedPrefsUtil.TGT_USER_ID);
					creds.setTgtId(fbOrTgtId);
					Credentials.LOGIN_TYPE = "TGT";
				} else if (loginType.equalsIgnoreCase("GGL")) {
					fbOrTgtId = sharUtil.getStringFromSharedPrefs(SharedPrefsUtil.GOOGLE_USER_ID);
					creds.setGoogleCartwheelId(fbOrTgtId);
					Credentials.LOGIN_TYPE = "GGL";
				}
				// Only the id and type come from preferences; the token is always re-read from
				// Credentials. A missing token therefore still ends in the stripped header.
				accessToken = creds.getAccessToken();
			}
		}

		if ((accessToken == null) || (fbOrTgtId == null)) {
			finalHeaderValue = finalHeaderValue.replace("{$access_token}", "");
			finalHeaderValue = finalHeaderValue.replace("{$fb_id}", "");
			finalHeaderValue = finalHeaderValue.replace("{$type}", Credentials.LOGIN_TYPE);
			finalHeaderValue = finalHeaderValue.replace("access_token=", "");
			finalHeaderValue = finalHeaderValue.replace("id=", "");
		} else {
			finalHeaderValue = finalHeaderValue.replace("{$access_token}", accessToken);
			finalHeaderValue = finalHeaderValue.replace("{$fb_id}", fbOrTgtId);
			finalHeaderValue = finalHeaderValue.replace("{$type}", Credentials.LOGIN_TYPE);
		}

		UberLog.v(LOG_TAG, AUTH_LABEL + "type=" + Credentials.LOGIN_TYPE);

		return finalHeaderValue;
	}







	/**
	 * Converts the contents of an httpEntity to a String
	 *
	 * @param httpEntity
	 * @return
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	static String entityToString(HttpEntity httpEntity) throws IllegalStateException, IOException {

		// Lines are decoded with the platform default charset and appended without their
		// terminators, so a body 'a\nb' becomes 'ab'.
		InputStream inStructure = httpEntity.getContent();
		BufferedReader in = new BufferedReader(new InputStreamReader(inStructure));

		StringBuilder sb = new StringBuilder();
		String line;

		while ((line = in.readLine()) != null) {
			sb.append(line);
		}

		inStructure.close();
		return sb.toString();
	}



	/**
	 * Converts the contents of an httpEntity to a String
	 * specifically for offer bucket files delivered
	 * in GZip packaged file
	 *
	 * @param httpEntity
	 * @return
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	static String offerToString(HttpEntity httpEntity) throws IllegalStateException, IOException {

		// GZIPInputStream reads the gzip header on construction, so a body that is not gzip fails
		// here with an IOException.
		InputStream inStructure = httpEntity.getContent();
		BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(inStructure)));

		StringBuilder sb = new StringBuilder();
		String line;

		while ((line = in.readLine()) != null) {
			sb.append(line);
		}

		inStructure.close();
		return sb.toString();
	}






	/**
	 * Throws JSONException unless the text is a JSON array. getObjectFromString does the same for
	 * a JSON object.
	 */
	static JSONArray getArrayFromString(String stringData) throws JSONException {

		JSONTokener jsonTokener = new JSONTokener(stringData);
		JSONArray j = new JSONArray(jsonTokener);
		return j;

	}





	static JSONObject getObjectFromString(String stringData) throws JSONException {

		JSONTokener jsonTokener = new JSONTokener(stringData);
		JSONObject j = new JSONObject(jsonTokener);
		return j;

	}






}
