package com.fenrevia.image;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

/**
 * Test inputs made with javax.imageio, and the pixel comparison the tests share.
 */
public final class TestImages {

    private TestImages() {
    }

    /** A 5 x 3 image of a few colours, some of them translucent where the type has alpha. */
    public static BufferedImage sample(final int type) {
        // With 5 colours and width 5, (x + y) % 5 puts all five in every row, shifted by one per
        // row.
        return paint(new BufferedImage(5, 3, type));
    }

    /** Paints the sample's colours on the whole image. */
    public static BufferedImage paint(final BufferedImage img) {
        // 0x80ff0000 is half-transparent red and 0x000000ff fully transparent blue; on a type
        // without alpha, setRGB drops the alpha.
        final int[] colours = {0x80ff0000, 0xff00ff00, 0x000000ff, 0xffffffff, 0xff000000};
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, colours[(x + y) % colours.length]);
            }
        }
        return img;
    }

    /** The image written by javax.imageio in the given format, not interlaced. */
    public static byte[] encode(final BufferedImage img, final String format) throws IOException {
        // Takes the first writer for the format; next() throws NoSuchElementException if there is
        // none.
        final ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        final ImageWriteParam param = writer.getDefaultWriteParam();
        // Non-progressive, so GIF output is not interlaced and tests of plain row order get plain
        // rows.
        if (param.canWriteProgressive()) {
            param.setProgressiveMode(ImageWriteParam.MODE_DISABLED);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(img, null, null), param);
        }
        // Disposed after the stream is closed, which has flushed all bytes into out.
        writer.dispose();
        return out.toByteArray();
    }

    /** How many of this process's file descriptors are open on the file; 0 where /proc/self/fd is not there. */
    public static long openHandles(final File file) throws IOException {
        final Path fds = Path.of("/proc/self/fd");
        // Where /proc is absent the handle check always sees 0, so it tests closing only on
        // systems that have it.
        if (!Files.isDirectory(fds)) {
            return 0;
        }
        // The descriptors' links point at real paths, so the file's own path is resolved to match;
        // it must exist.
        final Path target = file.toPath().toRealPath();
        try (Stream<Path> list = Files.list(fds)) {
            return list.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (final IOException e) {
                    // A descriptor closed between listing and reading its link is not counted.
                    return false;
                }
            }).count();
        }
    }

    public static void assertSamePixels(final BufferedImage expected, final BufferedImage actual) {
        final int w = expected.getWidth();
        final int h = expected.getHeight();
        // Sizes are compared first so the pixel read stays in range; getRGB gives default ARGB, so
        // images of different types compare by colour.
        assertArrayEquals(new int[]{w, h}, new int[]{actual.getWidth(), actual.getHeight()});
        assertArrayEquals(expected.getRGB(0, 0, w, h, null, 0, w), actual.getRGB(0, 0, w, h, null, 0, w));
    }
}
