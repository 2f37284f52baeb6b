// Stand-in for com.google.android.gms.plus.People of Google Play services (no registry serves it).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

/** The profiles of Google+ users. */
public interface People {

    /** The signed-in user's profile, or null when the client is not connected. */
    Person getCurrentPerson(GoogleApiClient client);
}
