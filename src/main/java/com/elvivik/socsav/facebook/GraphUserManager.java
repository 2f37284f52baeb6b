/*
 * Loads the logged-in Facebook user through a process-wide singleton. The asynchronous path caches
 * the first valid user and its response, and later calls answer from that cache. A decorator on
 * each request accepts a result only if the session that started the request is still active. The
 * blocking path asks only for the id and never touches the cache.
 */
package com.elvivik.socsav.facebook;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

public class GraphUserManager implements GraphUserOperations {

    /**
     * Guarded by the class lock through the two synchronized static methods.
     */
    private static GraphUserOperations instance;

    /**
     * Cached user and its response, written only under this instance's lock. Null until the first
     * successful load.
     */
    private GraphUser graphUser;
    private Response graphUserResponse;

    private GraphUserManager() {
    }

    public static synchronized GraphUserOperations getInstance() {
        if (instance == null) {
            instance = new GraphUserManager();
        }
        return instance;
    }

    /**
     * Later getInstance calls build a fresh, empty instance. Callers that still hold the old
     * reference keep its cache.
     */
    public static synchronized void clearInstance() {
        instance = null;
    }

    @Override
    public boolean refreshAccessTokenBlocking() {
        // Fetching the user from the /me graph API also refreshes the access token.
        boolean refreshed;
        // A null id counts as a failed refresh.
        String fbId = fetchFbIdBlocking();
        refreshed = fbId != null;
        return refreshed;
    }

    @Override
    public String fetchFbIdBlocking() {
        Bundle parameters = new Bundle();
        // Restricting fields to "id" keeps the /me response minimal.
        parameters.putString("fields", "id");
        Request request = new Request(Session.getActiveSession(), "/me", parameters, HttpMethod.GET);
        // Blocks the calling thread until the network call completes.
        Response response = Request.executeAndWait(request);
        GraphUser graphUser = response.getGraphObjectAs(GraphUser.class);
        // Returns null when the response carries no graph object, for example when the request
        // failed.
        return graphUser == null ? null : graphUser.getId();
    }

    @Override
    public synchronized void loadGraphUser(Request.GraphUserCallback userCallback) {
        // When not logged in, the callback is never invoked. The check also passes if the app
        // model is authenticated while the Facebook session is closed, and then fetchGraphUser
        // does nothing.
        if (SessionUtils.isActiveSessionLoggedIn()) {
            if (graphUser == null) {
                // Calls made before the first fetch finishes each start their own request, because
                // the cache fills only on completion.
                fetchGraphUser(userCallback);
            } else {
                userCallback.onCompleted(graphUser, graphUserResponse);
            }
        }
    }

    private void fetchGraphUser(Request.GraphUserCallback userCallback) {
        Session session = Session.getActiveSession();
        if (SessionUtils.isOpened(session)) {
            Request request = Request.newMeRequest(session, new GraphUserCallbackDecorator(session, userCallback));
            // Runs asynchronously. The decorator receives the result later.
            Request.executeBatchAsync(request);
        }
    }

    private final class GraphUserCallbackDecorator implements Request.GraphUserCallback {

        private final Session session;
        private final Request.GraphUserCallback callback;

        // Keeps the session that started the request so the result is only cached if it is still active.
        private GraphUserCallbackDecorator(Session session, Request.GraphUserCallback callback) {
            this.session = session;
            this.callback = callback;
        }

        @Override
        public void onCompleted(GraphUser user, Response response) {
            // Locks the outer instance so the cache write does not interleave with loadGraphUser's
            // read.
            synchronized (GraphUserManager.this) {
                // The session we captured when the request was made is still active and the facebook user returned
                // is good.
                if ((session == Session.getActiveSession()) && (user != null)) {
                    graphUser = user;
                    graphUserResponse = response;
                }
            }
            // Runs outside the lock and passes the cached user, not the argument. If the session
            // changed or the user was null, the callback receives the earlier cached user, or null
            // if none was cached.
            callback.onCompleted(graphUser, response);
        }
    }
}
