/*
 * Shows each milestone as a badge image with a press alpha effect and a description naming the
 * milestone's title. The count is 0 until a list is set, and item ids are the positions.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.model.Milestone;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.ImageRequestUtil;
import com.lanvenix.widget.ChangeAlphaOnPressedTouchListener;

import java.util.List;

public class FriendBadgeAdapter extends BaseAdapter {

    private List<Milestone> milestones;

    private Context context;

    public FriendBadgeAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Milestone> milestones) {
        this.milestones = milestones;
    }

    @Override
    public int getCount() {
        return milestones != null ? milestones.size() : 0;
    }

    @Override
    public Milestone getItem(int position) {
        return milestones != null ? milestones.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new ImageView is built on every call; the convert view is not reused.
        ImageView badge = new ImageView(context);

        Milestone milestone = milestones.get(position);

        badge.setContentDescription(context.getString(R.string.accessibility_milestone_earned_title, milestone.title));

        // The URL comes from ImageRequestUtil for the milestone's image request; when it is null
        // or empty no load starts and the badge stays blank.
        String imgUrl = ImageRequestUtil.returnCWImageUrl(milestone.imageRequest, 80);

        if (!CommonUIUtils.isNullOrEmpty(imgUrl)) {
            Picasso.with(context).load(imgUrl).fit().centerCrop().into(badge);
        }

        // Pressing the badge changes its alpha.
        badge.setOnTouchListener(new ChangeAlphaOnPressedTouchListener(160));

        return badge;
    }
}
