/*
 * Logs the user out on a background thread. It ends the Facebook session, wipes the stored
 * credentials and saved Facebook id, drops the Graph user manager instance and clears cached app
 * data, always reporting true. The Context is only kept for subclasses and can be swapped or
 * dropped while the task runs.
 */
package com.elvivik.socsav.security;

import android.content.Context;
import android.os.AsyncTask;

import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.facebook.GraphUserManager;
import com.elvivik.socsav.facebook.SessionUtils;

public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;

    public LogoutTask(Context context) {
        this.context = context;
    }

    public void connectContext(Context context) {
        this.context = context;
    }

    public void disconnectContext() {
        context = null;
    }

    public Context getContext() { return context; }

    @Override
    protected Boolean doInBackground(Void... params) {
        logoutBlocking();
        return true;
    }

    /**
     * The steps run in order on the worker thread, and any exception they throw propagates out of
     * doInBackground.
     */
    private static void logoutBlocking() {
        SessionUtils.logout();
        Credentials.destroyCredentials();
        GraphUserManager.clearInstance();

        // Clear cached app data
        SocialSavingsApplication.clearCache();
    }

}
