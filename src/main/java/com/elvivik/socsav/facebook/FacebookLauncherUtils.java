/*
 * Opens Facebook either in its native Android app or in the mobile website, using two Intents
 * built once per class load. Callers should check isNativeAppAvailable before launchNativeApp and
 * fall back to launchWeb.
 */
package com.elvivik.socsav.facebook;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class FacebookLauncherUtils {

    private static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    private static final String FACEBOOK_CLASS_NAME = "com.facebook.katana.LoginActivity";
    private static final Intent webIntent = new Intent(
            Intent.ACTION_VIEW, Uri.parse("http://m.facebook.com")
    );
    private static final Intent nativeIntent = new Intent(Intent.CATEGORY_LAUNCHER);

    static {
        // The explicit package and class make the Intent resolve only to that one activity, so the
        // availability check below tests for exactly this app.
        nativeIntent.setClassName(FACEBOOK_PACKAGE_NAME, FACEBOOK_CLASS_NAME);
        // NEW_TASK lets the launch start from a non-Activity Context.
        nativeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private FacebookLauncherUtils() {
    }

    public static boolean isNativeAppAvailable(Context context) {
        // An empty result means the explicit component is not installed, and starting it anyway
        // would throw ActivityNotFoundException.
        return context.getPackageManager().queryIntentActivities(nativeIntent, 0).size() > 0;
    }

    public static void launchNativeApp(Context context) {
        context.startActivity(nativeIntent);
    }

    public static void launchWeb(Context context) {
        context.startActivity(webIntent);
    }
}
