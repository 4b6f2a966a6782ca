/*
 * Decodes a BMP into a BufferedImage through a little-endian DataReader. It reads the info header
 * fields at fixed offsets, then any palette, then each padded row from the bottom up, and getPixel
 * turns each pixel into an RGB or ARGB value.
 */
package com.fenrevia.image.bmp;

import com.fenrevia.image.utility.DataByteLittle;
import com.fenrevia.image.utility.DataReader;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Decodes an uncompressed BMP of 1, 4, 8, 24 or 32 bits per pixel, rows stored bottom-up.
 */
public class BmpDecoder {

    public BufferedImage read(final byte[] bmpData) throws IOException {
        final DataReader reader = new DataByteLittle(bmpData);

        // Offset 14 skips the file header; the info header opens with its own size, then width and
        // height.
        reader.moveTo(14);
        final int headerSize = reader.getU32();
        final int width = reader.getU32();
        final int height = reader.getU32();
        // Colour planes, read only to step past them.
        reader.getU16();
        final int bpp = reader.getU16();
        final int compression = reader.getU32();
        // Offset 46 is the info header's colour count, where 0 means a full palette of 2^bpp
        // entries.
        reader.moveTo(46);
        final int nColors = reader.getU32();

        if (compression != 0 || (bpp != 1 && bpp != 4 && bpp != 8 && bpp != 24 && bpp != 32)) {
            throw new IOException("Unsupported BMP image: " + bpp + " bits per pixel, compression " + compression);
        }

        // The palette follows the info header, whose length varies, so headerSize places it.
        reader.moveTo(14 + headerSize);
        // Example: bpp 4 with nColors 0 gives 16 entries; bpp 24 or 32 reads none.
        final int[] palette = new int[bpp > 8 ? 0 : nColors == 0 ? 1 << bpp : nColors];
        for (int i = 0; i < palette.length; i++) {
            // Entries are blue, green, red, reserved, so masking the top byte of the little-endian
            // value leaves 0xRRGGBB.
            palette[i] = reader.getU32() & 0xffffff;
        }

        final BufferedImage img = new BufferedImage(width, height, bpp == 32 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        // Rows pad to 4 bytes: width 5 at 24 bits gives (120 + 31) / 32 * 4 = 16 bytes, one of
        // padding.
        final byte[] row = new byte[(width * bpp + 31) / 32 * 4];

        // The first stored row is the bottom one, so it fills y = height - 1.
        for (int y = height - 1; y >= 0; y--) {
            reader.read(row);
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, getPixel(row, x, bpp, palette));
            }
        }
        return img;
    }

    private static int getPixel(final byte[] row, final int x, final int bpp, final int[] palette) {
        switch (bpp) {
            case 32:
                // Bytes are blue, green, red, alpha, giving 0xAARRGGBB.
                return (row[x * 4] & 0xff) | (row[x * 4 + 1] & 0xff) << 8 | (row[x * 4 + 2] & 0xff) << 16 | (row[x * 4 + 3] & 0xff) << 24;
            case 24:
                return (row[x * 3] & 0xff) | (row[x * 3 + 1] & 0xff) << 8 | (row[x * 3 + 2] & 0xff) << 16;
            default:
                // Sub-byte pixels pack from the high bits: at 4 bits, x = 3 gives bit 12, byte 1,
                // shift 8 - 4 - 4 = 0, so the low nibble.
                final int bit = x * bpp;
                final int index = (row[bit >> 3] & 0xff) >> (8 - bpp - (bit & 7)) & ((1 << bpp) - 1);
                return palette[index];
        }
    }
}
