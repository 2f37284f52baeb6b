/*
 * A RelativeLayout that fills itself from the friends_thumbnail_view layout. Each of the three
 * constructors, matching the standard View constructor forms for code and XML inflation, inflates
 * the same layout with this view as root. The inflated children therefore become direct content of
 * this view.
 */
package com.elvivik.socsav.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.elvivik.socsav.R;

public class FriendsThumbnailView extends RelativeLayout {

    public FriendsThumbnailView(Context context) {
        super(context);

        LayoutInflater mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.friends_thumbnail_view, this);
    }

    public FriendsThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.friends_thumbnail_view, this);
    }

    public FriendsThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.friends_thumbnail_view, this);
    }
}
