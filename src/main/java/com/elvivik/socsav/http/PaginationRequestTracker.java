/*
 * Tracks which page of a paged offers request comes next, and whether a caller has already taken
 * that request. It starts at page index 0 with the given first request. getNextPageRequest marks
 * the request as checked out. acceptPage moves on to the request named in the reply's pagination
 * meta, but only for the pending index, and then clears the flag. Only the pending request goes
 * into a parcel, so a restored tracker starts with the flag false.
 */
package com.elvivik.socsav.http;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.elvivik.socsav.model.HttpRequest;
import com.elvivik.socsav.model.OffersResult;
import com.elvivik.socsav.model.PageRequest;

public class PaginationRequestTracker implements Parcelable {

    private PageRequest nextPageRequest;
    private boolean requestCheckedOut;

    public PaginationRequestTracker(HttpRequest firstPageRequest) {
        nextPageRequest = new PageRequest(firstPageRequest, 0);
        requestCheckedOut = false;
    }

    public PageRequest getNextPageRequest() {
        // Checking out does not advance the tracker: repeated calls return the same request until
        // a matching page is accepted.
        setRequestCheckedOut(true);
        return nextPageRequest;
    }

    public boolean isRequestCheckedOut() {
        return requestCheckedOut;
    }

    public void setRequestCheckedOut(boolean requestCheckedOut) {
        this.requestCheckedOut = requestCheckedOut;
    }

    /**
     * Returns false and changes nothing if the response is null, paging has ended or the index is
     * not the pending one, so stale and duplicate pages are ignored. Example: with index 2
     * pending, accepting page 2 whose meta holds a next request leaves index 3 pending; a missing
     * meta or next request leaves nothing pending.
     */
    public boolean acceptPage(OffersResult<? extends OffersResult.PaginationMeta> response, int pageIndex) {
        boolean result = false;
        if ((response != null) && (nextPageRequest != null) && (pageIndex == nextPageRequest.pageIndex)) {
            HttpRequest metaNextRequest = (response.meta != null) ? response.meta.nextPageRequest : null;
            nextPageRequest = (metaNextRequest != null) ? new PageRequest(metaNextRequest, pageIndex + 1) : null;
            requestCheckedOut = false;
            result = true;
        }
        return result;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("nextPageRequest: %s", nextPageRequest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(nextPageRequest, flags);
    }

    public static final Creator<PaginationRequestTracker> CREATOR = new Creator<PaginationRequestTracker>() {
        public PaginationRequestTracker createFromParcel(Parcel in) {
            return new PaginationRequestTracker(in);
        }

        public PaginationRequestTracker[] newArray(int size) {
            return new PaginationRequestTracker[size];
        }
    };

    private PaginationRequestTracker(Parcel parcel) {
        nextPageRequest = parcel.readParcelable(PageRequest.class.getClassLoader());
    }
}
