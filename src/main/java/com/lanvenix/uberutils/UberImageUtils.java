package com.lanvenix.uberutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * 
 * Utility class for creating some common images.
 * 
 */
public class UberImageUtils {

	/**
	 * Scales to exactly newWidth by newHeight, ignoring aspect ratio. For example, 200x100 asked
	 * for 50x50 scales by 0.25 and 0.5. The final false turns off bilinear filtering.
	 */
	public static Bitmap getResizedBitMap(final Context context, final int newWidth,
			final int newHeight, final int resourceId) {

		// First get the original image
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
				resourceId);

		// Then resize and return it
		int width = bm.getWidth();
		int height = bm.getHeight();
		// The cast comes before the division; integer division would give 0 for any downscale,
		// such as 50 / 200.
		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap scaledBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);

		return scaledBitmap;
	}

	/**
	 * 
	 * This takes squares an image. If the image is a rectangle, the image will
	 * be square and centered. This is useful for profile / thumbnail type
	 * images.
	 * 
	 * 
	 * @param origImage
	 *            The original image
	 * 
	 * @return The square image
	 */
	public static Bitmap getSquareImage(final Bitmap origImage) {
        // An already square image is returned as the same object, not a copy.
        Bitmap result = origImage;
        if (origImage.getWidth() != origImage.getHeight()) {
            // Have to create a new square image
            if (origImage.getWidth() > origImage.getHeight()) {
                // Crops the centre: for 300x200 the excess of 100 is halved, so the crop starts at
                // x = 50 and is 200x200. An odd excess rounds down, leaving the extra pixel on the
                // right.
                int blah = origImage.getWidth() - origImage.getHeight();
                result = Bitmap.createBitmap(origImage, blah / 2, 0,
                        origImage.getHeight(), origImage.getHeight());
            } else {
                int blah = origImage.getHeight() - origImage.getWidth();
                result = Bitmap.createBitmap(origImage, 0, blah / 2, origImage.getWidth(),
                        origImage.getWidth());
            }
        }
        return result;
	}

	/**
	 * 
	 * This copies an image onto a canvas one pixel larger on each side and
	 * rounds its corners with the given rounding radius.
	 * 
	 * 
	 * @param origImage
	 *            The original image
	 * 
	 * @param cornerAmount
	 *            The X and Y rounding radius
	 * @return The rounded image
	 */
	public static Bitmap getRoundedImage(final Bitmap origImage, float cornerAmount) {

		// calculate the output size based on user input
		int w = origImage.getWidth() + 2;
		// There is one pixel of transparent padding on each side, since the image is drawn at (1,
		// 1). A 100x80 input gives 102x82.
		int h = origImage.getHeight() + 2;
		Bitmap rounder = Bitmap.createBitmap(w, h,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rounder);

		// create the rounded mask
		Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		xferPaint.setColor(Color.BLACK);
		canvas.drawRoundRect(new RectF(0, 0, w, h), cornerAmount,
				cornerAmount, xferPaint);

		// now copy the bitmap with the imposed XferMode
		Bitmap finishedImage = Bitmap.createBitmap(w, h,
				Bitmap.Config.ARGB_8888);
		// DST_IN keeps the image only where the mask is opaque, so everything outside the rounded
		// rectangle becomes transparent.
		canvas = new Canvas(finishedImage);

		// draw the bitmap
		canvas.drawBitmap(origImage, 1, 1, null);

		// set the mode
		xferPaint.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.DST_IN));

		// draw the imposed bitmap
		canvas.drawBitmap(rounder, 0, 0, xferPaint);

		return finishedImage;
	}
	
	
}
