/*
 * Binds offer lists to featured item views, showing each list's image at a size fixed at
 * construction.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.elvivik.socsav.R;
import com.elvivik.socsav.model.OfferList;
import com.elvivik.socsav.util.http.ImageRequestBitmapLoadTask;

public class FeaturedListAdapter extends AListAdapter<OfferList> {

    private Context context;
    private Point offerListImageSize;
    private boolean useLifo;

    public FeaturedListAdapter(Context context, Point imageSize) {
        // useLifo defaults to false.
        this(context, imageSize, false);
    }

    public FeaturedListAdapter(Context context, Point imageSize, boolean useLifo) {
        this.context = context;
        this.offerListImageSize = imageSize;
        this.useLifo = useLifo;
    }

    @Override
    protected View getView(int position, View convertView) {
        OfferList list = getItem(position);
        View v = convertView;

        // A convert view is reused as is; otherwise the item layout is inflated without a parent.
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.featured_list_item, null);
        }

        ImageView imageView = (ImageView)v.findViewById(R.id.offer_list_image);
        // Each bind starts a load at the configured width and height, passing useLifo through
        // unchanged; the list name describes the image for accessibility.
        ImageRequestBitmapLoadTask.loadListBitmapIntoView(list.imageRequest, imageView, offerListImageSize.x, offerListImageSize.y, useLifo);
        imageView.setContentDescription(list.name);

        return v;
    }

}
