package com.lanvenix.util.messaging;

import android.os.Handler;

import com.lanvenix.uberutils.UberLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MessageRouter
 * An implementation of the observer pattern.
 * <p/>
 * Enables subscribing an object to receive dispatched messages.
 */
@SuppressWarnings("SameParameterValue")
public class MessageRouter {
    /**
     * Handler
     * The handler for running the queue and dispatch.
     */
    private static final Handler handler = new Handler();

    /**
     * One shared runner. Its run() synchronizes on the runner, so threads started on it drain the
     * queue one at a time.
     */
    private static QueueRunner runner = new QueueRunner();
    /**
     * Thread
     * The thread for running the queue and dispatch.
     */
    private static Thread thread;

    /**
     * ConcurrentHashMap to support concurrent asynchronous  modification of the queue
     */
    private static ConcurrentHashMap<String, Object> cSubscribers = new ConcurrentHashMap<String, Object>();

    /**
     * MessageRouter constructor
     */
    public MessageRouter() {
        // Replaces the shared static thread. The static methods work without any instance being
        // created.
        thread = new Thread(runner);
    }

    /**
     * Add the listener to the subscribers hash map if the subscriber is not null
     *
     * @param subscriber a SubscriberObject to add to the subscriber hash map
     */
    public static void addListener(SubscriberObject subscriber) {
        // create key from subscriber
        if (subscriber.getSubscriber() != null) {
            // The subscriber must not be null. The key ends with its hashCode, so re-adding the
            // same object replaces its entry, while objects with different hash codes sit side by
            // side.
            final String key = "subscriber" + subscriber.getMessageType() + subscriber.getIdentifier() + Integer.toString(subscriber.hashCode());
            cSubscribers.put(key, subscriber);
            purgeNullSubscribers();
        }
    }

    /**
     * addListenerList
     * safely add a list of SubscriberObjects to the hash map
     *
     * @param subscribers the list of subscribers to add
     */
    public static void addListenerList(List<SubscriberObject> subscribers) {
        for (SubscriberObject subscriber : subscribers) {
            // create key from subscriber
            String key;
            if (subscriber.getSubscriber() != null) {
                // Like addListener, this key ends with the hashCode, so re-adding the same object
                // replaces its entry. A null list throws.
                key = "subscriber" + subscriber.getMessageType() + subscriber.getIdentifier()
                        + Integer.toString(subscriber.hashCode());
                cSubscribers.put(key, subscriber);
            }
        }
        purgeNullSubscribers();
    }

    /**
     * removes the specific listener from the subscriber hash map
     */
    public static void removeListener(SubscriberObject subscriber) {
        // Removes every entry whose subscriber and type both equal the given one, whatever its
        // identifier. Entries with a null subscriber or type are dropped along the way.
        final Iterator<Entry<String, Object>> sIterator = cSubscribers.entrySet().iterator();

        while (sIterator.hasNext()) {
            Entry<String, Object> pairs = sIterator.next();
            SubscriberObject s = (SubscriberObject) pairs.getValue();

            if (s == null || s.getSubscriber() == null || s.getMessageType() == null) {
                sIterator.remove();
                continue;
            }

            if ( (s.getSubscriber().equals(subscriber.getSubscriber()))
				    && (s.getMessageType().equals(subscriber.getMessageType()))) {
				    sIterator.remove();
			    }
        }
    }

    public static void dispatchMessage(MessageObject message) {
        // The message must not be null. While it is pending, a later message with the same type
        // and identifier replaces it, so only the latest is delivered.
        final String identifier = "message" + message.getMessageType() + message.getIdentifier();
        cDispatchQueue.put(identifier, message);
        if (thread == null) {
            thread = new Thread(runner);
        }
        // A NEW thread is started here. A running one may already have found the queue empty and be
        // on its way out, so another thread is started: the runner's lock makes it wait its turn.
        if(Thread.State.NEW == thread.getState()){
            try {
                thread.start();
            }catch (IllegalThreadStateException itse){
                UberLog.e("MESSAGE_ROUTER_ERROR", "MessageRouter 85 thread already started but is reporting not started");
            }
        }else {
            thread = new Thread(runner);
            thread.start();
        }
    }

