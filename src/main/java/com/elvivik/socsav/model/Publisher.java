/*
 * Parcelable contract for anything that exposes a publisher request, an image request and a name.
 */
package com.elvivik.socsav.model;

import android.annotation.SuppressLint;
import android.os.Parcelable;

@SuppressLint("ParcelCreator")
public interface Publisher extends Parcelable {
    HttpRequest getPublisherRequest();
    ImageRequest getImageRequest();
    String getName();
}
