package com.fenrevia.image;

import java.awt.image.BufferedImage;

public abstract class JDeliImage {

    /**
     * Returns the image's pixels in an int-packed image: TYPE_INT_ARGB where its colour model has alpha,
     * else TYPE_INT_RGB. An image already of one of those types, or null, comes back as it is.
     */
    protected BufferedImage optimiseImage(final BufferedImage image) {
        if (image == null || image.getType() == BufferedImage.TYPE_INT_ARGB || image.getType() == BufferedImage.TYPE_INT_RGB) {
            return image;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        // Alpha is kept only where the source colour model has it, so opaque inputs get no alpha
        // channel.
        final int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;

        final BufferedImage optimised = new BufferedImage(width, height, type);
        // One bulk copy through default ARGB ints; the temporary array holds width * height
        // values, 60000 for 200 x 300.
        optimised.setRGB(0, 0, width, height, image.getRGB(0, 0, width, height, null, 0, width), 0, width);
        return optimised;
    }
}
