/*
 * Translates load lifecycle callbacks into LoadStateViewHolder states. Start maps to LOADING,
 * finish to LOADED, cancel to NULL, and both error and no-network map to ERROR. The holder is held
 * weakly so this listener does not keep it alive, and updates are silently dropped once it has
 * been collected.
 */
package com.elvivik.socsav.util.http;

import com.elvivik.socsav.util.http.LoadStateViewHolder.State;

import java.lang.ref.WeakReference;

public class EmptyViewInlineLoadListener implements ILoadListener, INoNetworkListener {
    private final WeakReference<LoadStateViewHolder> holderRef;
    private INoNetworkListener noNetworkListenerInner;

    public EmptyViewInlineLoadListener(INoNetworkListener noNetworkListener, LoadStateViewHolder holder) {
        this.noNetworkListenerInner = noNetworkListener;
        this.holderRef = new WeakReference<>(holder);
    }

    @Override
    public void onLoadStarted(ILoadListener.OnCancelRequestedListener onCancelRequestedListener) {
        setState(State.LOADING);
    }

    @Override
    public void onLoadFinished() {
        setState(State.LOADED);
    }

    @Override
    public void onLoadCanceled() {
        setState(State.NULL);
    }

    @Override
    public void onLoadError(Throwable e) {
        setState(State.ERROR);
    }

    private void setState(State state) {
        LoadStateViewHolder holder = holderRef.get();
        if (holder != null) {
            holder.setState(state);
        }
    }

    @Override
    public void onNoNetwork() {
        LoadStateViewHolder holder = holderRef.get();
        if (holder != null) {
            holder.setState(State.ERROR);
            // The wrapped no-network listener is only called while the holder is still reachable,
            // and it may be null.
            if (noNetworkListenerInner != null) {
                noNetworkListenerInner.onNoNetwork();
            }
        }
    }
}
