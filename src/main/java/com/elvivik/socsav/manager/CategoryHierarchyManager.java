/*
 * Loads the category tree on a background CategoryHierarchyTask and reports each load state to
 * registered listeners. reloadCategories cancels any running task, clears the cached list and
 * starts a new task for the request given to setRequest. Without a request it reports failure at
 * once. A result reaches setCategories, which caches a copy and reports LOADED. When the task
 * finishes, fails or is cancelled, it clears the manager's task field only if it is still the
 * current task. New listeners are told the current state, which is derived from the cached list
 * and from whether a task is held.
 */
package com.elvivik.socsav.manager;

import android.content.Context;

import com.elvivik.socsav.http.CategoryHierarchyTask;
import com.elvivik.socsav.model.CategoryNode;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.util.LogTagUtil;
import com.elvivik.socsav.util.http.ILoadListener;
import com.elvivik.socsav.util.http.LoadStateViewHolder;
import com.elvivik.socsav.util.http.LoadStateViewHolder.State;
import com.elvivik.socsav.util.http.SimpleLoadListener;
import com.lanvenix.uberutils.UberLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CategoryHierarchyManager {

    private static final String LOG_TAG = LogTagUtil.getLogTag(CategoryHierarchyManager.class);

    private HttpRequest request;
    private CategoryHierarchyTask task;
    /**
     * Bridges task events to listeners. A load start goes through notifyListenersOfLoad, which
     * reports LOADING while the list is null. A load error reports ERROR.
     */
    private final ILoadListener loadListener = new SimpleLoadListener() {
        @Override
        public void onLoadStarted(OnCancelRequestedListener onCancelRequestedListener) {
            super.onLoadStarted(onCancelRequestedListener);
            notifyListenersOfLoad();
        }


        @Override
        public void onLoadError(Throwable t) {
            notifyListenersOfFailure();
        }

    };


    /**
     * Null means not loaded yet, or cleared by a reload. Both registerCallback and
     * notifyListenersOfLoad read null as not loaded.
     */
    private List<CategoryNode> categories = null;
    /**
     * Copy-on-write iteration walks a snapshot, so a listener may register or deregister during a
     * notification loop.
     */
    private List<ICategoriesLoadListener> listeners = new CopyOnWriteArrayList<ICategoriesLoadListener>();

    public interface ICategoriesLoadListener {
        void onCategoriesLoadStateChanged(LoadStateViewHolder.State toState);


        void onCategoriesLoaded(List<CategoryNode> categories, LoadStateViewHolder.State toState);
    }


    public void reloadCategories(Context ctx) {
        if (task != null) {
            task.cancel(true);
        }

        // Cleared before the new task starts, so listeners that register during the reload see
        // LOADING or ERROR rather than the old list.
        categories = null;
        if (request == null) {
            UberLog.w(LOG_TAG, "Unable to refresh categories because no service config found.");
            notifyListenersOfFailure();
        }
        else {
            task = new NotifyCategoryHierarchyTask(ctx, request);
            // The listener is attached before execute so the task's start event reaches it.
            task.setLoadListener(loadListener);
            task.execute();
        }
    }

    protected void setCategories(List<CategoryNode> categories) {
        // Copying keeps later changes to the caller's list out of the cache. Null stays null, and
        // the notification then reports LOADING.
        this.categories = categories != null ? new ArrayList<CategoryNode>(categories) : null;
        notifyListenersOfLoad();
    }

    public List<CategoryNode> getCategories() {
        return categories;
    }

    public void registerCallback(ICategoriesLoadListener cb) {
        if (cb != null) {
            listeners.add(cb);
            // With no cached list and no task, the state is ERROR. This covers the last load
            // failing or being cancelled, and also a manager that has never loaded.
            State curState;
            if (categories != null) {
                curState = State.LOADED;
            }
            else if (task == null) {
                curState = State.ERROR;
            }
            else {
                curState = State.LOADING;
            }
            // The listener gets only a state change here, not onCategoriesLoaded, even when
            // LOADED; it reads the list through getCategories.
            cb.onCategoriesLoadStateChanged(curState);
        }
    }

    public void deregisterCallback(ICategoriesLoadListener cb) {
        listeners.remove(cb);
    }

    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    private class NotifyCategoryHierarchyTask extends CategoryHierarchyTask {
        public NotifyCategoryHierarchyTask(Context context, HttpRequest categoryHieraracyRequest) {
            super(context, categoryHieraracyRequest);
        }

        @Override
        protected void onRealPostExecute(List<CategoryNode> result) {
            setCategories(result);

            // The identity check stops an older task that completes late from clearing a newer
            // task that reloadCategories stored.
            if (CategoryHierarchyManager.this.task == this) {
                CategoryHierarchyManager.this.task = null;
            }
        }

        @Override
        protected void onError(Throwable error) {
            super.onError(error);

            // on error, just get rid of our task so a later load issues a new request
            if (CategoryHierarchyManager.this.task == this) {
                CategoryHierarchyManager.this.task = null;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (CategoryHierarchyManager.this.task == this) {
                CategoryHierarchyManager.this.task = null;
            }
        }
    }

    /**
     * Serves both a load start and a result: a non-null list gives LOADED, and null gives LOADING.
     */
    private void notifyListenersOfLoad() {
        State curState;
        if (categories != null) {
            curState = State.LOADED;
        }
        else {
            curState = State.LOADING;
        }

        for (ICategoriesLoadListener listener : listeners) {
            listener.onCategoriesLoaded(categories, curState);
        }
    }

    private void notifyListenersOfFailure() {
        for (ICategoriesLoadListener listener : listeners) {
            listener.onCategoriesLoadStateChanged(State.ERROR);
        }
    }
}
