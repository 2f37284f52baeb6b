package com.elvivik.socsav.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The request for one page of a paged list, together with that page's index.
 */
public class PageRequest implements Parcelable {

    public final HttpRequest httpRequest;
    public final int pageIndex;

    public PageRequest(HttpRequest request, int pageIndex) {
        this.httpRequest = request;
        this.pageIndex = pageIndex;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("pageIndex: %d, httpRequest: %s", pageIndex, httpRequest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads in this order.
        dest.writeParcelable(httpRequest, flags);
        dest.writeInt(pageIndex);
    }

    private PageRequest(Parcel in) {
        httpRequest = in.readParcelable(HttpRequest.class.getClassLoader());
        pageIndex = in.readInt();
    }

    public static final Parcelable.Creator<PageRequest> CREATOR = new Parcelable.Creator<PageRequest>() {
        @Override
        public PageRequest createFromParcel(Parcel source) {
            return new PageRequest(source);
        }

        @Override
        public PageRequest[] newArray(int size) {
            return new PageRequest[size];
        }
    };
}
