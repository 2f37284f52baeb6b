/*
 * List adapter that shows each Milestone as a badge row: a remotely loaded image, an upper-cased
 * bold title and an unlocked or locked status line. Rows are recycled through a ViewHolder kept in
 * the view's tag. Each row also gets a spoken content description built from the same strings.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.model.Milestone;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.CustomFontUtil;
import com.elvivik.socsav.util.ImageRequestUtil;

import java.util.List;

public class BadgeAdapter extends BaseAdapter {

	private Context context;
	private List<Milestone> badges;
	private CustomFontUtil customFontUtil;

	public BadgeAdapter(Context _context, List<Milestone> _badges) {
		context = _context;
		badges = _badges;
        customFontUtil = new CustomFontUtil(context);
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so no row views are requested.
		return badges != null ? badges.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return badges != null && badges.get(position) != null ? badges.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A row is inflated only when there is none to recycle; its child views are looked up once
		// and kept in the tag.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.badge, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.badge = (ImageView) convertView.findViewById(R.id.badge_image);
			viewHolder.title = (TextView) convertView.findViewById(R.id.badge_title);
			viewHolder.subTitle = (TextView) convertView.findViewById(R.id.badge_status);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Milestone badge = badges.get(position);

		// The image is requested at size 248 and loaded only when a non-empty URL comes back.
		String imgUrl = ImageRequestUtil.returnCWImageUrl(badge.imageRequest, 248);
        if(!CommonUIUtils.isNullOrEmpty(imgUrl)) {
            Picasso.with(context).load(imgUrl).fit().centerCrop().into(viewHolder.badge);
        }

		String name = badge.title;
        // A null title shows as empty text.
        customFontUtil.setViewBoldText(viewHolder.title, (name != null ? name.toUpperCase() : ""));

		if(badge.accomplished) {
			viewHolder.subTitle.setText(context.getString(R.string.badge_unlocked));
			// The description joins the formatted earned-title string, the status text, a period
			// and the tap hint; the else branch builds it the same way with the locked status.
			convertView.setContentDescription(context.getString(R.string.accessibility_milestone_earned_title, badge.title) + context.getString(R.string.badge_unlocked) + "." + context.getString(R.string.accessibility_badge_tap_info));
		} else {
			viewHolder.subTitle.setText(context.getString(R.string.badge_unlocks));
			convertView.setContentDescription(context.getString(R.string.accessibility_milestone_earned_title, badge.title) + context.getString(R.string.badge_unlocks) + "." + context.getString(R.string.accessibility_badge_tap_info));
		}
        customFontUtil.setBookTypeFace(viewHolder.subTitle);
		return convertView;
	}

	static class ViewHolder{
		public ImageView badge;
		public TextView title;
		public TextView subTitle;
	}
}
