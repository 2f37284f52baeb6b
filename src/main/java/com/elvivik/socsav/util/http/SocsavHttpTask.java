package com.elvivik.socsav.util.http;

import android.content.Context;
import android.os.AsyncTask;

import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.uberutils.UberLog;

/**
 * SocsavHttpTask
 * <p/>
 * Wrapper for AsyncTask mostly to handle lifecycle and associated errors gracefully
 * <p/>
 * Generic <Request>: Object that this task can use when creating requests.  This can be another task holding state
 * pieces of information which are then used to build a request.
 * Generic <Result>: Object that is returned by the overall task.
 */
public abstract class SocsavHttpTask<Request, Result> extends AsyncTask<Request, Void, Result> {

    /**
     * getClass() yields the runtime subclass, so each subclass logs under its own tag.
     */
    private final String defaultLogTag = LogTagUtil.getLogTag(getClass());
    private final Context context;

    private ILoadListener loadListener;
    private INoNetworkListener noNetworkListener;

    private boolean mCancelHandled;
    private Throwable mException;

    /**
     * Set from the first execute argument, or to null when none is passed.
     */
    protected Request request;

    protected SocsavHttpTask(Context context) {
        this.context = context;
    }

    public void setLoadListener(ILoadListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Returns the listener and clears it, so later lifecycle callbacks no longer reach it. Calling
     * setLoadListener and then initLoadListener reattaches a listener.
     */
    public ILoadListener detachLoadListener() {
        ILoadListener result = loadListener;
        loadListener = null;
        return result;
    }

    public void setNoNetworkListener(INoNetworkListener listener) {
        noNetworkListener = listener;
    }

    /**
     * A PENDING task counts as valid. A task stops being valid once it is cancelled or FINISHED.
     */
    public boolean isValid() {
        return !isCancelled() && getStatus() != Status.FINISHED;
    }

    /**
     * The listener is notified directly before the task is cancelled. The cancel interrupts a
     * running background thread.
     */
    public void stop() {
        if (loadListener != null) {
            loadListener.onLoadCanceled();
        }
        cancel(true);
    }

    // Called when a listener wants to be 'updated' about the current state of this task.

    public void initLoadListener() {
        if (loadListener != null) {
            // Update caller in case it started before the load was cancelled
            if (isCancelled()) {
                loadListener.onLoadCanceled();
            }
            // PENDING reports nothing here, because onPreExecute will call onLoadStarted once the
            // task runs.
            switch (getStatus()) {
                case FINISHED:
                    loadListener.onLoadFinished();
                    // The error is reported after onLoadFinished, the same order onPostExecute
                    // uses.
                    if (mException != null) {
                        loadListener.onLoadError(mException);
                    }
                    break;
                case RUNNING:
                    loadListener.onLoadStarted(new CancelTaskListener());
                    break;
            }
        }
    }

    protected Request getRequest() {
        return request;
    }

    protected Context getContext() {
        return context;
    }

    @Override
    protected final void onPreExecute() {
        // With no network the task cancels itself before background work starts. The wrapper then
        // skips doInBackground(), and AsyncTask calls onCancelled instead of onPostExecute.
        if (!SocialSavingsApplication.isConnected()) {
            onNoNetwork();
        }
        else {
            // Tell listener that we've started, if we have one.
            if (loadListener != null) {
                loadListener.onLoadStarted(new CancelTaskListener());
            }

            onRealPreExecute();
        }
    }

    @Override
    protected final Result doInBackground(Request... inputRequest) {
        Result result = null;

        // Cache the request object as the current request.
        if (inputRequest != null && inputRequest.length > 0) {
            request = inputRequest[0];
        }
        else {
            request = null;
        }

        // Exceptions are recorded rather than rethrown, so result stays null and onPostExecute
        // routes the failure to onError.
        if (!isCancelled()) {
            try {
                // Perform the real task.
                result = doInBackground();
            } catch (Exception e) {
                // Keep a record of the exception for processing in onPostExecute.  If no exception occurs, then no
                // value exists.
                setException(e);
            }
        }

        return result;
    }

    /**
     * Performs the task's background work.  The returned Result is passed to onRealPostExecute if no exception
     * was recorded.
     */
    protected abstract Result doInBackground();

    /**
     * Called on the UI thread with the result of a run that recorded no exception.
     */
    protected void onRealPostExecute(Result result) {
    }

    @Override
    protected final void onPostExecute(Result result) {
        UberLog.v(getLogTag(), "onPostExecute started for task: %s:%d", getClass().getName(), hashCode());
        // A cancelled task reports nothing here, because its listener is notified through
        // handleCancel instead.
        if (!isCancelled()) {
            // Tell listener that we've finished, if we've got one.
            if (loadListener != null) {
                loadListener.onLoadFinished();
            }
            // A recorded exception takes priority. If a subclass both sets an exception and
            // returns a value, onRealPostExecute is never called.
            if (mException != null) {
                onError(mException);
            }
            else {
                // Still on thread, do the real onPostExecute work
                onRealPostExecute(result);
            }
        }
    }

    @Override
    protected void onCancelled() {
        handleCancel();
    }

    protected void onError(Throwable exception) {
        if (loadListener != null) {
            loadListener.onLoadError(exception);
        }
    }

    protected void onNoNetwork() {
        cancel(true);
        if (noNetworkListener != null) {
            noNetworkListener.onNoNetwork();
        }
        if (loadListener != null) {
            // A null error signals no network, the same convention SocsavLoaderCallbacks uses.
            loadListener.onLoadError(null);
        }
    }

    /**
     * Both CancelTaskListener and onCancelled call this. The flag limits the listener to a single
     * onLoadCanceled through this path.
     */
    protected final void handleCancel() {
        if (!mCancelHandled) {
            mCancelHandled = true;
            // Notify caller
            if (loadListener != null) {
                loadListener.onLoadCanceled();
            }
        }
    }

    protected void onRealPreExecute() {
    }

    /**
     * The last call wins. The value is read on the UI thread in onPostExecute and
     * initLoadListener.
     */
    protected final void setException(Throwable ex) {
        mException = ex;
    }

    protected String getLogTag() {
        return defaultLogTag;
    }

    private final class CancelTaskListener implements ILoadListener.OnCancelRequestedListener {

        @Override
        public void onCancelRequested() {
            SocsavHttpTask.this.cancel(true);
            // Called directly so the listener hears the cancel at once. AsyncTask's later
            // onCancelled then finds the cancel already handled.
            SocsavHttpTask.this.handleCancel();
        }
    }
}
