/*
 * Runs the logout while a progress dialog is shown. The dialog appears in onPreExecute and is
 * dismissed when the task finishes or is cancelled, both on the UI thread. It uses the support
 * FragmentManager of whatever context is attached at that moment, so the context can be replaced
 * between the two steps. If no context is attached, the dialog step is skipped.
 */
package com.elvivik.socsav.security;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.elvivik.socsav.util.http.ProgressDialogFragment;

public class ProgressDialogLogoutTask extends LogoutTask {

    public ProgressDialogLogoutTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (supportFragmentManager != null) {
            ProgressDialogFragment.show(supportFragmentManager);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (supportFragmentManager != null) {
            if (supportFragmentManager != null) {
                ProgressDialogFragment.dismiss(supportFragmentManager);
            }
        }
    }

    /**
     * Sends the result-taking cancel callback to the no-argument one, so dismissal is handled in
     * one place.
     */
    @Override
    protected void onCancelled(Boolean result) {
        onCancelled();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (supportFragmentManager != null) {
            ProgressDialogFragment.dismiss(supportFragmentManager);
        }
    }

    /**
     * The context must be a FragmentActivity or null, because the cast is unchecked; null, after
     * disconnectContext for example, yields a null manager.
     */
    private FragmentManager getSupportFragmentManager() {
        FragmentManager fragmentManager = null;
        FragmentActivity activity = (FragmentActivity) getContext();
        if (activity != null) {
            fragmentManager = activity.getSupportFragmentManager();
        }
        return fragmentManager;
    }

}
