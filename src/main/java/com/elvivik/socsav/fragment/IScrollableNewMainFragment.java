/*
 * Lets a host ask a fragment to scroll back to its top.
 */
package com.elvivik.socsav.fragment;

public interface IScrollableNewMainFragment {
    public void onBackToTopClicked();
}
