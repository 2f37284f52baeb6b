package com.elvivik.socsav.util.http;

/**
 * SimpleLoadListener
 * <p/>
 * This is a simple implementation of the ILoadListener.  Subclasses can override any of the methods they wish.
 * <p/>
 */
public abstract class SimpleLoadListener implements ILoadListener {

    /**
     * Every callback defaults to a no-op. onLoadError is not implemented, so concrete subclasses
     * still have to supply it.
     */
    @Override
    public void onLoadStarted(ILoadListener.OnCancelRequestedListener onCancelRequestedListener) {
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public void onLoadCanceled() {
    }

}
