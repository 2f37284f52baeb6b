package com.elvivik.socsav.util.http;

/**
 * onLoadCanceled means no data was loaded, unlike onLoadFinished.
 */
public interface ILoadListener {

    /**
     * Loading has started.
     * @param onCancelRequested listener to call when cancel is requested
     */
    public void onLoadStarted(OnCancelRequestedListener onCancelRequested);
    
    /**
     * Loading has finished.
     */
    public void onLoadFinished();
    
    /**
     * Loading was canceled and no data was loaded.
     */
    public void onLoadCanceled();

    /**
     * Loading failed.
     */
    public void onLoadError(Throwable ex);
    
    /**
     * Passed with onLoadStarted so the listener can ask the loader to stop.
     */
    public static interface OnCancelRequestedListener {
        /**
         * Called when cancel is requested.
         */
        public void onCancelRequested();
    }
}
