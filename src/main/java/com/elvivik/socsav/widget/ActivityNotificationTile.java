/*
 * Tile that only inflates the notification tile layout into itself when constructed. It implements
 * IMessageSubscriber, but its message handler has an empty body, so routed messages have no effect
 * on it. The notification passed to the constructor is never read.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.elvivik.socsav.R;
import com.elvivik.socsav.model.SocsavNotification;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;

public class ActivityNotificationTile extends RelativeLayout implements IMessageSubscriber {
	
	private Context context;
	
	private LayoutInflater inflater;
	
	public ActivityNotificationTile(Context _context, SocsavNotification _notification) {
		
		super(_context);
		
		this.context = _context;
		
		inflater = (LayoutInflater)this.context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_notification_tile, this);
		
	}
	
	@Override
	public void handleMessageRouterMessages(MessageObject message) {
	}

}
