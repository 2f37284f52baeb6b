/*
 * Decodes the body into a String by draining the data's reader in 4096-character chunks. The
 * reader is always closed, even when reading fails.
 */
package com.lanvenix.http.converter;

import com.lanvenix.http.cache.Data;

import java.io.InputStreamReader;

/**
 * Returns the response body as text, decoded with the data's encoding.
 */
public final class TextConverter implements IDataConverter<String> {

    public static final TextConverter instance = new TextConverter();

    private TextConverter() {
    }

    @Override
    public String convert(Data data) throws Exception {
        final InputStreamReader reader = data.getInputStreamReader();
        try {
            final StringBuilder text = new StringBuilder();
            final char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        } finally {
            // Closing the reader also closes the body stream under it, so each convert call
            // consumes a fresh stream from getInputStreamReader.
            reader.close();
        }
    }
}