    /**
     * cDispatchQueue
     * temporarily stores messages pending dispatch in a ConcurrentHashMap to allow for
     * asynchronous modification in dispatch
     */
    private static ConcurrentHashMap<String, Object> cDispatchQueue = new ConcurrentHashMap<String, Object>();

    /** QueueRunner
     *  Implements a Runnable so that the MessageRouter can use a Handler to run the dispatch process.
     *  Processes dispatchQueue on a thread and dispatches messages to relevant subscribers. */
    private static class QueueRunner implements Runnable {
        /** dIterator
         * an Iterator to process the cDispatchQueue ConcurrentHashMap */
        private Iterator<Entry<String, Object>> dIterator;

        /** run
         * loops through the dispatch queue as long as there are entries, clearing the nullified
         * subscriber objects first, then posts each message to its matching subscribers on the handler's thread.
         */
        @Override
        public void run() {
            synchronized (this) {
				// Repeats until the queue is empty, so messages added during one pass are handled
				// in a later pass.
				while (cDispatchQueue.size() > 0) {
					// Purging first means subscribers that were cleared are not matched.
					purgeNullSubscribers();
                    dIterator = cDispatchQueue.entrySet().iterator();
                    while (dIterator.hasNext()) {
                        final MessageObject message;
                        Entry<String, Object> dispatch = dIterator.next();
                        message = (MessageObject) dispatch.getValue();
                        ArrayList<SubscriberObject> matches = findSubscriberMatches(message);

                        for (final SubscriberObject subscriber : matches) {
                            // Delivery runs on the handler's looper thread, not this worker
                            // thread. The class must first load on a thread that has a Looper, or
                            // the Handler constructor throws.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again at delivery, since the subscriber may have
                                    // been cleared after the post was made.
                                    if (subscriber != null && subscriber.getSubscriber() != null && message != null) {
                                        subscriber.getSubscriber().handleMessageRouterMessages(message);
                                    }
                                }
                            });
                        }
                        try {
                            // The message leaves the queue only after a delivery has been posted
                            // for every match.
                            cDispatchQueue.remove(dispatch.getKey(), message);
                        } catch (IllegalStateException e){
                            e.printStackTrace();
                        }
                    }
                }

            }
        }

    }

    /**
     * FindSubscriberMatches
     * searched the subscribers queue to find subscribers based on match criteria
     * in the MessageObject
     *
     * @param message the relevant MessageObject
     * @return ArrayList<SubscriberObject> an array list of SubscriberObject subscribers to process recieved from this queue search
     */
    private static ArrayList<SubscriberObject> findSubscriberMatches(MessageObject message) {
        // need to match events in queue with subscribers
        final Iterator<Entry<String, Object>> sIterator = cSubscribers.entrySet().iterator();
        ArrayList<SubscriberObject> matches = new ArrayList<SubscriberObject>();

        while (sIterator.hasNext()) {

            Entry<String, Object> subscriptionMap = sIterator.next();
            SubscriberObject subscriber = (SubscriberObject) subscriptionMap.getValue();
            
            
        	if(subscriber != null && message != null){
        		
        		// The identifier counts only when both sides have one; otherwise the type alone
        		// decides. A type is required on both sides.
        		if(subscriber.getIdentifier() != null && subscriber.getMessageType() != null &&
        				message.getMessageType() != null && message.getIdentifier() != null) {
                    if (subscriber.getMessageType().equals(message.getMessageType()) &&
                            subscriber.getIdentifier().equals(message.getIdentifier())) {
                        matches.add(subscriber);
                    }
                } else {
			        if (subscriber.getMessageType() != null && message.getMessageType() != null) {
				        if (subscriber.getMessageType().equals(message.getMessageType())) {
					        matches.add(subscriber);
			            }
		            }
        		}
        	}
        }
        return matches;
    }

    /**
     * purgeNullSubscribers
     *  iterate over the list of registered subscribers and purge nullified ones that don't have a pointer to
     *  relevant subscriber
     */
    private static void purgeNullSubscribers() {
        final Iterator<Entry<String, Object>> sIterator = cSubscribers.entrySet().iterator();

        while (sIterator.hasNext()) {
            Entry<String, Object> dispatch = sIterator.next();
            SubscriberObject so = (SubscriberObject) dispatch.getValue();
            // The value is never null here, because ConcurrentHashMap rejects null values when
            // they are put.
            if (so.getSubscriber() == null) {
                sIterator.remove();
            }
        }
    }

}
