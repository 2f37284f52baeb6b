// Stand-in for com.google.android.gms.plus.model.people.Person of Google Play services (no registry serves it).
package com.google.android.gms.plus.model.people;

/** A Google+ profile. */
public interface Person {

    String getId();

    Image getImage();

    /** The profile picture. */
    interface Image {
        /** The picture's address, or null when the profile has none. */
        String getUrl();
    }
}
