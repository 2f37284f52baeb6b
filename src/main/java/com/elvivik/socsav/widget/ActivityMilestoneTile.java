/*
 * Tile that shows one Accomplishment's milestone badge image, with a content description built
 * from the milestone title. When tapped, it dispatches navigateBadgeDetail with the milestone. The
 * constructor inflates the layout and attaches the click listener once. populateView then loads
 * the image, and setAccomplishment reruns it when the pager reuses the tile for another badge.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.model.Accomplishment;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.ImageRequestUtil;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.util.HashMap;

public class ActivityMilestoneTile extends RelativeLayout {
	
	private Context context;
	private Accomplishment accomplishment;
	private ImageView badgeImage;
	private LayoutInflater inflater;
	private View view;
	String imageFileKey;
	
	public ActivityMilestoneTile(Context _context, Accomplishment _accomplishment) {
		
		super(_context);
		
		this.context = _context;
		this.accomplishment = _accomplishment;
		
		inflater = (LayoutInflater)this.context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.activity_milestone_tile, this);
		
		badgeImage = (ImageView)view.findViewById(R.id.badge_image);
		badgeImage.setOnClickListener(new BadgeListener());
		
		this.populateView();
		
	}
	
	private void populateView() {
		
		if(this.badgeImage != null && this.accomplishment != null) {
			
			// Without a milestone, the description is set to null.
			this.badgeImage.setContentDescription(this.accomplishment.milestone != null ? this.accomplishment.milestone.title + " badge" : null);
			
			if(accomplishment.milestone != null && accomplishment.milestone.imageRequest != null && accomplishment.milestone.imageRequest.url != null)
			{
				String imgUrl = ImageRequestUtil.returnCWImageUrl(accomplishment.milestone.imageRequest, 160);
				// With no usable URL no load starts, and a reused tile keeps the image it already
				// had.
				if(CommonUIUtils.isNullOrEmpty(imgUrl) == false) {
					Picasso.with(context)
						.load(imgUrl)
						.fit()
						.centerCrop()
						.into(badgeImage);
				}
			}
			
		}
		
	}
	
	/**
	 * Called when a benched tile is reused for another badge.
	 */
	public void setAccomplishment(Accomplishment _accomplishment) {
		this.accomplishment = _accomplishment;
		this.populateView();
	}
	
	private class BadgeListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			
			MessageObject mo = new MessageObject();
			mo.setMessageType("navigateBadgeDetail");
			HashMap<String, Object> payload = new HashMap<String, Object>();
			// Reads accomplishment at click time, so a reused tile sends its current milestone.
			payload.put("payloadDataKey", accomplishment.milestone);
			mo.setPayload(payload);
			MessageRouter.dispatchMessage(mo);
			
		}
		
	}

}
