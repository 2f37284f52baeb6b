/*
 * Boolean flags, fixed once when the class loads, telling whether the running Android API level is
 * at least Jelly Bean (16) or Jelly Bean MR1 (17) for specific features.
 */
package com.elvivik.socsav.util;

import android.os.Build;

public final class CompatUtil {

    private CompatUtil() {
    }
    
    public static final boolean IMPORTANT_FOR_ACCESSIBILITY_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    public static final boolean GLOBAL_SETTINGS_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public static final boolean SET_IMAGE_ALPHA_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    public static final boolean VIEW_SET_BG_DRAWABLE_DEPRECATED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

}
