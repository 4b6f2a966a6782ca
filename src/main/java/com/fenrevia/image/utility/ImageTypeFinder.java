/*
 * Classifies data by comparing its first eight bytes with the PNG signature; anything else,
 * shorter input included, is unknown.
 */
package com.fenrevia.image.utility;

import com.fenrevia.image.ImageFormat;

import java.util.Arrays;

public final class ImageTypeFinder {

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};

    private ImageTypeFinder() {
    }

    public static ImageFormat getImageType(final byte[] data) {
        final int n = PNG_SIGNATURE.length;
        // The length check keeps the ranged Arrays.equals from throwing on input under eight
        // bytes.
        if (data.length >= n && Arrays.equals(data, 0, n, PNG_SIGNATURE, 0, n)) {
            return ImageFormat.PNG_IMAGE;
        }
        return ImageFormat.UNKNOWN_IMAGE;
    }
}
