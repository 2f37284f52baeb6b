// Stand-in for com.google.android.gms.common.GooglePlayServicesNotAvailableException of Google Play services
// (no registry serves it).
package com.google.android.gms.common;

/** Google Play services is missing on the device. */
public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services is not available (" + errorCode + ")");
        this.errorCode = errorCode;
    }
}
