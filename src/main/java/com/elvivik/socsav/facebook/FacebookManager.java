/*
 * Factory entry points that hand out the feed-sharing and invite-request helpers as their
 * interface types.
 */
package com.elvivik.socsav.facebook;

import android.app.Activity;
import android.content.Context;

public class FacebookManager {

    public static FeedOperations feedOperations(Context applicationContext) {
        // The helper captures whether the session is open at this moment.
        return new FeedTemplate(applicationContext);
    }

    public static RequestOperations requestOperations(Activity parentActivity) {
        return new RequestTemplate(parentActivity);
    }
}
