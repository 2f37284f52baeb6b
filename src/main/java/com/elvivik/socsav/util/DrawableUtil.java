/*
 * Loads a drawable resource at a chosen density, asking for the next higher density bucket on
 * screens at least 600dp wide so tablets get sharper bitmaps. getOptimalDrawable picks the
 * density, then uses the platform call where it is available or decodes and scales the bitmap
 * itself.
 */
package com.elvivik.socsav.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

public class DrawableUtil {
	
	private static final int TABLET_WIDTH_DP_CUTOFF = 600;

    @SuppressLint("NewApi")
    public static final Drawable getOptimalDrawable(Context context, int resourceId){
        Resources localResources = context.getResources();
        DisplayMetrics localDisplayMetrics = localResources.getDisplayMetrics();
        // Width in dp is pixels divided by density; for example, 1200 px at density 2.0 gives 600
        // dp, which counts as a tablet.
        boolean isTablet = (localDisplayMetrics.widthPixels / localDisplayMetrics.density) >= TABLET_WIDTH_DP_CUTOFF;
        
        int density = isTablet
                ? getNextDensityUp(localDisplayMetrics.densityDpi)
                : localDisplayMetrics.densityDpi;

        Drawable result;
        // getDrawableForDensity exists from API 15 on, so older devices take the manual decode
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Just use the built-in method.
            result = context.getResources().getDrawableForDensity(resourceId, density);
        } else {
            // Decode the bitmap manually at the requested density.
            result = supportGetDrawableForDensity(context.getResources(), resourceId, density);
        }

        return result;
    }
	  
    /**
     * Maps a screen dpi to the next standard bucket, for example 160 to 240 and 240 to 320. 480
     * needs API 16 and 640 needs API 18, and any other case falls back to 320, such as 320 dpi
     * below API 16.
     */
    @SuppressLint("InlinedApi")
    private static final int getNextDensityUp(int dpi) {
    	if (dpi <= 120) return 160;
    	if (dpi <= 160) return 240;
    	if (dpi <=  240) return 320;
        if (Build.VERSION.SDK_INT >= 16 && dpi <= 320) return 480;
        if (Build.VERSION.SDK_INT >= 18 && dpi > 320) return 640;
        
        return 320;
	}

	private static final Drawable supportGetDrawableForDensity(final Resources res, final int resId, int density) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // decodeResource reads the asset for the screen's density and scales it by inTargetDensity /
        // inDensity, e.g. 480 requested on a 320 dpi screen scales by 3/2, so the drawable keeps
        // its size on screen.
        options.inDensity = res.getDisplayMetrics().densityDpi;
        options.inTargetDensity = density;
        options.inScaled = true;
        Bitmap bmp = BitmapFactory.decodeResource(res, resId, options);
        BitmapDrawable drawable = new BitmapDrawable(res, bmp);
        return drawable;
    }
	

}
