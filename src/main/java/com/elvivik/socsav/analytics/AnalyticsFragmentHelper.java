package com.elvivik.socsav.analytics;

import android.os.Bundle;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Helper class that encapsulates all the page hierarchy handling for analytics.
 */
public final class AnalyticsFragmentHelper {

    public static final String KEY_ANALYTICS_TRACKABLE = "analytics_track";
    public static final String KEY_ANALYTICS_HIERARCHY = "analytics_hierarchy";

    private AnalyticsFragmentHelper() {}

    /**
     * Get the analytics hierarchy from the given Fragment Arguments bundle;
     * @param args Bundle that should be pulled from
     * @return the stored hierarchy array, or null if args is null
     */
    public static String[] getHierarchy(final Bundle args) {
        return (args == null) ? null : args.getStringArray(KEY_ANALYTICS_HIERARCHY);
    }

    /**
     * Gets the analytics-trackable setting from the given argument.
     * If no value is set for analytics-trackable, the page is not tracked
     * @param args Bundle that should be pulled from
     * @return true if the page record should be sent to analytics handler, false otherwise
     */
    public static boolean isTrackable(final Bundle args) {
        // A bundle without the key yields false, so pages are untracked unless marked otherwise.
        return (args == null) ? false : args.getBoolean(KEY_ANALYTICS_TRACKABLE);
    }

    /**
     * Efficiently prepends a page name to a String[] arry of analytics hierarcy
     * @param hierarchy Array of String values representing the hierarchy so far.
     * @param thisPage Name of the page to be placed at the front of the array (top of hierarchy)
     * @return new array with thisPage at index 0
     */
    public static String[] prependToHierarchy(final String[] hierarchy, final String thisPage) {
        // A null hierarchy counts as empty: prepending "b" to ["a"] gives ["b", "a"], and to null
        // gives ["b"]. The input array is left unchanged.
        return ArrayUtils.add(initHierarchy(hierarchy), 0, thisPage);
    }

    /**
     * Adds the page at the end: appending "b" to ["a"] gives ["a", "b"], and to null gives ["b"].
     */
    public static String[] appendToHierarchy(final String[] hierarchy, final String thisPage) {
        return ArrayUtils.add(initHierarchy(hierarchy), thisPage);
    }

    /**
     * Helper puts a pre-existing String[] representing a hierarchy into Bundle
     * @param bundle Bundle to set analytics arguments on
     * @param trackable page should be tracked
     * @param hierarchy Array of Strings to put in
     */
    public static void putHierarchy(final Bundle bundle, final boolean trackable, final String[] hierarchy) {
        // The stored hierarchy is never null, so getHierarchy returns at least an empty array for
        // bundles filled here. The bundle itself must be non-null.
        final String[] validHierarchy = initHierarchy(hierarchy);
        bundle.putBoolean(KEY_ANALYTICS_TRACKABLE, trackable);
        bundle.putStringArray(KEY_ANALYTICS_HIERARCHY, validHierarchy);
    }

    /**
     * Build string array from current page name
     * @param bundle Bundle to set analytics arguments on
     * @param trackable page should be tracked
     * @param thisPage Current page name
     */
    public static void putHierarchy(final Bundle bundle, final boolean trackable, final String thisPage) {
        // Starts a new hierarchy whose only entry is this page.
        final String[] hierarchy = new String[] {thisPage};
        putHierarchy(bundle, trackable, hierarchy);
    }

    /**
     * Null-check helper that returns an empty String array rather than null if hierarchy in null
     * @param hierarchy array to ensure validity of
     * @return original hierarchy if not null; new empty array otherwise
     */
    private static String[] initHierarchy(final String[] hierarchy) {
        return (hierarchy == null) ? new String[0] : hierarchy;
    }
}
