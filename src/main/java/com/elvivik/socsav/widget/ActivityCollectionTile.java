/*
 * Tile view that shows one OfferList's image and, when tapped, dispatches a
 * navigateCollectionDetail message carrying that OfferList. populateView derives a file key from
 * the collection's image URL and registers this tile with MessageRouter for cwImageLoaded and
 * cwImageError messages under that key. It then asks ImageServiceHelper to load the image.
 * handleMessageRouterMessages later reads the loaded bitmap from the Model cache using the same
 * key. Both listeners are registered before the load request, so a message routed while the load
 * call runs can still reach the tile.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvivik.socsav.R;
import com.elvivik.socsav.model.Model;
import com.elvivik.socsav.model.OfferList;
import com.elvivik.socsav.service.helper.ImageServiceHelper;
import com.lanvenix.util.messaging.IMessageSubscriber;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;
import com.lanvenix.util.messaging.SubscriberObject;

import java.util.HashMap;

public class ActivityCollectionTile extends RelativeLayout implements IMessageSubscriber {
	
	private Context context;
	private OfferList collection;
	private ImageView collectionImage;
	private LayoutInflater inflater;
	private View view;
	private ImageServiceHelper imageHelper;
	/**
	 * Key of the most recently requested image. The bitmap lookup on cwImageLoaded uses it, and
	 * each setCollection call overwrites it.
	 */
	private String imageFileKey;
	
	public ActivityCollectionTile(Context _context, OfferList _collection) {
		
		super(_context);
		
		this.context = _context;
		this.collection = _collection;
		this.imageHelper = ImageServiceHelper.getInstance(this.context);
		
		inflater = (LayoutInflater)this.context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.activity_collection_tile, this);
		
		this.collectionImage = (ImageView)view.findViewById(R.id.collection_image);
		this.collectionImage.setOnClickListener(new CollectionListener());
		this.populateView();
		
	}
	
	/**
	 * Rebinds a reused tile to another OfferList. It registers for and requests that collection's
	 * image.
	 */
	public void setCollection(OfferList _collection) {
		
		this.collection = _collection;
		this.populateView();
		
	}
	
	private void populateView() {
		
		if(this.collectionImage != null && this.collection != null) {
			
			this.imageFileKey = this.imageHelper.returnCWFileKey("200", this.collection.imageRequest.url);
			SubscriberObject so = new SubscriberObject();
			so.setIdentifier(this.imageFileKey);
			so.setMessageType("cwImageLoaded");
			so.setSubscriber(this);
			MessageRouter.addListener(so);
			SubscriberObject so2 = new SubscriberObject();
			so2.setIdentifier(this.imageFileKey);
			so2.setMessageType("cwImageError");
			so2.setSubscriber(this);
			MessageRouter.addListener(so2);
			this.imageHelper.loadCWImage("300", "300", this.collection.imageRequest.url);
			
		}
		
	}

	@Override
	public void handleMessageRouterMessages(MessageObject message) {
		
		String action = message.getMessageType();
		
		if(action.equals("cwImageError")) {
			// image load errors are ignored
		}
		else if(action.equals("cwImageLoaded")) {
			Model model = Model.getInstance();
			// A null result leaves the image view as it was.
			Bitmap bmp = model.getBitmapFromCache(this.imageFileKey);
			if(bmp != null) {
				this.collectionImage.setImageBitmap(bmp);
				// The description is only set once a bitmap is shown.
				this.collectionImage.setContentDescription(this.collection.name + " image. tap for details");
				this.collectionImage.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	private class CollectionListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			MessageObject mo = new MessageObject();
			mo.setMessageType("navigateCollectionDetail");
			HashMap<String, Object> payload = new HashMap<String, Object>();
			// The collection field is read at click time, so after setCollection the newest
			// OfferList is sent.
			payload.put("payloadDataKey", collection);
			mo.setPayload(payload);
			MessageRouter.dispatchMessage(mo);
			
		}
		
	}

}
