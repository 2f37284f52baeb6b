/*
 * Grid adapter that shows each OfferList as a single image sized by its imageColumnSize. Size 1 is
 * one column tall by half the screen width; size 2 spans the grid's first two columns. The
 * ViewHolder in each row's tag remembers the column size, so a row is recycled only for an item of
 * the same size. Items of any other size get no layout change and no image.
 */
package com.elvivik.socsav.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.elvivik.socsav.R;
import com.elvivik.socsav.model.OfferList;
import com.elvivik.socsav.util.CommonUIUtils;
import com.elvivik.socsav.util.ImageRequestUtil;
import com.lanvenix.uberutils.UberLog;

import java.util.List;

public class CollectionAdapter extends BaseAdapter {

	private Context context;
	private List<OfferList> collections;

	public CollectionAdapter(Context _context, List<OfferList> _collections){
		context = _context;
		collections = _collections;
	}

	@Override
	public int getCount() {
		// A null list means no rows.
		return collections != null ? collections.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return collections != null && collections.get(position) != null ? collections.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
        // A different column size forces a fresh inflate, since layout params set for one size are
        // not undone for the other.
        if(convertView == null || ((ViewHolder) convertView.getTag()).columnSize != collections.get(position).imageColumnSize){
            convertView = LayoutInflater.from(context).inflate(R.layout.collection_image, parent, false);
            viewHolder = new ViewHolder();
			viewHolder.collectionImage = (ImageView) convertView.findViewById(R.id.collection_image);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

		OfferList collection = collections.get(position);
		viewHolder.columnSize = collection.imageColumnSize;

		//set the size of the view based on the imageColumnSize
		GridLayout.LayoutParams lps = (GridLayout.LayoutParams) viewHolder.collectionImage.getLayoutParams();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        String imgUrl = null;

		// Each case writes only its own fields, so a view is only reused for an item of the same
		// size.
		switch(collection.imageColumnSize) {
			case 1:
                // The height is half the display width, e.g. 540 px on a screen 1080 px wide; the
                // image is requested at 300.
                int dimen = dm.widthPixels / 2;
                lps.height = dimen;
				viewHolder.collectionImage.setLayoutParams(lps);
				imgUrl = ImageRequestUtil.returnCWImageUrl(collection.imageRequest, 300);
				break;
			case 2:
                imgUrl = ImageRequestUtil.returnCWImageUrl(collection.imageRequest, 963, 460);

				lps.width = ViewGroup.LayoutParams.FILL_PARENT;
				// Starts at column 0 and spans 2 columns; the image is requested at 963 by 460.
				lps.columnSpec = GridLayout.spec(0, 2);
				viewHolder.collectionImage.setLayoutParams(lps);
				break;
			default:
				break;
        }

        UberLog.d("CollectionAdapter img", imgUrl);

		// Only a non-empty URL is loaded, with a placeholder shown until the image arrives.
		if(!CommonUIUtils.isNullOrEmpty(imgUrl)) {
            Picasso.with(context).load(imgUrl).placeholder(R.drawable.collection_image_placeholder).into(viewHolder.collectionImage);
        }
		// The spoken label is the collection name followed by the tap prompt.
		viewHolder.collectionImage.setContentDescription(collection.name + " " + context.getString(R.string.accessibility_tap_open_prompt));
		return convertView;
	}

	static class ViewHolder{
		public ImageView collectionImage;
		public int columnSize;
	}

}
