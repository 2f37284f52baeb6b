/*
 * Static helpers for network requests: they check whether an active network is connected (and
 * whether it is Wi-Fi), URL-encode single values as UTF-8, and build escaped http or https URLs
 * with java.net.URI. They also pick the HTTP stack by platform level, where java.net is used from
 * Gingerbread onward and the Apache client before that.
 */
package com.lanvenix.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class HttpUtil {
	
	public static boolean isConnected(Context context) {
		NetworkInfo networkInfo = getConnectedNetwork(context);
        return (networkInfo != null);
	}
	
	public static String urlEncode(String stringToEncode) {
		// If UTF-8 were unsupported the exception is only printed and this initial value is
		// returned.
		String urlEncodedString = "";
		try {
			urlEncodedString = URLEncoder.encode(stringToEncode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return urlEncodedString;
	}
	
	public static final String createEncodedURL(final boolean https, final String host, final String path, final String query) throws URISyntaxException {
		final String scheme = https ? "https" : "http";
		// The multi-argument URI constructor quotes illegal characters and toASCIIString escapes
		// non-ASCII ones, so a path "/a b" becomes "/a%20b"; a malformed host or path throws
		// URISyntaxException.
		URI uri = new URI(scheme, host, path, query, null);
        return uri.toASCIIString();
	}
	
	public static final String createEncodedURL(final boolean https, final String host, String path) throws URISyntaxException {
		final String scheme = https ? "https" : "http";
		// This four-argument constructor takes (scheme, host, path, fragment), so the URL is built
		// with no query and no fragment.
		URI uri = new URI(scheme, host, path, null);
		return uri.toASCIIString();
	}
	
	public static boolean isUsingJavaNet() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
	
	public static boolean isUsingApacheHttp() {
		return !isUsingJavaNet();
	}

    public static boolean isConnectedWiFi(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns the active network only when it is actually connected, so callers can treat null as
     * offline.
     */
    public static NetworkInfo getConnectedNetwork(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected()) ? activeNetwork : null;
    }
}
