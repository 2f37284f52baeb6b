// Stand-in for com.facebook.HttpMethod of the Facebook Android SDK 3.x (no registry serves that SDK).
package com.facebook;

/** The HTTP method of a Graph API {@link Request}. */
public enum HttpMethod {
    GET,
    POST,
    DELETE
}
