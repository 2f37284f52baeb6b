/*
 * Row view for one news item, showing an HTML message, the publisher image, a page counter and a
 * horizontal ViewPager. The pager's pages are offer cards, badge tiles or collection tiles, chosen
 * by which list the item carries. displayLoadedView rebinds all of these whenever the item
 * changes, and it reattaches the tile's single OfferPagerAdapter so the pager rebuilds its pages
 * from the new item. OfferPageChangeListener keeps the counter in step with the selected page and
 * collapses neighbouring offer cards. Tap listeners dispatch navigateFriendDetail messages through
 * MessageRouter.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.fragment.SortableOfferCardFragment;
import com.elvivik.socsav.model.Friend;
import com.elvivik.socsav.model.NewNewsItem;
import com.elvivik.socsav.model.NewNewsItem.PublisherType;
import com.elvivik.socsav.model.Offer;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.ImageRequestUtil;
import com.elvivik.socsav.view.CircleTransformation;
import com.lanvenix.util.messaging.MessageObject;
import com.lanvenix.util.messaging.MessageRouter;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityFragmentListTile extends RelativeLayout {
	
	private Context context;
	private NewNewsItem newsItem;
	private ImageView newsItemImage;
	private TextView messageText;
	private TextView countText;
	private LayoutInflater inflater;
	private View view;
	private ViewPager offerPager;
	/**
	 * One adapter per tile. It reads the current newsItem field on every call, so rebinding only
	 * needs another setAdapter.
	 */
	private OfferPagerAdapter offerAdapter;
	/**
	 * Read from a boolean resource. It picks the page width in getPageWidth.
	 */
	private boolean isTablet;
	
	public ActivityFragmentListTile(Context _context, NewNewsItem ni) {

		super(_context);
		
		context = _context;
		newsItem = ni;
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.activity_fragment_list_tile, this);
		
		offerPager = (ViewPager)view.findViewById(R.id.offer_pager);
		
		messageText = (TextView)view.findViewById(R.id.message_text);
		CustomFontUtil fontUtil = new CustomFontUtil(_context);
		fontUtil.setLightTypeFace(messageText);
		
		newsItemImage = (ImageView)view.findViewById(R.id.news_item_image);
		
		countText = (TextView)view.findViewById(R.id.count_text);
		fontUtil.setLightTypeFace(countText);
		
		Resources res = getResources();
		isTablet = res.getBoolean(R.bool.isTablet);
		
		offerAdapter = new OfferPagerAdapter();
		
		this.displayLoadedView();

	}
	
	/**
	 * Called by the list adapter when this tile is recycled for another item.
	 */
	public void setNewsItem(NewNewsItem ni) {
		
		newsItem = ni;
		
		this.displayLoadedView();
		
	}
	
	private void displayLoadedView() {
		
		if(newsItem != null && offerPager != null) {
			
			if(offerAdapter == null) {
				offerAdapter = new OfferPagerAdapter();
			}
			
			// Setting the adapter again makes the pager discard its current pages and build new
			// ones from the new item, starting at the first page.
			offerPager.setAdapter(offerAdapter);
			
			messageText.setText(Html.fromHtml(newsItem.message));

			loadNewsItemImage();
			
			// The counter restarts at 1 to match the pager starting again at its first page.
			this.setCountText("1");
			
			// A fresh listener replaces the previous one, so the remembered scroll state starts
			// over for the new item.
			offerPager.setOnPageChangeListener(new OfferPageChangeListener());
			
			// Only items without collections or badges get a whole-tile click listener, and that
			// listener navigates only for friend publishers.
			if(newsItem.offerLists == null && newsItem.accomplishments == null && newsItem.offerLists == null) {
				view.setOnClickListener(new TileClickListener(newsItem.newsItemType));
			}

		}
		
	}
	
	/**
	 * Shows "current/total" for the first non-empty list among offers, collections and badges,
	 * e.g. "2/5" on the second of five offers, and sets a matching spoken description. If all
	 * three lists are empty the counter becomes INVISIBLE, which keeps its layout space.
	 */
	private void setCountText(String current) {
		
		if(newsItem.offers != null && newsItem.offers.size() > 0) {
			this.countText.setText(current + "/" + String.valueOf(newsItem.offers.size()));
			String desc = "showing offer " + current + "of " + newsItem.offers.size();
			if(newsItem.offers.size() > 1) {
				desc = desc + "swipe to view more";
			}
			this.countText.setContentDescription(desc);
			this.countText.setVisibility(View.VISIBLE);
		}
		else if(newsItem.offerLists != null && newsItem.offerLists.size() > 0) {
			this.countText.setText(current + "/" + String.valueOf(newsItem.offerLists.size()));
			String desc = "showing collection " + current + "of " + String.valueOf(newsItem.offerLists.size());
			if(newsItem.offerLists.size() > 1) {
				desc = desc + "swipe to view more";
			}
			this.countText.setContentDescription(desc);
			this.countText.setVisibility(View.VISIBLE);
		}
		else if(newsItem.accomplishments != null && newsItem.accomplishments.size() > 0) {
			this.countText.setText(current + "/" + String.valueOf(newsItem.accomplishments.size()));
			String desc = "showing badge " + current + "of " + String.valueOf(newsItem.accomplishments.size());
			if(newsItem.accomplishments.size() > 1) {
				desc = desc + "swipe to view more";
			}
			this.countText.setContentDescription(desc);
			this.countText.setVisibility(View.VISIBLE);
		}
		else {
			this.countText.setVisibility(View.INVISIBLE);
		}
		
	}
	
	private void loadNewsItemImage() {
		
		// Without a publisher image URL the previous image, listener and description are
		// cleared.
		if(newsItem.publisher != null && newsItem.publisher.getImageRequest() != null && newsItem.publisher.getImageRequest().url != null) {
			
			// Images accepted by isFBImage are loaded at "large" size with a circle crop. Others
			// go through returnCWImageUrl, with no crop or listener.
			boolean isFBImage = ImageRequestUtil.isFBImage(newsItem.publisher.getImageRequest());
			
			if(isFBImage == true) 
			{
				String fbUrl = ImageRequestUtil.returnFBImageUrl(newsItem.publisher.getImageRequest(), "large");
				
				if(CommonUIUtils.isNullOrEmpty(fbUrl) == false) 
				{
					Picasso.with(context)
						.load(fbUrl)
						.fit()
						.centerCrop()
						.transform(new CircleTransformation())
						.into(newsItemImage);
					
					// Only posts not made by the user link the image to the publisher's profile.
					// The user's own post gets a non-breaking-space description instead of the
					// friend text.
					if(newsItem.isUserPost() == false) 
					{
						String accessiblityText = context.getString(R.string.accessibility_activity_friend_image, newsItem.publisher.getName());
						newsItemImage.setContentDescription(accessiblityText);
						newsItemImage.setOnClickListener(new ActivityFragmentListTile.ProfileClickListener());
					}
					else {
						newsItemImage.setOnClickListener(null);
						newsItemImage.setClickable(false);
						newsItemImage.setContentDescription("\u00A0");
					}
					
				}
				
			}
			else {
				
				String req = ImageRequestUtil.returnCWImageUrl(newsItem.publisher.getImageRequest());
				
				if(CommonUIUtils.isNullOrEmpty(req) == false) 
				{
					Picasso.with(context)
					.load(req)
					.fit()
					.into(newsItemImage);
				}
				
				newsItemImage.setOnClickListener(null);
				newsItemImage.setClickable(false);
				newsItemImage.setContentDescription("\u00A0");
				
			}
			
		}
		else {
			// The pending load is cancelled first, so a request for the previous item cannot later
			// fill the cleared view.
			Picasso.with(context).cancelRequest(newsItemImage);
			newsItemImage.setImageDrawable(null);
			newsItemImage.setOnClickListener(null);
			newsItemImage.setClickable(false);
			newsItemImage.setContentDescription("\u00A0");
		}
		
	}
	
	/**
	 * Builds pager pages from the tile's current newsItem, in this order: offers, then badges,
	 * then collections. Destroyed badge and collection tiles are kept on benches and rebound by
	 * the next instantiateItem of the same kind. Offer cards and placeholder text views are
	 * discarded.
	 */
	private class OfferPagerAdapter extends PagerAdapter {
		
		/**
		 * Pools of removed tiles, one for badge pages and one for collection pages. Each pool is
		 * only filled by destroyItem and only drained by instantiateItem.
		 */
		private ArrayList<View> badgeBench = new ArrayList<View>();
		private ArrayList<View> collectionBench = new ArrayList<View>();
		
		public OfferPagerAdapter() {
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE marks every existing page as stale, so a data change rebuilds all
			// pages instead of keeping them.
			return POSITION_NONE;
		}
		
		@Override
		public int getCount() {
			// Uses the same order as instantiateItem. The result is 0 pages when all three lists
			// are null or empty.
			return (newsItem.offers != null && newsItem.offers.size() > 0) ? newsItem.offers.size() : (newsItem.accomplishments != null && newsItem.accomplishments.size() > 0) ? newsItem.accomplishments.size() : (newsItem.offerLists != null && newsItem.offerLists.size() > 0) ? newsItem.offerLists.size() : 0;
		}

		@Override
		public Object instantiateItem(View collection, int position) {

			View view;
			
			if(newsItem.offers != null && newsItem.offers.size() > 0) {
				
				Offer offer = newsItem.offers.get(position);
				// The page name depends on the publisher kind, per getOfferPageName.
				offer.pageName = getOfferPageName();
				OfferCard card = new OfferCard(context, offer, SortableOfferCardFragment.FRAGMENT_TYPE_ACTIVITY);
				view = card;
				// The tag lets OfferPageChangeListener find neighbours by index, e.g. pos2 and
				// pos4 around page 3. Only offer cards are tagged.
				card.setTag("pos" + position);
				((ViewPager) collection).addView(card, 0);
				card.setGravity(Gravity.CENTER_HORIZONTAL);
				
			}
			else if(newsItem.accomplishments != null && newsItem.accomplishments.size() > 0) {
				
				ActivityMilestoneTile tile;
				
				// reuse a previously destroyed tile when available
				if(badgeBench.size() > 0) {
					tile = (ActivityMilestoneTile)badgeBench.get(0);
					view = tile;
					badgeBench.remove(0);
					// A benched tile is reused and loads the badge for this position.
					tile.setAccomplishment(newsItem.accomplishments.get(position));
				}
				else {
					tile = new ActivityMilestoneTile(context, newsItem.accomplishments.get(position));
					view = tile;
				}
				
				((ViewPager) collection).addView(tile);
				tile.setGravity(Gravity.CENTER_HORIZONTAL);
				
			}
			else if(newsItem.offerLists != null && newsItem.offerLists.size() > 0) {
				
				ActivityCollectionTile tile;
				
				if(collectionBench.size() > 0) {
					tile = (ActivityCollectionTile)collectionBench.get(0);
					view = tile;
					collectionBench.remove(0);
					// A benched tile is reused and re-registers for this position's collection
					// image.
					tile.setCollection(newsItem.offerLists.get(position));
				}
				else {
					tile = new ActivityCollectionTile(context, newsItem.offerLists.get(position));
					view = tile;
				}
				
				((ViewPager) collection).addView(tile);
				tile.setGravity(Gravity.CENTER_HORIZONTAL);
				
			}
			else {
				
				// Placeholder for the case where all three lists are empty, which getCount reports
				// as zero pages.
				TextView tv = new TextView(context);
				tv.setText("no content");
				((ViewPager) collection).addView(tv);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				view = tv;
				
			}

			return view;
			
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			
			// Only badge and collection tiles go back onto benches. All other pages are just
			// removed.
			if(view instanceof OfferCard) {
				((ViewPager) collection).removeView((OfferCard) view);
			}
			else if(view instanceof TextView) {
				((ViewPager) collection).removeView((TextView) view);
			}
			else if(view instanceof ActivityMilestoneTile) {
				((ViewPager) collection).removeView((ActivityMilestoneTile) view);
				badgeBench.add((View)view);
			}
			else if(view instanceof ActivityCollectionTile) {
				((ViewPager) collection).removeView((ActivityCollectionTile) view);
				collectionBench.add((View)view);
			}
			else {
				((ViewPager) collection).removeView((View)view);
			}
			
		}    
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity check is
			// enough.
			return view == object;
		}
		
		@Override
		public void startUpdate(View arg0) {
			
		}

		@Override
		public void finishUpdate(View arg0) {
			
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}

		@Override
		public Parcelable saveState() {
			
			return null;
			
		}
		
		@Override
		public float getPageWidth(int position) {
			// A single page fills the width. With more pages, each takes 0.7 of the width on
			// tablets and 0.95 on phones, so the next page shows at the edge. For example, three
			// offers on a phone give pages 0.95 wide.
			return (this.getCount() == 1) ? (float) 1 : (isTablet == true) ? (float) .7 : (float) 0.95;
		}
		
	}
	
	/**
	 * Remembers the last scroll state. The counter updates only for selections that arrive while a
	 * scroll is settling, and the offer cards on either side of the selected page are collapsed.
	 */
	private class OfferPageChangeListener implements OnPageChangeListener {

		private int state;
		
		@Override
		public void onPageScrollStateChanged(int _state) {
			state = _state;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			
			// Selection index 2 during settling shows "3/n". A selection arriving in any other
			// state leaves the counter unchanged.
			if(state == ViewPager.SCROLL_STATE_SETTLING) {
				setCountText(String.valueOf(position + 1));
			}

			// Neighbours are found through the pos tags. Badge and collection pages carry none, so
			// nothing is collapsed for them.
			int previous = position - 1;
			int next = position + 1;
			View previousView = offerPager.findViewWithTag("pos" + previous);
			View nextView = offerPager.findViewWithTag("pos" + next);

			if(previousView != null && previousView instanceof OfferCard) {
				OfferCard prevCard = (OfferCard)previousView;
				if(prevCard != null) {
					prevCard.performCollapse();
				}
			}

			if(nextView != null && nextView instanceof OfferCard) {
				OfferCard nextCard = (OfferCard)nextView;
				if(nextCard != null) {
					nextCard.performCollapse();
				}
			}
			
		}
		
	}
	
	/**
	 * Dispatches navigateFriendDetail with the publisher request only when the current item's
	 * publisher type is friend. Other publishers get no action.
	 */
	private class TileClickListener implements OnClickListener {
		
		public TileClickListener(String _type) {
		
		}
		
		@Override
		public void onClick(View v) {

			if(newsItem.publisherType == PublisherType.friend) {
				MessageObject mo = new MessageObject();
				mo.setMessageType("navigateFriendDetail");
				HashMap<String, Object> payload = new HashMap<String, Object>();
				payload.put("payloadDataKey", newsItem.publisher.getPublisherRequest());
				mo.setPayload(payload);
				MessageRouter.dispatchMessage(mo);
			}
			
		}
		
	}
	
	/**
	 * Reads newsItem at click time, so a recycled tile navigates for its current item. Nothing is
	 * sent when the publisher has no publisher request.
	 */
	private class ProfileClickListener implements OnClickListener {
		
		@Override
		public void onClick(View v) {
			if(newsItem.publisher.getPublisherRequest() != null)
			{
				MessageObject mo = new MessageObject();
				mo.setMessageType("navigateFriendDetail");
				HashMap<String, Object> payload = new HashMap<String, Object>();
				payload.put("payloadDataKey", newsItem.publisher.getPublisherRequest());
				mo.setPayload(payload);
				MessageRouter.dispatchMessage(mo);
			}
		}
		
	}
	
	/**
	 * Checks in order: publisherType cartwheel, then the user's own post, then a Friend publisher.
	 * Anything else is labelled "unknown".
	 */
	private String getOfferPageName() {
		String pageName = "unknown";
		if(newsItem.publisherType == PublisherType.cartwheel) {
			pageName = "Recent Activity - CW Posts";
		}
		else if(newsItem.isUserPost() == true) {
			pageName = "Recent Activity - Users";
		}
		else if(newsItem.publisher instanceof Friend) {
			pageName = "Recent Activity - Friends";
		}
		return pageName;
	}
	
}
