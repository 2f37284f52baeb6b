// Stand-in for com.facebook.model.GraphObject of the Facebook Android SDK 3.x (no registry serves that SDK).
package com.facebook.model;

/** An object of the Facebook Graph API, read by property name. */
public interface GraphObject {

    /** The value of the property, or null when the object does not have it. */
    Object getProperty(String propertyName);
}
