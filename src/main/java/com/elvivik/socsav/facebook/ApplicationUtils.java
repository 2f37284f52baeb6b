/*
 * Maps the app's current server environment to the Facebook application ID stored as a string
 * resource. The no-argument form reads the global environment and application context and then
 * delegates to the two-argument form, which does the mapping.
 */
package com.elvivik.socsav.facebook;

import android.content.Context;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.elvivik.socsav.util.http.SocsavEnvironment;

public final class ApplicationUtils {

    private ApplicationUtils() {
    }

    public static String getApplicationId() {
        SocsavEnvironment.Environment environment = SocsavEnvironment.getEnvironment();
        Context context = SocialSavingsApplication.getContext();
        return getApplicationId(context, environment);
    }

    /**
     * Several environments share one resource: both HEROKU values use the same ID, as do STAGE and
     * STAGE_TOMCAT.
     */
    public static String getApplicationId(Context context, SocsavEnvironment.Environment environment) {
        int applicationIdResId;
        switch (environment) {
            case HEROKU_STAGING:
            case HEROKU_PRODUCTION:
                applicationIdResId = R.string.lanvenix_dev_fb_app_id;
                break;
            case DEV:
                applicationIdResId = R.string.dev_fb_app_id;
                break;
            case TEST:
                applicationIdResId = R.string.test_list_fb_app_id;
                break;
            case PERF:
                applicationIdResId = R.string.perf_fb_app_id;
                break;
            case STAGE:
            case STAGE_TOMCAT:
                applicationIdResId = R.string.stage_fb_app_id;
                break;
            case PROD:
                applicationIdResId = R.string.prod_fb_app_id;
                break;
            // Any environment value not listed above throws IllegalStateException instead of
            // returning an ID.
            default:
                throw new IllegalStateException(String.format("Unsupported value for environment: %s",
                        SocsavEnvironment.getEnvironment().toString()));
        }
        // Resolving needs a Context, so the resource is looked up only after the switch has picked
        // an ID.
        return context.getString(applicationIdResId);
    }
}
