/*
 * Checks GifDecoder against GIFs written by javax.imageio. It covers pixels and image type from
 * bytes and from a file, that reading a file leaves no descriptor open, a sorted-palette flag,
 * interlaced rows, the size alone, and IOException for PNG or truncated data.
 */
package com.fenrevia.image.gif;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static com.fenrevia.image.TestImages.assertSamePixels;
import static com.fenrevia.image.TestImages.encode;
import static com.fenrevia.image.TestImages.openHandles;
import static com.fenrevia.image.TestImages.paint;
import static com.fenrevia.image.TestImages.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GifDecoderTest {

    /**
     * In TYPE_INT_RGB the sample's translucent colours lose their alpha, so each pixel can survive
     * the GIF round trip exactly.
     */
    private final BufferedImage source = sample(BufferedImage.TYPE_INT_RGB);

    @Test
    void decodesFromBytesAndFile(@TempDir final Path dir) throws Exception {
        final byte[] gif = encode(source, "gif");
        final BufferedImage fromBytes = new GifDecoder().read(gif);
        // The decoder must return TYPE_INT_RGB.
        assertEquals(BufferedImage.TYPE_INT_RGB, fromBytes.getType());
        assertSamePixels(source, fromBytes);

        final File file = Files.write(dir.resolve("a.gif"), gif).toFile();
        assertSamePixels(source, new GifDecoder().read(file));
        // openHandles reads /proc/self/fd, so where that is absent this check passes regardless.
        assertEquals(0, openHandles(file));

        gif[10] |= 0x08; // marks the global colour table sorted
        // The sort flag must not change decoding; the pixels still match.
        assertSamePixels(source, new GifDecoder().read(gif));
    }

    @Test
    void decodesInterlacedRowsInPassOrder() throws Exception {
        // Eight rows give each of the four interlace passes at least one row.
        final BufferedImage tall = paint(new BufferedImage(5, 8, BufferedImage.TYPE_INT_RGB));
        final ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(tall, "gif", gif); // javax.imageio interlaces by default: rows 0, 4, 2, 6, then the odd ones
        assertSamePixels(tall, new GifDecoder().read(gif.toByteArray()));
    }

    @Test
    void readsDimensionFromBytesAndFile(@TempDir final Path dir) throws Exception {
        final byte[] gif = encode(source, "gif");
        final File file = Files.write(dir.resolve("a.gif"), gif).toFile();
        // The size comes back as a Rectangle at 0, 0.
        assertEquals(new Rectangle(5, 3), new GifDecoder().readDimension(gif));
        assertEquals(new Rectangle(5, 3), new GifDecoder().readDimension(file));
    }

    @Test
    void rejectsDataThatIsNotAGifOrIsTruncated() throws Exception {
        final byte[] gif = encode(source, "gif");
        // Both failures must surface as IOException, not as another exception.
        assertThrows(IOException.class, () -> new GifDecoder().read(encode(source, "png")));
        // Dropping the last 4 bytes leaves the data short of its end.
        assertThrows(IOException.class, () -> new GifDecoder().read(Arrays.copyOf(gif, gif.length - 4)));
    }
}
