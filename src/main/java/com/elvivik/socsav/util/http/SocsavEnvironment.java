/*
 * Chooses which backend environment the app targets and turns it into URLs. The selected
 * environment is kept by name in the default shared preferences, under a key taken from a string
 * resource. getEnvironment reads that name; when it is not a constant name it clears the stored
 * value and falls back to PROD. getEnvironmentString maps the environment to a string resource
 * through getEnvironmentResId and passes that string as the first format argument of a
 * caller-supplied string resource, with an optional second argument.
 */
package com.elvivik.socsav.util.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvivik.socsav.R;
import com.elvivik.socsav.SocialSavingsApplication;
import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;

/**
 * Usage: This class contain utility methods which allow the application - or developer testing - to configure the
 * application to target a particular environment.  Supported environments are defined in {@link
 * com.elvivik.socsav.util.http.SocsavEnvironment.Environment} and the selected value is stored in the application's
 * default shared preferences.
 */
public class SocsavEnvironment {

    /**
     * Defines the list of supported application environments and use a simple way to map an environment to a base
     * url context.
     */
    public static enum Environment {
        /**
         * Declaration order is the order asArray returns, and each constant needs a case in
         * getEnvironmentResId or URL building throws.
         */
        HEROKU_PRODUCTION, HEROKU_STAGING, DEV, TEST, PERF, STAGE, STAGE_TOMCAT, PROD;

        /**
         * Returns the constant names in declaration order, so index 0 is HEROKU_PRODUCTION and
         * index 7 is PROD; these are the exact strings getEnvironment can parse back.
         */
        public static CharSequence[] asArray() {
            CharSequence[] result = new CharSequence[values().length];
            int index = 0;
            for (Environment env : values()) {
                result[index++] = env.name();
            }
            return result;
        }
    }

    public static final Environment DEFAULT_ENVIRONMENT = Environment.PROD;

    /**
     * rootUrl is the id of a format string resource; with a root of "%1$s/items" and an
     * environment string of "B", the result is "B/items".
     */
    public static String getEnvironmentString(Context context, int rootUrl, Environment env) {
        final int resId = getEnvironmentResId(env);
        String envString = context.getString(resId);
        return context.getString(rootUrl, envString);
    }

    /**
     * extraString fills the second format argument, after the environment string.
     */
    public static String getEnvironmentString(Context context, int rootUrl, Object extraString, Environment env) {
        final int resId = getEnvironmentResId(env);
        String envString = context.getString(resId);
        return context.getString(rootUrl, envString, extraString);
    }

    /**
     * Uses whatever environment is currently stored rather than one passed in.
     */
    public static String getEnvironmentString(Context context, int rootUrl) {
        final Environment env = getEnvironment();
        return getEnvironmentString(context, rootUrl, env);
    }

    public static String getEnvironmentString(Context context, int rootUrl, Object extraString) {
        final Environment env = getEnvironment();
        return getEnvironmentString(context, rootUrl, extraString, env);
    }

    // Methods which handle reading/writing the environment shared preference value.

    public static Environment getEnvironment() {
        final String currentEnvValue = getEnvironmentValue();

        Environment result;

        try {
            // Enum.valueOf needs the exact constant name, case included; any other stored string
            // lands in the catch, so the bad value is removed and later reads get the default
            // directly.
            result = Environment.valueOf(currentEnvValue);
        } catch (IllegalArgumentException e) {
            // Clear stored version of the environment preference value.
            removeEnvironmentValue();
            // And Use the default value instead.
            result = DEFAULT_ENVIRONMENT;
        }

        return result;
    }

    public static String getEnvironmentValue() {
        final Context context = SocialSavingsApplication.getContext();

        final String envKey = getEnvironmentPreferenceKey(context);
        // When the key is absent, the default's name "PROD" is returned, which parses back to
        // DEFAULT_ENVIRONMENT.
        return getSharedPreferences(context).getString(envKey, DEFAULT_ENVIRONMENT.toString());
    }

    /**
     * Stores the string as given without checking it; an unknown name is cleared and replaced by
     * the default on the next getEnvironment call.
     */
    public static void setEnvironmentValue(String envValue) {
        final Context context = SocialSavingsApplication.getContext();

        final String envKey = getEnvironmentPreferenceKey(context);
        SharedPreferences.Editor editor = getSharedPreferences(context).edit().putString(envKey, envValue);
        SharedPreferencesUtil.apply(editor);
    }

    private static String getEnvironmentPreferenceKey(Context context) {
        // Anything else that reads or writes this preference must use the same string resource as
        // its key to share the value.
        return context.getResources().getString(R.string.developer_settings_key_environment);
    }

    private static void removeEnvironmentValue() {
        final Context context = SocialSavingsApplication.getContext();

        final String envKey = getEnvironmentPreferenceKey(context);
        SharedPreferences.Editor editor = getSharedPreferences(context).edit().remove(envKey);
        SharedPreferencesUtil.apply(editor);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Maps an environment enum value to its base url string resource.

    private static int getEnvironmentResId(Environment environment) {
        // A null environment makes the switch throw NullPointerException before any case is
        // checked.
        int result;
        switch (environment) {
            case HEROKU_PRODUCTION: {
                result = R.string.url_heroku_production;
                break;
            }
            case HEROKU_STAGING: {
                result = R.string.url_heroku_staging;
                break;
            }
            case DEV: {
                result = R.string.url_dev;
                break;
            }
            case TEST: {
                result = R.string.url_test;
                break;
            }
            case PERF: {
                result = R.string.url_perf;
                break;
            }
            case STAGE: {
                result = R.string.url_stage;
                break;
            }
            case STAGE_TOMCAT: {
                result = R.string.url_stage_tomcat;
                break;
            }
            case PROD: {
                result = R.string.url_prod;
                break;
            }
            default: {
                throw new IllegalStateException(String.format("Unsupported value for environment: %s", getEnvironment()
                        .toString()));
            }
        }
        return result;
    }

}
