// Stand-in for com.facebook.UiLifecycleHelper of the Facebook Android SDK 3.x (no registry serves that SDK),
// including onCreate(Bundle, String), which the app calls with its Facebook application id.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ties the active {@link Session} to an activity's or fragment's life cycle: it makes sure there is an active
 * session, and while resumed it passes every state change of that session to its callback.
 */
public class UiLifecycleHelper {

    private static final List<UiLifecycleHelper> RESUMED = new CopyOnWriteArrayList<UiLifecycleHelper>();

    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** Leaves an active session: the current one, or a new one (with the kept token, if any). */
    public void onCreate(Bundle savedInstanceState, String applicationId) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(activity, applicationId));
        }
    }

    /** Starts passing state changes on; a session with a kept token is opened now. */
    public void onResume() {
        if (!RESUMED.contains(this)) {
            RESUMED.add(this);
        }
        Session session = Session.getActiveSession();
        if (session != null && session.getState() == SessionState.CREATED_TOKEN_LOADED) {
            session.openFromCache();
        }
    }

    public void onPause() {
        RESUMED.remove(this);
    }

    public void onDestroy() {
        RESUMED.remove(this);
    }

    /** The session lives in the process and its token in SharedPreferences: there is nothing to save. */
    public void onSaveInstanceState(Bundle outState) {
    }

    /** The stand-in login runs without a login activity, so no result of it comes back here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    static void dispatch(Session session, SessionState state, Exception exception) {
        // Every resumed helper hears the active session's changes; the SDK instead adds each
        // helper's callback to the session on resume.
        for (UiLifecycleHelper helper : RESUMED) {
            if (helper.callback != null) {
                helper.callback.call(session, state, exception);
            }
        }
    }
}
