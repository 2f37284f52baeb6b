package com.lanvenix.util.messaging;

import java.lang.ref.WeakReference;

public class SubscriberObject {
    private static final String TAG = "IBSYS/SubscriberObject";
    /**
     * Held weakly so the subscriber can be garbage collected; getSubscriber then returns null.
     */
    private WeakReference<IMessageSubscriber> subscriber;
    private String messageType;
    private String identifier;
    private String objectString;
    /**
     * Constructor
     */
    public SubscriberObject() {
        // do nothing
    }
    /**
     * Constructor
     * @param subscriber
     * @param messageType
     */
    public SubscriberObject(IMessageSubscriber subscriber, String messageType) {
        setSubscriber(subscriber);
        this.messageType = messageType;
    }
    /**
     * Constructor
     * @param subscriber
     * @param messageType
     * @param identifier
     */
    public SubscriberObject(IMessageSubscriber subscriber, String messageType, String identifier) {
        this(subscriber, messageType);
        this.identifier = identifier;
    }
    /**
     * Get identifier
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }
    /**
     * Set identifier
     * @param identifier the identifier to set
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
    /**
     * Get subscriber
     * @return the subscriber
     */
    public IMessageSubscriber getSubscriber() {
        // Returns null once the subscriber has been collected. Throws NullPointerException if
        // setSubscriber was never called.
        return subscriber.get();
    }
    /**
     * Set subscriber
     * @param subscriber the subscriber to set
     */
    public void setSubscriber(IMessageSubscriber subscriber) {
        // The toString text is captured here so equals and hashCode stay the same after the
        // subscriber is collected. A null subscriber throws NullPointerException.
        this.objectString = subscriber.toString();
        this.subscriber = new WeakReference<IMessageSubscriber>(subscriber);
    }
    /**
     * Get messageType
     * @return the messageType
     */
    public String getMessageType() {
        return messageType;
    }
    /**
     * Set messageType
     * @param messageType the messageType to set
     */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }
    /**
     * hashcode
     */
    @Override
    public int hashCode() {
        // Null fields are skipped. For example, with only messageType set and its hashCode 0, the
        // result is 31. Uses the same three fields as equals.
        int result = 1;
        
        //factor in all member variables
        if (null != identifier) {
              result *= identifier.hashCode() + 17;
        }
        if (null != messageType) {
            result *= messageType.hashCode() + 31;
        }
        if (null != objectString) {
            result *= objectString.hashCode() + 13;
        }
        return result;
    }
    /**
     * Checks equality between members
     * @param member0 member
     * @param member1 member
     * @return boolean
     */
    private boolean checkEquality(Object member0, Object member1) {
        // Two nulls are equal; one null is not.
        return 
            (member0==null && member1==null) ? true :
            (member0!=null && member1!=null) ? member0.equals(member1) : false;
    }
    /**
     * equals
     */
    @Override
    public boolean equals(Object object) {
        boolean numberEqual = false;
        if (this == object) {
            return true;
        }
        if (!(object instanceof SubscriberObject)) {
            return false;
        }
        // Subscribers are compared by their captured toString text, not by identity.
        SubscriberObject subObject = (SubscriberObject)object;
        //check the obvious members always available
        numberEqual =
            checkEquality(messageType, subObject.messageType) &&
            checkEquality(identifier, subObject.identifier) &&
            checkEquality(objectString, subObject.objectString);
            
        return numberEqual;
    }
    /**
     * Get a match on only the messageType and the identifier
     * @param messageType the message type
     * @param identifier the identifier
     * @return boolean, true if they match, false if they don't
     */
    public boolean matches(String messageType, String identifier) {
        // Null arguments match only null fields. A collected subscriber never matches.
        return 
            checkEquality(messageType, this.messageType) &&
            checkEquality(identifier, this.identifier) &&
            null!=getSubscriber();
    }
    /**
     * Get the toString from the object
     * @return the objectString
     */
    public String getObjectString() {
        return objectString;
    }
}
