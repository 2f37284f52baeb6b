// Stand-in for com.facebook.Request of the Facebook Android SDK 3.x (no registry serves that SDK).
// There is no Graph API server behind it: "/me" is answered on the device from the open Session (the user id
// made by the stand-in login); every other path is answered with an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private GraphUserCallback graphUserCallback;

    /** Called back on the main thread with the user of a "/me" request (null on error). */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        Request request = new Request(session, "me", null, HttpMethod.GET);
        request.graphUserCallback = callback;
        return request;
    }

    /** Runs the request on the calling thread; the response is never null. */
    public static Response executeAndWait(Request request) {
        return request.execute();
    }

    /** Runs the requests one after the other on the main thread, each followed by its callback. */
    public static void executeBatchAsync(final Request... requests) {
        // The whole batch runs on the main thread here, while the SDK runs it in a background task
        // and only calls back on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Request request : requests) {
                    Response response = request.execute();
                    if (request.graphUserCallback != null) {
                        request.graphUserCallback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
                    }
                }
            }
        });
    }

    private Response execute() {
        // This is answered on the device with no network call: a GET of "me" on an open session
        // gives its kept user id, and anything else gives an error, where the SDK would ask the
        // Graph API.
        if (session == null || !session.isOpened()) {
            return new Response(null, "The session is not open.");
        }
        String path = graphPath == null ? "" : graphPath.replaceFirst("^/+", "");
        if (httpMethod == HttpMethod.GET && path.equals("me")) {
            return new Response(new User(session.getUserId(), "Facebook user"), null);
        }
        return new Response(null, "The Graph API path " + graphPath + " (" + httpMethod + ", " + parameters
                + ") is not available on the device.");
    }

    static final class User implements GraphUser {
        private final Map<String, Object> properties = new HashMap<String, Object>();

        User(String id, String name) {
            properties.put("id", id);
            properties.put("name", name);
        }

        @Override
        public String getId() {
            return (String) properties.get("id");
        }

        @Override
        public String getName() {
            return (String) properties.get("name");
        }

        @Override
        public Object getProperty(String propertyName) {
            return properties.get(propertyName);
        }

        @Override
        public String toString() {
            return "GraphUser" + properties;
        }
    }
}
