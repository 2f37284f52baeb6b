// Stand-in for com.facebook.SessionDefaultAudience of the Facebook Android SDK 3.x (no registry serves that SDK).
package com.facebook;

/** Who sees what the app publishes for the user. */
public enum SessionDefaultAudience {
    NONE,
    ONLY_ME,
    FRIENDS,
    EVERYONE
}
