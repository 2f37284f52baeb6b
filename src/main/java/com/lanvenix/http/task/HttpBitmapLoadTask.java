package com.lanvenix.http.task;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.lanvenix.http.HttpError;
import com.lanvenix.http.R;
import com.lanvenix.http.cache.BitmapCache;
import com.lanvenix.http.converter.BitmapConverter;
import com.lanvenix.http.request.BaseHttpRequest;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

/**
 * AsyncTask specifically designed for downloading and decoding an image for an
 * {@link ImageView}.
 * <p>
 * The class helps manage tasks in {@link ListView}s and {@link GridView}s not
 * getting mixed up or trying to load images for locations that they are no
 * longer needed.
 * <p>
 * The class also supports using images in the {@link BitmapCache}. Bitmap
 * caching is on by default, and the default implementation handles all setting
 * and getting of data to the cache.
 * <p>
 * Whenever queuing up a load with this class, the first step is to cancel any
 * existing load with the same view argument. Another task may be assigned to
 * the view, so the implementation doesn't automatically assume to cancel the
 * calling task. So for the same view, only one task should be running at a
 * time.
 * <p>
 * The class can also specify drawables for waiting (show the waiting drawable
 * until the bitmap is loaded) and errors (what to display when an error
 * occurs).
 */
public class HttpBitmapLoadTask extends HttpGetTask<Void, Bitmap> {
    private static final String LOG_TAG = "HttpBitmapLoadTask";
    
    public static final int NO_DISPLAY_RESOURCE_ID = 0;
    
    private final WeakReference<ImageView> viewRef;
    
    private final int waitingDrawableId;
    private final int errorDrawableId;
    private static boolean usingBitmapCache = true;

    public HttpBitmapLoadTask(String url, ImageView view) {
        this(url, view, NO_DISPLAY_RESOURCE_ID, NO_DISPLAY_RESOURCE_ID);
    }
    
    public HttpBitmapLoadTask(String url, ImageView view,
            int waitingDrawableId, int errorDrawableId) {
        // The view must be non-null because its context is taken here. Only a weak reference to it
        // is kept afterwards.
        super(view.getContext(), url, BitmapConverter.instance);
        viewRef = new WeakReference<ImageView>(view);
        this.waitingDrawableId = waitingDrawableId;
        this.errorDrawableId = errorDrawableId;
    }
    
    public static boolean isUsingBitmapCache() {
        return usingBitmapCache;
    }
    
