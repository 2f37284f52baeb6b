/*
 * Gives every caller one static cookie store, created once when the class loads. The private
 * constructor means the class is never instantiated.
 */
package com.lanvenix.http.apache;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Holds the cookie store shared by every Apache HTTP client of the process, so cookies set by one
 * response are sent with later requests.
 */
public final class ApacheCookieManager {

    private static final CookieStore COOKIE_STORE = new BasicCookieStore();

    private ApacheCookieManager() {
    }

    public static CookieStore getCookieStore() {
        return COOKIE_STORE;
    }
}
