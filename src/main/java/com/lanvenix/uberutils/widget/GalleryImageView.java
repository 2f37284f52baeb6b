package com.lanvenix.uberutils.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image view whose own layout requests never reach its parents; only this view gets laid out
 * again.
 */
public class GalleryImageView extends ImageView {

	public GalleryImageView(Context context) {
		super(context);
	}
	
	/** Marks this view for layout without propagating the request to its parents */
	@Override
	public void requestLayout() {
		forceLayout();
	}	
}
