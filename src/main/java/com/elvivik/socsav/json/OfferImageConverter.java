/*
 * Decodes the response body into a bitmap and closes the stream afterwards, even when decoding
 * throws.
 */
package com.elvivik.socsav.json;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvenix.http.cache.Data;
import com.lanvenix.http.converter.IDataConverter;

import java.io.InputStream;

public class OfferImageConverter implements IDataConverter<Bitmap> {

	@Override
	public Bitmap convert(Data data) throws Exception {
        Bitmap result;
        InputStream is = data.getInputStream();
		try {
			// BitmapFactory returns null when the bytes are not a decodable image, and that null
			// is returned to the caller.
			result = BitmapFactory.decodeStream(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}
        return result;
	}

}
