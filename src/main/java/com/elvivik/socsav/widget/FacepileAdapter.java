/*
 * Supplies one square image view per friend, loading each friend's picture with Picasso into a
 * reused or new ImageView. The count is 0 until a list is set, and item ids are the positions.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.model.Friend;
import com.lanvenix.widget.ChangeAlphaOnPressedTouchListener;

import java.util.List;

public class FacepileAdapter extends BaseAdapter {
    private final Context context;

    private List<Friend> friends;

    public FacepileAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Friend> friends) {
        this.friends = friends;
    }

    @Override
    public int getCount() {
        return friends == null ? 0 : friends.size();
    }

    @Override
    public Friend getItem(int position) {
        return friends == null ? null : friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView v = inflateOrConvertView(convertView);

        Friend f = getItem(position);
        // The picture type placeholder in the request URL is set to normal before loading.
        String friendURL = f.getImageRequest().url.replace("${fbPictureType}", "normal");

        // fit() sizes the image to the view's bounds and centerCrop() fills them, cropping the
        // overflow.
        Picasso.with(context).load(friendURL).fit().centerCrop().into(v);

        // only entries with a friend request get a content description
        if (f.friendRequest != null) {
            // Uses the friend's name when present, otherwise a generic description.
            v.setContentDescription(f.getName() != null ?
                    context.getString(R.string.accessibility_profile_image_button, f.getName())
                    : context.getString(R.string.accessibility_fallback_profile_image_button));
        } else {
            // Cleared so a reused view does not keep its previous friend's description.
            v.setContentDescription(null);
        }

        return v;
    }

    /**
     * A convert view is reused only when it is an ImageView; new views get a press alpha listener,
     * center crop scaling and fixed 200 by 200 params.
     */
    private ImageView inflateOrConvertView(View convertView) {
        ImageView v;

        if (convertView != null && convertView instanceof ImageView) {
            v = (ImageView)convertView;
        } else {
            v = new ImageView(context);

            v.setOnTouchListener(new ChangeAlphaOnPressedTouchListener(204));
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setLayoutParams(new LinearLayout.LayoutParams(200, 200));
        }

        return v;
    }
}
