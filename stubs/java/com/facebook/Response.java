// Stand-in for com.facebook.Response of the Facebook Android SDK 3.x (no registry serves that SDK).
package com.facebook;

import com.facebook.model.GraphObject;

/** The answer to a Graph API {@link Request}: a graph object, or an error message. */
public class Response {

    private final GraphObject graphObject;
    private final String error;

    Response(GraphObject graphObject, String error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    /** The answer as the given graph type, or null on error or when it is not of that type. */
    public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
        // This gives null for a type the object is not, where the SDK wraps the object as the
        // requested interface.
        return graphObjectClass.isInstance(graphObject) ? graphObjectClass.cast(graphObject) : null;
    }

    @Override
    public String toString() {
        return "Response{graphObject=" + graphObject + ", error=" + error + "}";
    }
}
