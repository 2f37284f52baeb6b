package com.elvivik.socsav.customview;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.ViewGroup;

import com.elvivik.socsav.R;

/**
 * <p>A custom drawable that provides a crosshatch header pattern. It repeats the pattern horizontally and clamps it
 * vertically.</p>
 */
public class CrosshatchHeaderDrawable extends LayerDrawable {

    /**
     * A single-layer LayerDrawable holding the tiled crosshatch bitmap.
     */
    public CrosshatchHeaderDrawable(Resources resources) {
        super(createDrawable(resources));
    }

    /**
     * Returning false reports that this drawable adds no padding to the view that hosts it.
     */
    @Override
    public boolean getPadding(Rect padding) {
        // Padding always 0.
        padding.set(0, 0, 0, 0);
        return false;
    }

    /**
     * MATCH_PARENT is -1, which a Drawable reports when it has no intrinsic size. The view's
     * bounds then decide the size.
     */
    @Override
    public int getIntrinsicHeight() {
        // Fill parent for height.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Fill parent for width.
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * <p>Prepares the drawable and drawable resources for this custom drawable.</p>
     *
     * @param resources Resources used to access drawable resources.
     * @return Drawable to use for this custom drawable.
     */
    private static final Drawable[] createDrawable(final Resources resources) {
        // Repeat the pattern horizontally only; clamp it vertically.
        final BitmapDrawable drawable = (BitmapDrawable) resources.getDrawable(R.drawable.crosshatch_pattern);
        // With CLAMP, the last pixel row stretches downward when the bounds are taller than the
        // bitmap.
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        // The cast requires the resource to be a bitmap. Any other drawable type throws
        // ClassCastException.
        return new Drawable[] { drawable };
    }
}
