package com.elvivik.socsav.widget;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.model.ImageRequest;
import com.elvivik.socsav.model.SocsavNotification;
import com.elvivik.socsav.security.Credentials;
import com.elvivik.socsav.util.http.ImageRequestBitmapLoadTask;
import com.elvivik.socsav.util.http.SocsavHttpRequestBuilder;
import com.lanvenix.http.converter.BitmapConverter;
import com.lanvenix.http.request.BaseHttpRequest;
import com.lanvenix.uberutils.UberLog;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Notifications helper class.
 * 
 */
public class NotificationsUtility {
    public static final String EXTRA_NOTIFICATION_COUNT = "notificationCount";
    /**
     * The prefs file is named after this class, so clear() removes only this class's keys.
     */
    private static final String SHARED_PREFS_NAME = NotificationsUtility.class.getName();
    private static final String PREFS_KEY_LAST_POLL = "last_poll";

    /*
     * Handles the state changes for the notifications icon and pull up menu in
     * the main screen navigation bar after a user has tapped the notifications
     * button.
     * 
     * Cancels all shown notifications and explicitly broadcasts
     * "we have no new notifications".
     * 
     * @param ctx any non-null Context object, used to get the notification
     * manager instance.
     */
    public static void handleNotificationsSeen(Context ctx) {
        NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        // 0 tells listeners there are no unread notifications.
        broadcastNotificationCount(0);
    }

    /**
     * Clearing the prefs wipes the last poll time, so the next checkUnreadNotifications returns
     * true. Shown notifications are cancelled too.
     */
    public static void clearNotificationState(Context ctx) {
        SharedPreferences prefs = getSharedPreferences(ctx);
        SharedPreferences.Editor prefsEdt = prefs.edit();
        prefsEdt.clear();
        SharedPreferencesUtil.apply(prefsEdt);

        // clear all notifications for this app
        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
    /**
     * Same as the Context overload but uses the application context.
     */
    public static void clearNotificationState() {
        Context ctx = SocialSavingsApplication.getContext();
        SharedPreferences prefs = getSharedPreferences(ctx);
        SharedPreferences.Editor prefsEdt = prefs.edit();
        prefsEdt.clear();
        SharedPreferencesUtil.apply(prefsEdt);

        // clear all notifications for this app
        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Tells the application components to update their unread notification
     * counts to the given value.
     */
    private static void broadcastNotificationCount(int count) {
        // create a broadcast message with the notification count
        MessageObject msg = new MessageObject();
        // The message type and the payload key are both "notificationCountUpdate"; the value is
        // the count.
        msg.setMessageType("notificationCountUpdate");
        HashMap<String, Object> payload = new HashMap<String, Object>();
        payload.put("notificationCountUpdate", count);
        msg.setPayload(payload);

        MessageRouter.dispatchMessage(msg);
    }

    /**
     * Falls back to the bundled icon when there is no request or the fetch returns null.
     */
    private static Bitmap getBigImageBitmap(ImageRequest request, Context ctx) {
        Bitmap bitmap;
        if (request == null) {
            bitmap = getDefaultBigImageBitmap(ctx);
        }
        else {
            // Asks for the large Facebook picture type.
            Map<String, String> params = ImageRequestBitmapLoadTask
                .createFacebookPictureTypeParameterMap(ImageRequestBitmapLoadTask.FacebookPictureType.large);
            SocsavHttpRequestBuilder<Bitmap> builder = SocsavHttpRequestBuilder.getRequestBuilder(ctx,
                BitmapConverter.instance, request).setParameterValues(params)
                .setCredentials(Credentials.getInstance());

            BaseHttpRequest<Bitmap> httpRequest = builder.toRequest();
            bitmap = httpRequest.fetchResult();
            if (bitmap == null) {
                UberLog.w("Notifications", "Could not load notification image. Error: %s", httpRequest.getError());
                bitmap = getDefaultBigImageBitmap(ctx);
            }
            else {
                // Re-scale the bitmap to ensure it's the right size
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int maxWidth = ctx.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                int maxHeight = ctx.getResources().getDimensionPixelSize(
                    android.R.dimen.notification_large_icon_height);

                // Only images larger than the notification large-icon size are rescaled; smaller
                // ones are kept as fetched.
                if ((width > maxWidth) || (height > maxHeight)) {
                    float ratio;
                    // Scales by the shorter side: width for portrait or square images, height for
                    // landscape. For example, a 64x64 limit and a 200x100 image give ratio 0.64,
                    // so the result is 128x64.
                    if (width <= height) {
                        ratio = (float)maxWidth / (float)width;
                    }
                    else {
                        ratio = (float)maxHeight / (float)height;
                    }

                    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(width * ratio), (int)(height * ratio), true);
                }
            }
        }
        return bitmap;
    }

    /*
     * Makes a default bitmap for the notification
     */
    private static Bitmap getDefaultBigImageBitmap(Context ctx) {
        return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_notifications_multi);

    }

    /**
     * True when no poll was ever stored (0) or when at least 24 whole hours have passed. Hours
     * come from integer division, so 23h59m counts as 23. A negative gap also gives false.
     */
    public static boolean checkUnreadNotifications(Context ctx) {
        // return true if we should poll
        boolean result = true;
        long today = new Date().getTime();
        long last_poll = getLastPollTime(ctx);

        // if we have polled before, check whether
        // it has been 24 hours or more since then
        if ((last_poll != 0) && (((today - last_poll) / (1000 * 60 * 60)) < 24)) {
            // less than 24 hours, so
            // don't poll
            result = false;
        }

        return result;
    }

    /**
     * Newest "when" in epoch milliseconds, or 0 for an empty list. On ties the earlier element is
     * kept.
     */
    public static long findLatestNotificationTime(List<SocsavNotification> notifications) {
        Date newestNotificationTime = null;

        for (SocsavNotification notification: notifications) {
            if ((newestNotificationTime == null) || newestNotificationTime.before(notification.when)) {
                newestNotificationTime = notification.when;
            }
        }
        if (newestNotificationTime != null) {
            return newestNotificationTime.getTime();
        }
        return 0;
    }

    private static long getLastPollTime(Context ctx) {
        SharedPreferences prefs = getSharedPreferences(ctx);
        // 0 when nothing was stored, which checkUnreadNotifications treats as never polled.
        long last_poll = prefs.getLong(PREFS_KEY_LAST_POLL, 0);
        return last_poll;
    }

    /**
     * Sets the last poll time
     * 
     * @param time - epoch time in milliseconds
     */
    public static void setLastPollTime(long time, Context ctx) {
        SharedPreferences prefs = getSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(PREFS_KEY_LAST_POLL, time);
        SharedPreferencesUtil.apply(edit);
    }

    private static SharedPreferences getSharedPreferences(Context ctx) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, 0);
        return prefs;
    }
}
