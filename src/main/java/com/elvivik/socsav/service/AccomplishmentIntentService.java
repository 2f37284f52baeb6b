/*
 * Polls milestone accomplishments no more than once every five minutes. The static trigger starts
 * the service only while the Facebook session is logged in and stamps the intent with the time of
 * the request. On the worker thread that time is checked against the last successful poll kept in
 * private preferences. Only after a fetch returns a result is that result broadcast locally and
 * the current time saved. clearState erases the saved time, so the next request fetches again.
 */
package com.elvivik.socsav.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.facebook.SessionUtils;
import com.elvivik.socsav.http.AccomplishmentsRequestHelper;
import com.elvivik.socsav.manager.ServiceRegistryUtils;
import com.elvivik.socsav.model.AccomplishmentsResult;
import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.RestService;
import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;

import java.util.Date;

/**
 * Polls for milestone accomplishments and broadcasts the result locally.
 */
public class AccomplishmentIntentService extends IntentService {

    /**
     * Extra key for the result in the local broadcast that receivers read.
     */
    public static final String EXTRA_ACCOMPLISHMENTS_RESULT = "accomplishments_result";

    private static final String EXTRA_TIME = "time";

    /**
     * 300000 ms, the minimum gap between a successful poll and the next request.
     */
    private static final int MIN_POLL_INTERVAL_MS = 5 * (60 * 1000);

    private static final String PREFS_KEY_LAST_POLL = "last_poll";

    private static final String LOG_TAG = LogTagUtil.getLogTag(AccomplishmentIntentService.class);

    /**
     * Actions are prefixed with the class name, so they differ from actions of other components.
     */
    private static final String ACTION_BASE = AccomplishmentIntentService.class.getName() + ".";

    private static final String ACTION_POLL_ACCOMPLISHMENTS =
            ACTION_BASE + "ACTION_POLL_ACCOMPLISHMENTS";

    /**
     * The action that local receivers must register for to get results.
     */
    public static final String ACTION_BROADCAST_ACCOMPLISHMENTS =
            ACTION_BASE + "ACTION_BROADCAST_ACCOMPLISHMENT";

    private static final String SHARED_PREFS_NAME = AccomplishmentIntentService.class.getName();

    public static void pollAccomplishmentsServiceIfNecessary() {
        UberLog.i("INTENT_SERVICE", "poll accomplishments service");
        if (SessionUtils.isActiveSessionLoggedIn()) {
            // Only attempt to retrieve accomplishments, if we are logged in
            Context context = SocialSavingsApplication.getContext();
            Intent intent = new Intent(context, AccomplishmentIntentService.class);
            intent.setAction(ACTION_POLL_ACCOMPLISHMENTS);
            // The time is taken when the poll is requested, not when it is handled, so a queued
            // request is judged by the time it was made.
            intent.putExtra(EXTRA_TIME,  (new Date()).getTime());
            context.startService(intent);
        }
    }

    /**
     * Removes the stored poll time. Because getLastPollTime then falls back to 0, the next request
     * always fetches.
     */
    public static void clearState() {
        SharedPreferences.Editor editor = getSharedPreferences(SocialSavingsApplication.getContext())
                .edit()
                .clear();
        SharedPreferencesUtil.apply(editor);
    }

    public AccomplishmentIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored.
        String action = intent.getAction();
        if (ACTION_POLL_ACCOMPLISHMENTS.equals(action)) {
            handlePollAccomplishments(intent);
        }
    }

    private void handlePollAccomplishments(Intent intent) {
        // A missing time extra becomes -1. That is below lastPoll + 300000 for any stored time of
        // 0 or more, so such an intent never fetches.
        long extraTime = intent.getLongExtra(EXTRA_TIME, -1);
        long lastPoll = getLastPollTime();
        // With lastPoll 1000000, a request at 1250000 is skipped because it is under 1300000, and
        // a request at 1300000 fetches.
        if (extraTime >= (lastPoll + MIN_POLL_INTERVAL_MS)) {
            AccomplishmentsResult result = fetchAccomplishments();
            // A null result, from a missing registry entry or a failed fetch, leaves the poll time
            // unchanged, so the next request tries again.
            if (result != null) {
                broadcastAccomplishments(result);
                // Saves the current time rather than the request time, so the five minutes count
                // from the end of a successful fetch.
                setLastPollTimeToNow();
            }
        }
    }

    private AccomplishmentsResult fetchAccomplishments() {
        // Optional lookup: it returns null when no such service is registered, and the poll then
        // ends quietly.
        HttpRequest httpRequest = ServiceRegistryUtils.getOptionalHttpRequest(RestService.ServiceName.myMilestoneAccomplishments);
        if(httpRequest == null){
            return null;
        } else{
            return AccomplishmentsRequestHelper.fetchAccomplishments(this, httpRequest);
        }
    }

    private void broadcastAccomplishments(AccomplishmentsResult result) {
        Intent intent = new Intent(ACTION_BROADCAST_ACCOMPLISHMENTS);
        intent.putExtra(EXTRA_ACCOMPLISHMENTS_RESULT, result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private long getLastPollTime() {
        // Defaults to 0 when nothing is stored, so the first poll always goes ahead.
        return getSharedPreferences(this).getLong(PREFS_KEY_LAST_POLL, 0);
    }

    private void setLastPollTimeToNow() {
        setLastPollTime(new Date().getTime());
    }

    private void setLastPollTime(long lastPollTime) {
        SharedPreferences.Editor editor = getSharedPreferences(this).edit();
        editor.putLong(PREFS_KEY_LAST_POLL, lastPollTime);
        SharedPreferencesUtil.apply(editor);
    }

    /**
     * A private file named after the class, shared by the static clearState and the instance
     * methods.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

}
