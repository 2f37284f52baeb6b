package com.elvivik.socsav.analytics;

/**
 * Interface that takes care of analytics functionality in a fragment
 */
public interface ITrackableFragment {
    /**
     * This method should call the page visit method for analytics.
     */
    void trackPageVisits();

    /**
     * Whether the page is truly trackable for the fragment or not. Non-tracked page should set this to false whenever
     * they use it in a context where analytics are irrelevant.
     * @return true if this page can be tracked, false otherwise
     */
    boolean isTrackable();
}
