/*
 * Loads the root service list in the background and reports progress through local broadcasts.
 * loadServices stops any running instance and starts a fresh one with the load action.
 * onHandleIntent then broadcasts STATE_UPDATING, calls RootRequestHelper.fetchServices, and ends
 * with either STATE_ERROR carrying the Throwable or STATE_UPDATED carrying the Services. Every
 * broadcast uses ACTION_BROADCAST_SERVICES, so one LocalBroadcastManager receiver for that action
 * sees the whole sequence and reads EXTRA_STATE first.
 */
package com.elvivik.socsav.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.http.RootRequestHelper;
import com.elvivik.socsav.model.Services;
import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.util.Box;
import com.lanvenix.util.Empty;
import com.lanvenix.util.Failure;

/**
 * Loads the root services and broadcasts the loading state and result.
 */
public class RootIntentService extends IntentService {
    /**
     * These are the values of EXTRA_STATE. EXTRA_FAILURE is set only with STATE_ERROR, and
     * EXTRA_RESULT only with STATE_UPDATED.
     */
    public static final int STATE_UPDATING = 0;
    public static final int STATE_UPDATED = 1;
    public static final int STATE_ERROR = 2;
    public static final String EXTRA_STATE = "EXTRA_STATE";
    public static final String EXTRA_RESULT = "EXTRA_RESULT";
    public static final String EXTRA_FAILURE = "EXTRA_FAILURE";

    private static final String LOG_TAG = LogTagUtil.getLogTag(RootIntentService.class);

    private static final String ACTION_BASE = RootIntentService.class.getName() + ".";
    private static final String ACTION_LOAD_SERVICES = ACTION_BASE + "ACTION_LOAD_SERVICES";
    public static final String ACTION_BROADCAST_SERVICES = ACTION_BASE + "ACTION_BROADCAST_SERVICES";

    public RootIntentService() {
        super(LOG_TAG);
    }

    public static void loadServices() {
        final Context context = SocialSavingsApplication.getContext();
        final Intent killIntent = new Intent(context, RootIntentService.class);
        context.stopService(killIntent);
        final Intent intent = new Intent(context, RootIntentService.class);
        intent.setAction(ACTION_LOAD_SERVICES);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String action = intent.getAction();
        // An intent with any other action is ignored and sends no broadcast.
        if (ACTION_LOAD_SERVICES.equals(action)) {
            handleLoadServices();
        }
    }

    private void handleLoadServices() {
        broadcastUpdating();
        final Box<Services> result = RootRequestHelper.fetchServices(this);
        // Failure is checked first. An Empty box is reported as STATE_UPDATED with a null result,
        // so receivers must accept null.
        if (result instanceof Failure) {
            broadcastError(((Failure<Services>)result).getFailure());
        }
        else {
            broadcastUpdated(result instanceof Empty ? null : result.get());
        }
    }

    private void broadcastUpdating() {
        final Intent intent = new Intent(ACTION_BROADCAST_SERVICES);
        intent.putExtra(EXTRA_STATE, STATE_UPDATING);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(final Throwable failure) {
        final Intent intent = new Intent(ACTION_BROADCAST_SERVICES);
        intent.putExtra(EXTRA_STATE, STATE_ERROR);
        // Throwable is Serializable, so this call resolves to the Serializable overload of
        // putExtra.
        intent.putExtra(EXTRA_FAILURE, failure);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUpdated(final Services result) {
        final Intent intent = new Intent(ACTION_BROADCAST_SERVICES);
        intent.putExtra(EXTRA_STATE, STATE_UPDATED);
        intent.putExtra(EXTRA_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
