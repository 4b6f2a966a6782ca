/*
 * Checks IcoDecoder on ICO files built in memory around one image. It covers a PNG entry keeping
 * alpha, BMP entries at 32, 24, 8, 1 and 4 bits, the size alone from bytes and file, and
 * IOException for a GIF or an entry longer than the data.
 */
package com.fenrevia.image.ico;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static com.fenrevia.image.TestImages.assertSamePixels;
import static com.fenrevia.image.TestImages.encode;
import static com.fenrevia.image.TestImages.paint;
import static com.fenrevia.image.TestImages.sample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IcoDecoderTest {

    /** An ICO file whose one directory entry describes the given data. */
    private static byte[] ico(final byte[] entry, final int nPalColor, final int bpp) {
        // A 6-byte header plus one 16-byte directory entry makes 22, which is also where the
        // entry's data starts.
        final ByteBuffer buffer = ByteBuffer.allocate(22 + entry.length).order(ByteOrder.LITTLE_ENDIAN);
        // Reserved 0, type 1 for an icon, one image.
        buffer.putShort((short) 0).putShort((short) 1).putShort((short) 1);
        // Width 5 and height 3 as single bytes, then the palette count and a reserved 0; a count
        // above 255 would wrap.
        buffer.put((byte) 5).put((byte) 3).put((byte) nPalColor).put((byte) 0);
        // One colour plane, bits per pixel, the data's length and its offset 22.
        buffer.putShort((short) 1).putShort((short) bpp).putInt(entry.length).putInt(22);
        return buffer.put(entry).array();
    }

    @Test
    void decodesPngEntryKeepingAlpha(@TempDir final Path dir) throws Exception {
        final BufferedImage source = sample(BufferedImage.TYPE_INT_ARGB);
        final byte[] ico = ico(encode(source, "png"), 0, 32);
        final BufferedImage img = new IcoDecoder().read(ico);
        // Translucent and fully transparent pixels must come back unchanged, in TYPE_INT_ARGB.
        assertEquals(BufferedImage.TYPE_INT_ARGB, img.getType());
        assertSamePixels(source, img);
        // The file path must give the same pixels as the byte path.
        assertSamePixels(source, new IcoDecoder().read(Files.write(dir.resolve("a.ico"), ico).toFile()));
    }

    @Test
    void decodesBmpEntries() throws Exception {
        // 32 bits by hand: the info header with the icon's doubled height, then rows bottom-up of blue, green, red, alpha
        final BufferedImage argb = sample(BufferedImage.TYPE_INT_ARGB);
        // A 40-byte info header plus 5 x 3 pixels of 4 bytes; 32-bit rows need no padding.
        final ByteBuffer dib = ByteBuffer.allocate(40 + 5 * 3 * 4).order(ByteOrder.LITTLE_ENDIAN);
        // Compression and colour count stay zero from allocate; position(40) moves on to the
        // pixels.
        dib.putInt(40).putInt(5).putInt(6).putShort((short) 1).putShort((short) 32).position(40);
        for (int y = 2; y >= 0; y--) {
            for (int x = 0; x < 5; x++) {
                dib.putInt(argb.getRGB(x, y));
            }
        }
        // assertSamePixels also checks the size, so the decoded image must be 5 x 3, not the
        // header's 6 rows.
        assertSamePixels(argb, new IcoDecoder().read(ico(dib.array(), 0, 32)));

        // javax.imageio writes 4 bits and a palette of 5 colours for this one, the count being the icon's
        final IndexColorModel fiveColours = new IndexColorModel(4, 5, new byte[]{-1, 0, 0, -1, 0}, new byte[]{0, -1, 0, -1, 0}, new byte[]{0, 0, -1, -1, 0});
        // Each case is the source, the directory's palette count and its bits per pixel;
        // TYPE_BYTE_BINARY defaults to 1-bit black and white, hence a count of 2.
        final Object[][] cases = {{sample(BufferedImage.TYPE_INT_RGB), 0, 24}, {sample(BufferedImage.TYPE_BYTE_INDEXED), 0, 8},
                {sample(BufferedImage.TYPE_BYTE_BINARY), 2, 1}, {paint(new BufferedImage(5, 3, BufferedImage.TYPE_BYTE_BINARY, fiveColours)), 5, 4}};
        for (final Object[] c : cases) {
            final BufferedImage source = (BufferedImage) c[0];
            // javax.imageio writes a whole BMP file; copying from byte 14 drops the file header,
            // since an ICO entry holds the info header onward.
            final byte[] bmp = encode(source, "bmp");
            assertSamePixels(source, new IcoDecoder().read(ico(Arrays.copyOfRange(bmp, 14, bmp.length), (int) c[1], (int) c[2])));
        }
    }

    @Test
    void readsDimensionFromBytesAndFile(@TempDir final Path dir) throws Exception {
        final byte[] ico = ico(encode(sample(BufferedImage.TYPE_INT_ARGB), "png"), 0, 32);
        assertEquals(new Rectangle(5, 3), new IcoDecoder().readDimension(ico));
        assertEquals(new Rectangle(5, 3), new IcoDecoder().readDimension(Files.write(dir.resolve("a.ico"), ico).toFile()));
    }

    @Test
    void rejectsDataThatIsNotAnIcoOrRunsPastTheEnd() throws Exception {
        // GIF bytes must fail with an IOException.
        assertThrows(IOException.class, () -> new IcoDecoder().read(encode(sample(BufferedImage.TYPE_INT_RGB), "gif")));
        // Eight zero bytes as the entry, with length 8 at offset 22, so the data ends exactly at
        // the entry's end.
        final byte[] ico = ico(new byte[8], 0, 32);
        ico[14] = 9; // the entry's length, one byte more than the data holds
        // The one-byte overrun must raise an IOException.
        assertThrows(IOException.class, () -> new IcoDecoder().read(ico));
    }
}
