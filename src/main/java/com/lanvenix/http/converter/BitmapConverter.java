/*
 * Exposes one shared instance of a converter whose whole behaviour comes from OfferImageConverter;
 * this class adds no code of its own.
 */
package com.lanvenix.http.converter;

import com.elvivik.socsav.json.OfferImageConverter;

/**
 * Decodes the response body into a Bitmap (null when the bytes are not an image), as OfferImageConverter does.
 */
public final class BitmapConverter extends OfferImageConverter {

    public static final BitmapConverter instance = new BitmapConverter();

    private BitmapConverter() {
    }
}