    public static void setUsingBitmapCache(boolean useBitmapCache) {
        usingBitmapCache = useBitmapCache;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final AsyncTask<Void,Void,Bitmap> executeOnThreadPool() {
        AsyncTask<Void,Void,Bitmap> taskInstance = this;
        try {
            if (Build.VERSION.SDK_INT >= 11) {
                taskInstance = executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                taskInstance = execute();
            }
        } catch (RejectedExecutionException e) {
            Log.w(LOG_TAG, "Bitmap load task was rejected by excecutor: " + this);
            
            // This task is not going to be queued up, so process the error logic now to ensure
            // our view is not in an ambiguous state.
            onError();
            
            // Cancel the task currently assigned to the view
            // and set the error drawable if applicable.
            ImageView imageView = getView();
            if (imageView != null) {
                // onPreExecute runs before the executor is handed the task, so the view may
                // already be tagged with this task and showing the waiting drawable.
                final HttpBitmapLoadTask newBitmapLoadTask = getCurrentBitmapTask(imageView);
                if (newBitmapLoadTask != null) {
                    newBitmapLoadTask.clearViewRefAndCancelTask();
                    imageView.setTag(R.id.HttpBitmapLoadId, null);
                }
                
                if (errorDrawableId != NO_DISPLAY_RESOURCE_ID) {
                    imageView.setImageResource(errorDrawableId);
                }
            }
        }
        return taskInstance;
    }

    protected ImageView getView() {
        return viewRef != null ? viewRef.get() : null;
    }
    
    /**
     * The reference is cleared first, so any later getView() in this task returns null and cannot
     * write to a view now owned by another load.
     */
    public final void clearViewRefAndCancelTask() {
        viewRef.clear();
        cancel(true);
    }

    public final static HttpBitmapLoadTask getCurrentBitmapTask(ImageView view) {
        // The tag slot must only ever hold a WeakReference<HttpBitmapLoadTask> or null, or this
        // cast fails. Returns null when no load is assigned or the task was collected.
        WeakReference<HttpBitmapLoadTask> currentLoaderRef = (WeakReference<HttpBitmapLoadTask>)view.getTag(R.id.HttpBitmapLoadId);
        return currentLoaderRef != null ? currentLoaderRef.get() : null;
    }
    
    /**
     * Called after a cache hit, once the bitmap is shown and the task is cancelled. The download
     * does not run in that case.
     */
    protected void onPostBitmapCached(Bitmap bitmap) {
    }

    /**
     * Default does nothing. It is called from processError and when the executor rejects the task.
     */
    protected void onError() {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        ImageView view = getView();
        // A null view means it was collected, or this task was cleared by a newer load, so there
        // is nothing to load into.
        if (view == null) {
            cancel(true);
        } else {
            // This must run before the view is tagged below, because it compares against the task
            // currently in the tag. If it cancels this task as a duplicate, the isCancelled()
            // check skips the rest.
            cancelLoadForViewIfNecessary(view);

            final BaseHttpRequest<Bitmap> request = getHttpRequest();
            // A request that already carries an error is reported now and never runs.
            if (request.getError() != null) {
                processError(view);
                cancel(true);
            }

            if (!isCancelled()) {
                if (usingBitmapCache && request.isReadingCache() ) {
                    //NOTE: server response cache settings are not relevant here, since this class uses a
                    //BitmapCache, which is an entirely separate entity. 
                    Bitmap bm = BitmapCache.getSingleton().getBitmap(getUrl());
                    if (bm != null) {
                        // The tag is cleared on a cache hit so no later load treats this task as
                        // the one assigned to the view.
                        view.setTag(R.id.HttpBitmapLoadId, null);
                        view.setImageBitmap(bm);
                        cancel(true);
                        onPostBitmapCached(bm);
                        return;
                    } 
                }
                
                //Tag the view so that we know if this task is the task assigned to the image
                view.setTag(R.id.HttpBitmapLoadId, new WeakReference<HttpBitmapLoadTask>(this));
    
                if (waitingDrawableId != NO_DISPLAY_RESOURCE_ID) {
                    view.setImageResource(waitingDrawableId);
                }
            }
        }
    }

    private void cancelLoadForViewIfNecessary(ImageView view) {
        HttpBitmapLoadTask currentLoader = getCurrentBitmapTask(view);
        if (currentLoader != null && currentLoader != this) {
            //If the task already assigned to the view loads the same URL, this task is a
            //duplicate, so clear this task's ref and cancel it.
            //
            //Otherwise, clear the ref for the previously assigned task and cancel it.
            if (currentLoader.getUrl().equals(getUrl())) {
                clearViewRefAndCancelTask();
            } else {
                currentLoader.clearViewRefAndCancelTask();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        
        final BaseHttpRequest<Bitmap> request = getHttpRequest();
        // Only non-null bitmaps are cached. The write happens even if the view is gone, so a later
        // load of the same URL can hit the cache.
        if (result != null && usingBitmapCache && request.isWritingCache()) {
            //NOTE: server response cache settings are not relevant here, since this class uses a
            //BitmapCache, which is an entirely separate entity. 
            BitmapCache.getSingleton().putBitmap(getUrl(), result, request.getMinimumExpirationInterval());
        }
        
        ImageView view = getView();
        if (view != null) {
            view.setTag(R.id.HttpBitmapLoadId, null);
            
            // A null bitmap counts as a failure even when getError() is null; then only onError
            // and the error drawable apply.
            if (result == null) {
                processError(view);
            } else {
                view.setImageBitmap(result);
            }
        }
    }

    private void processError(ImageView view) {
        HttpError error = getError();
        if (error != null) {
            Log.e(LOG_TAG, error.toString());
            
            Throwable t = error.getCause();
            if (t != null) {
                // The stack trace is logged only when verbose logging is enabled for this tag.
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "Unexpected exception:", t);
                }
            }
        }
        
        onError();
        if (errorDrawableId != NO_DISPLAY_RESOURCE_ID) {
            view.setImageResource(errorDrawableId);
        }
    }
}
