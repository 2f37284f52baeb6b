/*
 * Crops a bitmap to a circle whose diameter is the smaller side. It draws a circle on a new square
 * bitmap with a shader that samples the source, shifted so the cropped square is centred.
 */
package com.elvivik.socsav.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the centered square of a bitmap to a circle, for avatars.
 */
public class CircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // For a 300x200 source, size is 200 and radius 100, and the translate below shifts the
        // source 50 px left and 0 px up.
        int size = Math.min(source.getWidth(), source.getHeight());
        float radius = size / 2f;

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Moves the centre of the source onto the centre of the square.
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // CLAMP never shows here, because the circle lies entirely inside the translated source.
        new Canvas(result).drawCircle(radius, radius, radius, paint);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso puts this key in its cache key, so every instance shares one cached result per
        // image.
        return "circle";
    }
}
