/*
 * Null-tolerant helpers for inspecting the Facebook session, plus logout. A "logged in" check also
 * counts the app's own authentication as logged in.
 */
package com.elvivik.socsav.facebook;

import com.facebook.Session;
import com.facebook.SessionState;
import com.elvivik.socsav.model.Model;

public final class SessionUtils {

    private SessionUtils() {
    }

    public static boolean isOpened(Session session) {
        return session != null && session.isOpened();
    }

    public static boolean isInState(Session session, SessionState sessionState) {
        // Compares by identity with the requested state, and returns false for a null session.
        return session != null && session.getState() == sessionState;
    }

    public static boolean isActiveSession(Session session) {
        return areEqual(session, Session.getActiveSession());
    }

    public static boolean areEqual(Session session1, Session session2) {
        // Both null returns false, so a missing active session never matches.
        return session1 != null && session2 != null && session1.equals(session2);
    }

    public static synchronized void logout() {
        Session session = Session.getActiveSession();
        if (session != null) {
            // Closes the session and clears its stored token, so it cannot be reopened from the
            // cache. Does nothing without an active session.
            session.closeAndClearTokenInformation();
        }
    }

    public static boolean isActiveSessionLoggedIn() {
        Session session = Session.getActiveSession();
        Model model = Model.getInstance();
        // True if either the Facebook session is open or the app model reports authentication,
        // even when the other is not.
        return SessionUtils.isOpened(session) || model.isAuthenticated();
    }
}
