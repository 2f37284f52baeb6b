// Stand-in for com.facebook.model.GraphUser of the Facebook Android SDK 3.x (no registry serves that SDK).
package com.facebook.model;

/** A Facebook user as the Graph API describes it. */
public interface GraphUser extends GraphObject {

    /**
     * The SDK's GraphUser has more getters.
     */
    String getId();

    String getName();
}
