/*
 * Callback through which MessageRouter hands each matching message to a subscriber.
 */
package com.lanvenix.util.messaging;

public interface IMessageSubscriber {
	void handleMessageRouterMessages(MessageObject message);
}
