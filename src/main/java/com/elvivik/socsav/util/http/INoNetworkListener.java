/*
 * Single-method callback, onNoNetwork, which EmptyViewInlineLoadListener both implements and
 * forwards to.
 */
package com.elvivik.socsav.util.http;

public interface INoNetworkListener {
    public void onNoNetwork();
}
