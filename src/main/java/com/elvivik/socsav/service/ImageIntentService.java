/*
 * Downloads one image per incoming intent on the IntentService worker thread and reports the
 * outcome through the ResultReceiver passed in the intent. onHandleIntent stores the receiver and
 * sends every handled method type to getImageFromService, which resets the per-request fields,
 * calls doGetBitmap and then sendCallback. The fields callback, methodException, methodStatusCode
 * and methodReqId carry state between those steps, so each intent must set them in that order.
 * doGetBitmap adds the Authorization header from getHeaderValueString only when the image URL has
 * the same scheme and authority as the configured root URL.
 */
package com.elvivik.socsav.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.elvivik.socsav.R;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.SocsavEnvironment;
import com.lanvenix.uberutils.UberLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageIntentService extends IntentService
{
	private static final String LOG_TAG = "Services";
	private static final String AUTH_LABEL = "Authorization Header: ";

	private static final String APP_SECRET = "YOUR_APP_ID|YOUR_APP_SECRET";
	private static final String AUTH_HEADER_PREFIX_FORMAT = "TSSLogin key=";
	/**
	 * The {$...} placeholders are literal text that getHeaderValueString swaps out with
	 * String.replace; they are not a format pattern.
	 */
	private static final String AUTH_HEADER_USER_CREDENTIALS_FORMAT =
			" access_token={$access_token} id={$fb_id} type={$type}";

	// public keys
	public static String METHOD_TYPE_KEY = "methodTypeKey";

	public static String METHOD_TYPE_GET_BARCODE = "methodTypeGetBarcode";
	/**
	 * These are values expected under METHOD_TYPE_KEY. The five GET and LOAD image types all take
	 * the same download path and differ only in the type echoed back in the reply.
	 */
	public static String METHOD_TYPE_GET_IMAGE = "methodTypeGetImage";
	public static String METHOD_TYPE_GET_FB_IMAGE = "methodTypeGetFBImage";
	public static String METHOD_TYPE_GET_CW_IMAGE = "methodTypeGetCWImage";
	public static String METHOD_TYPE_LOAD_FB_IMAGE = "methodTypeLoadFBImage";
	public static String METHOD_TYPE_LOAD_CW_IMAGE = "methodTypeLoadCWImage";

	public static String INTENT_EXTRA_SERVICE = "intentExtraService";
	public static String INTENT_EXTRA_ID = "intentExtraId";
	public static String INTENT_EXTRA_REQ_ID = "intentExtraReqId";
	public static String INTENT_EXTRA_FILE_KEY = "intentExtraFileKey";
	public static String INTENT_EXTRA_IMAGE_KEY = "intentExtraImageKey";
	public static String INTENT_EXTRA_IMAGE_URL = "intentExtraImageUrl";

	/**
	 * Success replies put the decoded Bitmap under RETURN_DATA_KEY. Failure replies put the
	 * exception message, which may be null, under METHOD_EXCEPTION_KEY.
	 */
	public static String RETURN_DATA_KEY = "returnDataKey";
	public static String METHOD_EXCEPTION_KEY = "methodExceptionKey";

	public static String CARTWHEEL_SERVICE_CALLBACK = "cartwheelServiceCallback";

	/**
	 * public constants to let us know whether this is
	 *  the tss service or the local service
	 */
	public static String SERVICE_TYPE_KEY = "serviceTypeKey";
	public static String SERVICE_TYPE_SERVER = "serviceTypeServer";

	private ResultReceiver callback;
	private String methodException = null;
	/**
	 * Starts at 500 so that a request which never reaches the HTTP call, such as one with no URL,
	 * is reported as a failure.
	 */
	private int methodStatusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
	private long methodReqId = 0;

	private String EXCEPTION_LABEL = "METHOD EXCEPTTION: ";



	public ImageIntentService() {
		super("ImageIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// The receiver is stored in the field before dispatch because sendCallback reads it from
		// there. A missing or unrecognised method type sends no reply.
		callback = intent.getParcelableExtra(CARTWHEEL_SERVICE_CALLBACK);
		String methodType = intent.getStringExtra(METHOD_TYPE_KEY);
		if (methodType != null) {
			if (methodType.equals(METHOD_TYPE_GET_IMAGE)) {
				getImageFromService(intent, METHOD_TYPE_GET_IMAGE);
			}
			else if (methodType.equals(METHOD_TYPE_GET_FB_IMAGE)) {
				getImageFromService(intent, METHOD_TYPE_GET_FB_IMAGE);
			}
			else if (methodType.equals(METHOD_TYPE_GET_CW_IMAGE)) {
				getImageFromService(intent, METHOD_TYPE_GET_CW_IMAGE);
			}
			else if (methodType.equals(METHOD_TYPE_LOAD_FB_IMAGE)) {
				getImageFromService(intent, METHOD_TYPE_LOAD_FB_IMAGE);
			}
			else if (methodType.equals(METHOD_TYPE_LOAD_CW_IMAGE)) {
				getImageFromService(intent, METHOD_TYPE_LOAD_CW_IMAGE);
			}
		}
	}


	private void getImageFromService(Intent intent, String methodType) {
		String imageKey = intent.getStringExtra(INTENT_EXTRA_FILE_KEY);
		String imageUrl = intent.getStringExtra(INTENT_EXTRA_IMAGE_URL);
		// Defaults to 0 when the extra is absent. The id is echoed back so the caller can match
		// the reply to its request.
		methodReqId = intent.getLongExtra(INTENT_EXTRA_REQ_ID, 0);
		// the service instance handles several intents, so clear the previous result
		methodException = null;
		methodStatusCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;

		Bitmap bitmap = null;
		// On any caught exception, bitmap stays null and only the message is kept for
		// sendCallback.
		try {
			bitmap = doGetBitmap(imageUrl);
		} catch (IOException ioe) {
			methodException = ioe.getMessage();
		} catch (IllegalStateException ise) {
			methodException = ise.getMessage();
		} catch (URISyntaxException urie) {
			methodException = urie.getMessage();
		}
		if (methodException != null) {
			UberLog.e(LOG_TAG, EXCEPTION_LABEL + methodException);
		}
		// Reached on every path, and sendCallback sends exactly once, so each handled intent gets
		// one reply.
		sendCallback(methodType, bitmap,imageKey,imageUrl);
	}






	/**
	 * Downloads the image at urlString with the authorization
	 * header and decodes it into a Bitmap.
	 *
	 * Returns null if urlString is null.
	 * @param urlString
	 * @return
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private Bitmap doGetBitmap(String urlString) throws IOException, URISyntaxException {

		HttpResponse response = null;
		HttpEntity httpEntity = null;

		// A null URL returns null without making a request. methodStatusCode then stays 500, so
		// the caller receives a failure reply whose exception message is null.
		if (urlString != null) {

			try {

				URI uri = new URI(urlString);
				HttpGet httpRequest = new HttpGet(uri);

				// The header is rebuilt for each request so it reflects the current credentials. It
				// carries the app secret and the user's token, so it goes only to the API's own
				// scheme and host.
				URI apiUri = new URI(SocsavEnvironment.getEnvironmentString(this, R.string.root_url));
				if (apiUri.getScheme().equalsIgnoreCase(uri.getScheme()) && apiUri.getAuthority().equalsIgnoreCase(uri.getAuthority())) {
					httpRequest.addHeader("Authorization", getHeaderValueString());
				}

				HttpClient httpclient = new DefaultHttpClient();
				UberLog.e("TRACING_SERVICE_METHODS", "NEW " + urlString);

				response = httpclient.execute(httpRequest);
				// The status is recorded before decoding, so a non-200 response becomes a failure
				// reply even if its body decodes.
				methodStatusCode = response.getStatusLine().getStatusCode();
				httpEntity = response.getEntity();

				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);
				InputStream instream = bufHttpEntity.getContent();
				// decodeStream returns null when the bytes are not a decodable image. With status
				// 200 this still yields a success reply, just without RETURN_DATA_KEY.
				Bitmap bm = BitmapFactory.decodeStream(instream);
				return bm;

			} catch (IOException ioe) {
				throw ioe;
			} catch (URISyntaxException urie) {
				throw urie;
			}
		}
		else {
			return null;
		}

	}




	/**
	 * Called to send the results back to the Application.
	 *
	 * Only when there was no exception and the status code
	 * is 200 OK the result is sent with the decoded image;
	 * otherwise the exception message and status code are sent.
	 *
	 * @param methodType
	 * @param httpResult
	 * @param imageKey
	 * @param imageUrl
	 */
	private void sendCallback(String methodType, Parcelable httpResult, String imageKey, String imageUrl) {
		if ((methodException == null) && (methodStatusCode == HttpStatus.SC_OK) ) {
			Bundle returnBundle = new Bundle();

			// Receivers must allow for a missing bitmap, because a 200 response whose body failed
			// to decode arrives here with httpResult null.
			if (httpResult != null) {
				returnBundle.putParcelable(RETURN_DATA_KEY, httpResult);
			}

			if (imageKey != null) {
				returnBundle.putString(INTENT_EXTRA_FILE_KEY, imageKey);
			}

			if (imageUrl != null) {
				returnBundle.putString(INTENT_EXTRA_IMAGE_URL, imageUrl);
			}

			returnBundle.putString(METHOD_TYPE_KEY, methodType);
			returnBundle.putString(SERVICE_TYPE_KEY, SERVICE_TYPE_SERVER);
			returnBundle.putLong (INTENT_EXTRA_REQ_ID, methodReqId);
			// The result code is the HTTP status, which is always 200 in this branch.
			callback.send(methodStatusCode, returnBundle);
		}
		else {

			Bundle exceptionBundle = new Bundle();

			exceptionBundle.putLong (INTENT_EXTRA_REQ_ID, methodReqId);
			exceptionBundle.putString(METHOD_TYPE_KEY, methodType);
			exceptionBundle.putString(METHOD_EXCEPTION_KEY, methodException);
			exceptionBundle.putString(SERVICE_TYPE_KEY, SERVICE_TYPE_SERVER);

			if (imageKey != null) {
				exceptionBundle.putString(INTENT_EXTRA_FILE_KEY, imageKey);
			}

			if (imageUrl != null) {
				exceptionBundle.putString(INTENT_EXTRA_IMAGE_URL, imageUrl);
			}

			// Here the result code is the actual HTTP status, or 500 when the request failed
			// before a response arrived.
			callback.send(methodStatusCode, exceptionBundle);

		}
	}






	/**
	 * Fills the credential template from Credentials, using the TGT id for a TGT login and
	 * otherwise the Facebook id, plus the access token. For example, token t1 and id 42 give
	 * 'TSSLogin key=<key> access_token=t1 id=42 type=<LOGIN_TYPE>'. If the token or id is missing,
	 * the placeholders and the 'access_token=' and 'id=' labels are removed, leaving 'TSSLogin
	 * key=<key>   type=<LOGIN_TYPE>' with three spaces before type.
	 */
	private static String getHeaderValueString() {

		String finalHeaderValue = null;
		String fbOrTgtId = null;
		String accessToken = null;

		finalHeaderValue = AUTH_HEADER_PREFIX_FORMAT + APP_SECRET +
				AUTH_HEADER_USER_CREDENTIALS_FORMAT;

		Credentials creds = Credentials.getInstance();

		if (creds != null) {
			if (creds.isTgtLogin()) {
				fbOrTgtId = creds.getTgtId();
			}
			else {
				fbOrTgtId = creds.getFbId();
			}
			accessToken = creds.getAccessToken();
		}

		if ((accessToken == null) || (fbOrTgtId == null))   {
			finalHeaderValue = finalHeaderValue.replace("{$access_token}","");
			finalHeaderValue = finalHeaderValue.replace("{$fb_id}", "");
			finalHeaderValue = finalHeaderValue.replace("{$type}", Credentials.LOGIN_TYPE);
			finalHeaderValue = finalHeaderValue.replace("access_token=","");
			finalHeaderValue = finalHeaderValue.replace("id=","");
		}
		else {
			finalHeaderValue = finalHeaderValue.replace("{$access_token}",accessToken);
			finalHeaderValue = finalHeaderValue.replace("{$fb_id}", fbOrTgtId);
			finalHeaderValue = finalHeaderValue.replace("{$type}", Credentials.LOGIN_TYPE);
		}

		UberLog.v(LOG_TAG, AUTH_LABEL + "type=" + Credentials.LOGIN_TYPE);

		return finalHeaderValue;
	}



}
