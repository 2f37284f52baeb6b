package com.elvivik.socsav.span;

import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Class used to display a URLSpan in a TextView (or a view that uses spans) without affecting the color of the URL.
 * Only the underline is applied to the link text.
 */
public class NoColorURLSpan extends URLSpan {

	public NoColorURLSpan(String url) {
		super(url);
	}

	public NoColorURLSpan(Parcel src) {
		super(src);
	}

	/**
	 * Does not call super, which would also set the link color; only the underline is applied, so
	 * the text keeps its own color.
	 */
	@Override
	public void updateDrawState( TextPaint ds ) {
		ds.setUnderlineText(true);
	}

}
