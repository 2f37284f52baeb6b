package com.elvivik.socsav.util;

import com.lanvenix.uberutils.StringUtils;

public final class LogTagUtil {

    private LogTagUtil() {}

    /**
     * Blank simple names, as anonymous classes have, fall back to a fixed tag. A 30-character name
     * keeps its first 23.
     */
    public static String getLogTag(Class<?> clazz) {
        String logTag = clazz.getSimpleName();

        if(StringUtils.isBlank(logTag)) {
            // Fall back to a default tag
            logTag = "SocialSavings";
        }

        // Log tags are limited to 23 characters
        if(logTag.length() > 23) {
            logTag = logTag.substring(0, 23);
        }

        return logTag;
    }
}
