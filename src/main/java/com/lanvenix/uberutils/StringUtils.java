/*
 * Thin static wrappers that forward each check unchanged to Apache Commons Lang's StringUtils, so
 * callers import this class rather than the library.
 */
package com.lanvenix.uberutils;

/**
 * String checks, with the meaning of commons-lang3's StringUtils, to which they delegate.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }

    /**
     * True for null, "" or whitespace only.
     */
    public static boolean isBlank(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    /**
     * The negation of isBlank: true only when at least one non-whitespace character is present.
     */
    public static boolean isNotBlank(CharSequence s) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }
}
