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
 * Two layers: a gradient strip along the top at its own intrinsic height, and a repeating pattern
 * below it.
 */
public class FadeHeaderDrawable extends LayerDrawable {

    public FadeHeaderDrawable(Resources resources) {
        super(createLayers(resources));
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Padding always 0.
        padding.set(0, 0, 0, 0);
        return false;
    }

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
     * Example: bounds 0..300 with a 40px gradient give the top layer rows 0..40 and the bottom
     * layer rows 40..300.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {

        // "Height" of the top drawable is from the drawable's intrinsic height.
        final Drawable topDrawable = getDrawable(0);
        // Indexes 0 and 1 follow the order in createLayers.
        final Drawable bottomDrawable = getDrawable(1);

        // "Width" of the top will be the entire width, capping the height off the intrinsic setting.
        topDrawable.setBounds(bounds.left, bounds.top, bounds.right,
                Math.min(bounds.bottom, bounds.top + topDrawable.getIntrinsicHeight()));

        // The bottom layer will be bound with its top being at the end of the top layer.
        bottomDrawable.setBounds(bounds.left, bounds.top + topDrawable.getIntrinsicHeight(),
                bounds.right, bounds.bottom);
    }

    private static Drawable[] createLayers(Resources resources) {
        final BitmapDrawable topDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.pattern_gradient);
        // Horizontal tiling only. The vertical extent comes from the bounds set in onBoundsChange.
        topDrawable.setTileModeXY(Shader.TileMode.REPEAT, null);

        final BitmapDrawable bottomDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.pattern_repeat);
        bottomDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // The array order fixes both the draw order and the indexes read in onBoundsChange.
        final Drawable[] drawables = { topDrawable, bottomDrawable };
        return drawables;
    }
}
