/*
 * Decodes PNG bytes with javax.imageio and turns its null result for unreadable input into an
 * IOException.
 */
package com.fenrevia.image.png;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class PngDecoder {

    public BufferedImage read(final byte[] pngData) throws IOException {
        final BufferedImage img = ImageIO.read(new ByteArrayInputStream(pngData));
        // ImageIO.read returns null when no reader accepts the data.
        if (img == null) {
            throw new IOException("Not a valid PNG image");
        }
        return img;
    }
}
