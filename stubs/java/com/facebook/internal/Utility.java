// Stand-in for com.facebook.internal.Utility of the Facebook Android SDK 3.x (no registry serves that SDK).
package com.facebook.internal;

import android.content.Context;
import android.webkit.CookieManager;

public final class Utility {

    private static final String[] FACEBOOK_URLS = {
            "https://facebook.com", "https://www.facebook.com", "https://m.facebook.com"};
    private static final String EXPIRED = "=;expires=Thu, 01 Jan 1970 00:00:00 GMT";

    private Utility() {
    }

    /** Expires every cookie the web views hold for facebook.com. */
    public static void clearFacebookCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (String url : FACEBOOK_URLS) {
            String cookies = cookieManager.getCookie(url);
            if (cookies == null) {
                continue;
            }
            for (String cookie : cookies.split(";")) {
                String name = cookie.split("=", 2)[0].trim();
                if (name.length() > 0) {
                    cookieManager.setCookie(url, name + EXPIRED);
                }
            }
        }
    }
}
