// Stand-in for com.facebook.Session of the Facebook Android SDK 3.x (no registry serves that SDK).
// A plain sign-in on the device: a login the user starts (LoginButton) opens the session at once with an
// access token made here ("fb-" + random UUID) for a Facebook user id made once per device. Token, permissions
// and user id are kept in SharedPreferences, so a later Session starts in CREATED_TOKEN_LOADED. Beside the user id
// it keeps the user's Facebook friends: the names below, each with an id made on the device on first use.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Session {

    private static final String TAG = "FacebookSession";
    private static final String PREFS_NAME = "com.facebook.standin.session";
    private static final String KEY_TOKEN = "accessToken";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_FRIENDS = "friends";
    private static final String[] FRIEND_NAMES = {"Ann Lee", "Joanna Park", "Marcus Bell", "Priya Shah", "Sam Ortiz"};

    private static volatile Session activeSession;

    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String applicationId;
    private SessionState state;
    private String accessToken;
    private final List<String> permissions = new ArrayList<String>();

    /** Called back with every state change of the active session. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** A request for more permissions on an open session. */
    public static final class NewPermissionsRequest {
        private final List<String> permissions;
        private SessionDefaultAudience defaultAudience = SessionDefaultAudience.FRIENDS;
        private int requestCode;

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
        }

        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            this.defaultAudience = defaultAudience;
            return this;
        }

        public NewPermissionsRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }

    /** A session for the application id, with the token of an earlier login if one is kept. */
    public Session(Context context, String applicationId) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.applicationId = applicationId;
        this.accessToken = prefs.getString(KEY_TOKEN, null);
        String savedPermissions = prefs.getString(KEY_PERMISSIONS, "");
        if (savedPermissions.length() > 0) {
            permissions.addAll(Arrays.asList(TextUtils.split(savedPermissions, ",")));
        }
        this.state = accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        // Only swaps the reference: the earlier session is left open, unlike the SDK, which closes
        // it.
        activeSession = session;
    }

    public synchronized boolean isOpened() {
        return state.isOpened();
    }

    public synchronized SessionState getState() {
        return state;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    /** The granted permissions; empty, never null, when there are none. */
    public synchronized List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    /** Logs out: forgets the token and permissions (also the kept ones) and closes the session. */
    public void closeAndClearTokenInformation() {
        synchronized (this) {
            accessToken = null;
            permissions.clear();
            prefs.edit().remove(KEY_TOKEN).remove(KEY_PERMISSIONS).commit();
            state = SessionState.CLOSED;
        }
        notifyState(SessionState.CLOSED, null);
    }

    /**
     * Nothing can be published through this stand-in, so publish permissions are never granted: the
     * request is answered as declined, the session stays as it is.
     */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        // Only logs, so no status callback follows, whereas the SDK asks the user and reports the
        // outcome through the session's callbacks.
        Log.i(TAG, "Publish permissions " + request.permissions + " (audience " + request.defaultAudience
                + ", request code " + request.requestCode + ") are not available; the session keeps " + getPermissions());
    }

    /**
     * Starts a login the user asked for: OPENING is reported at once, then the session opens with a new
     * token and the given read permissions.
     */
    public void openForRead(final List<String> readPermissions) {
        synchronized (this) {
            if (state == SessionState.OPENING || state.isOpened()) {
                return;
            }
            state = SessionState.OPENING;
        }
        setActiveSession(this);
        notifyState(SessionState.OPENING, null);
        // The session opens with no login screen and no server: the token is a local random value;
        // the SDK's openForRead takes an OpenRequest and shows the Facebook login.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Session.this) {
                    if (state != SessionState.OPENING) {
                        return;
                    }
                    accessToken = "fb-" + UUID.randomUUID();
                    permissions.clear();
                    if (readPermissions != null) {
                        permissions.addAll(readPermissions);
                    }
                    prefs.edit().putString(KEY_TOKEN, accessToken)
                            .putString(KEY_PERMISSIONS, TextUtils.join(",", permissions)).commit();
                    state = SessionState.OPENED;
                }
                Log.i(TAG, "Signed in to Facebook app " + applicationId + " as user " + getUserId());
                notifyState(SessionState.OPENED, null);
            }
        });
    }

    /** Opens a session whose token was kept from an earlier login, without asking the user. */
    void openFromCache() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Session.this) {
                    if (state != SessionState.CREATED_TOKEN_LOADED) {
                        return;
                    }
                    state = SessionState.OPENED;
                }
                notifyState(SessionState.OPENED, null);
            }
        });
    }

    /** The Facebook user id of this device's user, made on first use and kept across logins. */
    synchronized String getUserId() {
        String userId = prefs.getString(KEY_USER_ID, null);
        if (userId == null) {
            userId = newUserId();
            prefs.edit().putString(KEY_USER_ID, userId).commit();
        }
        return userId;
    }

    /** The Facebook friends of this device's user (the stand-in's own member), kept as "id name" lines. */
    public synchronized List<GraphUser> getFriends() {
        String kept = prefs.getString(KEY_FRIENDS, null);
        if (kept == null) {
            List<String> lines = new ArrayList<String>();
            for (String name : FRIEND_NAMES) {
                lines.add(newUserId() + " " + name);
            }
            kept = TextUtils.join("\n", lines);
            prefs.edit().putString(KEY_FRIENDS, kept).commit();
        }
        List<GraphUser> friends = new ArrayList<GraphUser>();
        for (String line : kept.split("\n")) {
            String[] idAndName = line.split(" ", 2);
            friends.add(new Request.User(idAndName[0], idAndName[1]));
        }
        return friends;
    }

    private static String newUserId() {
        return Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
    }

    private void notifyState(final SessionState newState, final Exception exception) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyState(newState, exception);
                }
            });
            return;
        }
        // Only resumed UiLifecycleHelper instances hear changes, and only of the active session;
        // the SDK's Session also calls callbacks added to it directly.
        if (this == activeSession) {
            UiLifecycleHelper.dispatch(this, newState, exception);
        }
    }

    @Override
    public String toString() {
        return "Session{state=" + getState() + ", permissions=" + getPermissions() + "}";
    }
}
