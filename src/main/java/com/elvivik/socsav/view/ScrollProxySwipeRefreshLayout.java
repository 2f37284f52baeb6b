package com.elvivik.socsav.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A pull to refresh layout that delegates {@link #canChildScrollUp()}
 * checks to a {@link com.elvivik.socsav.view.ScrollProxySwipeRefreshLayout.ScrollProxy}
 * if provided.
 *
 * <p>If a {@link com.elvivik.socsav.view.ScrollProxySwipeRefreshLayout.ScrollProxy} is not
 * {@link #setScrollProxy(com.elvivik.socsav.view.ScrollProxySwipeRefreshLayout.ScrollProxy)
 * provided}, standard pull to refresh behavior will occur like {@link android.support.v4.widget.SwipeRefreshLayout} does.</p>
 */
public class ScrollProxySwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * A class implementing ScrollProxy reports whether the contents can still scroll up,
     * in place of the wrapped children.
     */
    public interface ScrollProxy {
        boolean canScrollUp();
    }

    private ScrollProxy mScrollProxy;

    public ScrollProxySwipeRefreshLayout(Context c, AttributeSet attr) {
        super(c, attr);
    }

    /**
     * Sets up the {@link com.elvivik.socsav.view.ScrollProxySwipeRefreshLayout.ScrollProxy} for
     * {@link #canChildScrollUp()} to check against if not null
     * @param proxy the proxy to check against, or null for the default behavior
     */
    public void setScrollProxy(ScrollProxy proxy) {
        mScrollProxy = proxy;
    }

    @Override
    public boolean canChildScrollUp() {
        // SwipeRefreshLayout starts a pull only when this returns false. A proxy that reports true
        // while its content can still scroll up stops refreshes in mid-list. A null proxy falls
        // back to the normal child check.
        return mScrollProxy == null ? super.canChildScrollUp() : mScrollProxy.canScrollUp();
    }
}
