package com.lanvenix.http.converter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvenix.http.cache.Data;

import java.io.InputStream;

/**
 * Decodes the response body into a Bitmap; null when the bytes are not an image.
 */
public final class BitmapConverter implements IDataConverter<Bitmap> {

    public static final BitmapConverter instance = new BitmapConverter();

    private BitmapConverter() {
    }

    @Override
    public Bitmap convert(Data data) throws Exception {
        final InputStream is = data.getInputStream();
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
}
