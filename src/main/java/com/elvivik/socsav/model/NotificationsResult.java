/*
 * Parses a notification list from JSON, sorts it newest first, and keeps an optional mark-all-read
 * request plus optional user metadata. Elements that throw while being built are dropped and
 * logged instead of failing the whole list. Parcelling carries only the notifications and the
 * mark-all-read request.
 */
package com.elvivik.socsav.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvivik.socsav.util.LogTagUtil;
import com.lanvenix.uberutils.json.JSONValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsResult implements Parcelable{

    private static final String LOG_TAG = LogTagUtil.getLogTag(NotificationsResult.class);
    public final List<SocsavNotification> notifications;

    public final HttpRequest markAllReadRequest;

    public UserMetaData userData;

    public NotificationsResult(final JSONObject json, final JSONValidator jsonValidator) throws JSONException {

        // When actions is present, markAllRead is fetched with the same true flag as other
        // required keys. A JSONException from HttpRequest.from is not caught here, so it leaves
        // the constructor.
        JSONObject actions = jsonValidator.getJsonObject(json, Json.ACTIONS, false);
        if ( actions != null ) {
            JSONObject markAllReadObj = jsonValidator.getJsonObject(actions, Json.MARK_ALL_READ, true);
            markAllReadRequest = HttpRequest.from(markAllReadObj, jsonValidator);
        }
        else {
            markAllReadRequest = null;
        }

        JSONArray  notificationsJson = jsonValidator.getJsonArray(json, Json.NOTIFICATIONS, true);
        notifications = (notificationsJson != null) ? parseJSONArray(notificationsJson, jsonValidator) : null;
        //sort them all in-memory based on date
        if (notifications != null) {
            // Sorts in place, which works because parseJSONArray returns a mutable ArrayList.
            Collections.sort(notifications, NEWEST_NOTIFICATION_COMPARATOR);
        }
        JSONObject userDataJson = jsonValidator.getJsonObject(json, Json.USER_DATA, false);
        if (userDataJson != null) {
            userData = UserMetaData.parseJson(userDataJson, jsonValidator);
        }

    }

    //parcel constructor
    private NotificationsResult(Parcel in) {
        notifications = in.createTypedArrayList(SocsavNotification.CREATOR);
        markAllReadRequest = in.readParcelable(HttpRequest.class.getClassLoader());
    }

    // sorts newest first
    private static final Comparator<SocsavNotification> NEWEST_NOTIFICATION_COMPARATOR = new Comparator<SocsavNotification>() {
        @Override
        public int compare(final SocsavNotification lhs, final SocsavNotification rhs) {
            // Negating compareTo reverses the natural order of when. If lhs is later than rhs,
            // compareTo is positive and the result negative, so lhs is placed first.
            return -lhs.when.compareTo(rhs.when);
        }
    };

    private static List<SocsavNotification> parseJSONArray(final JSONArray json, final JSONValidator jsonValidator) throws JSONException {
        // Holds errors for one element at a time and is cleared after each element, so one bad
        // entry's messages do not carry over to the next.
        JSONValidator itemValidator = new JSONValidator(LOG_TAG);

        int notificationCount = json.length();
        List<SocsavNotification> result = new ArrayList<SocsavNotification>(notificationCount);

        for(int i = 0; i < notificationCount; i++) {
            JSONObject jsonNewNotification = json.getJSONObject(i);

            SocsavNotification notification = null;
            try {
                // Catching Exception covers JSONException and runtime errors alike; the message
                // goes to itemValidator and notification stays null.
                notification = new SocsavNotification(jsonNewNotification, jsonValidator);
            }
            catch (Exception e) {
                itemValidator.addErrorMessage(String.format("Exception while converting: %s", e));
            }

            // An element is kept only when it was built and itemValidator reports valid; otherwise
            // its collected messages are logged and the element is skipped.
            if (notification != null && itemValidator.isValid()) {
                result.add(notification);
            }
            else {
                itemValidator.logErrorMessage();
            }

            itemValidator.clear();
        }

        return result;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest,int flags) {
        // The Parcel constructor reads the typed list and the parcelable back in this same order.
        dest.writeTypedList(notifications);
        dest.writeParcelable(markAllReadRequest, flags);
    }

    public static final Parcelable.Creator<NotificationsResult> CREATOR = new Parcelable.Creator<NotificationsResult>() {

        @Override
        public NotificationsResult createFromParcel(final Parcel in) {
            return new NotificationsResult(in);
        }

        @Override
        public NotificationsResult[] newArray(final int size) {
            return new NotificationsResult[size];
        }

    };


    public interface Json {

        String ACTIONS = "actions";
        String MARK_ALL_READ = "markAllRead";
        String NOTIFICATIONS = "notifications";
        String USER_DATA = "userMetaData";
    }


}
