package com.elvivik.socsav.facebook;

import com.facebook.Request;

public interface GraphUserOperations {

    /**
     * The callback may never run if no session is logged in.
     */
    void loadGraphUser(Request.GraphUserCallback userCallback);

    boolean refreshAccessTokenBlocking();

    /**
     * @return facebook user id, null if no user was returned
     */
    String fetchFbIdBlocking();

}
