package com.elvivik.socsav.util.http;

import android.content.Context;

import com.elvivik.socsav.widget.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * A listener that shows a Toast message if there is no network connection.
 */
public class ToastNoNetworkListener implements INoNetworkListener {

    /**
     * Held weakly so this listener does not keep the context alive. Once the context is collected,
     * the toast is skipped.
     */
    private final WeakReference<Context> contextRef;

    public ToastNoNetworkListener(Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onNoNetwork() {
        Context context = contextRef.get();
        if (context != null) {
            ToastUtils.showNoNetworkToast();
        }
    }

}
