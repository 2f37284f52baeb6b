// Stand-in for com.google.android.gms.common.GooglePlayServicesRepairableException of Google Play services
// (no registry serves it).
package com.google.android.gms.common;

/** Google Play services is there but must be installed, updated or enabled by the user first. */
public class GooglePlayServicesRepairableException extends Exception {

    /**
     * Only a message here; the real exception also carries a status code and an Intent to repair
     * the problem.
     */
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
