/*
 * Decodes the first image frame of a GIF stream into an indexed-colour BufferedImage the size of
 * the logical screen. Both read methods wrap the input in a little-endian DataReader and call
 * getBufferedImage. That method checks the signature, loads the global colour table and skips
 * extension blocks. At the first image descriptor it decodes the LZW data through decompress,
 * which pulls sub-blocks via getBlock and seeds its table with setSuffixes, then copies the rows
 * into place. The readDimension methods only check the signature and read the screen width and
 * height. The rr/gg/bb palette arrays are shared: a local colour table overwrites the global
 * entries in place.
 */
package com.fenrevia.image.gif;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.utility.DataByteLittle;
import com.fenrevia.image.utility.DataFileLittle;
import com.fenrevia.image.utility.DataReader;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;

public class GifDecoder extends JDeliImage implements Decoder {

    @Override
    public BufferedImage read(final byte[] gifData) throws IOException {
        // The decoded frame goes through the inherited optimiseImage; getBufferedImage returns
        // null when the stream holds no image descriptor.
        return optimiseImage(getBufferedImage(new DataByteLittle(gifData)));
    }

    @Override
    public BufferedImage read(final File gifFile) throws IOException {
        // try-with-resources closes the file reader even when decoding throws.
        try (DataReader reader = new DataFileLittle(gifFile)) {
            return getBufferedImage(reader);
        }
    }

    @Override
    public Rectangle readDimension(File file) throws IOException {
        try (DataReader reader = new DataFileLittle(file)) {

            final byte sign[] = new byte[6];
            reader.read(sign);
            // Bytes 0-3 and 5 must match fixed values and byte 4 may be either of two values; any
            // other header aborts with IOException.
            final boolean valid = sign[0] == 0x47 && sign[1] == 0x49 && sign[2] == 0x46 && sign[3] == 0x38 && (sign[4] == 0x37 | sign[4] == 0x39) && sign[5] == 0x61;
            if (!valid) {
                throw new IOException("Invalid gif file format");
            }

            // The two 16-bit little-endian fields right after the signature give the logical
            // screen size; nothing else is read.
            final int width = reader.getU16();
            final int height = reader.getU16();

            return new Rectangle(width, height);
        }
    }

    @Override
    public Rectangle readDimension(byte[] gifData) throws IOException {
        final DataReader reader = new DataByteLittle(gifData);

        final byte sign[] = new byte[6];
        reader.read(sign);
        final boolean valid = sign[0] == 0x47 && sign[1] == 0x49 && sign[2] == 0x46 && sign[3] == 0x38 && (sign[4] == 0x37 | sign[4] == 0x39) && sign[5] == 0x61;
        if (!valid) {
            throw new IOException("Invalid gif file format");
        }

        final int width = reader.getU16();
        final int height = reader.getU16();
        reader.close();

        return new Rectangle(width, height);
    }

    private static BufferedImage getBufferedImage(final DataReader reader) throws IOException {
        final byte sign[] = new byte[6];
        reader.read(sign);
        final boolean valid = sign[0] == 0x47 && sign[1] == 0x49 && sign[2] == 0x46 && sign[3] == 0x38 && (sign[4] == 0x37 | sign[4] == 0x39) && sign[5] == 0x61;
        if (!valid) {
            throw new IOException("Invalid gif file format");
        }

        // Every returned image takes this screen size, not the frame size, so a smaller frame is
        // placed inside it at its left/top offset.
        int width = reader.getU16();
        int height = reader.getU16();

        // Packed flags byte; the two bytes after it are read and discarded.
        int mcrp = reader.getU8();
        reader.getU8();
        reader.getU8();

        byte[] rr = new byte[256];
        byte[] gg = new byte[256];
        byte[] bb = new byte[256];

        // The top bit flags a global colour table, and the low three bits n give 2^(n+1) entries;
        // for example, n = 7 gives 256 RGB triples, which fills the 256-slot arrays exactly.
        boolean gctFlag = mcrp >> 7 == 1;
        int bp = mcrp & 7;

        if (gctFlag) {
            bp = 1 << bp + 1;
            for (int i = 0; i < bp; i++) {
                rr[i] = (byte) reader.getU8();
                gg[i] = (byte) reader.getU8();
                bb[i] = (byte) reader.getU8();
            }
        }

        //set false to exit while loop
        boolean canRead = true;

        // The loop ends at end of input, at the trailer byte, or by returning the first frame; the
        // method returns null if it finds no frame.
        while (canRead && reader.getPosition() < reader.getLength()) {
            final int separator = reader.getU8();

            switch (separator) {
                case 0x21:
                    // For this block type, one label byte is skipped, then each sub-block is
                    // skipped by its length byte until a zero-length terminator.
                    reader.skip(1);
                    int cs;
                    do {
                        cs = reader.getU8();
                        reader.skip(cs);
                    } while (cs != 0x0);

                    break;

                case 0x2c:
                    final int left = reader.getU16();
                    final int top = reader.getU16();
                    final int frameWidth = reader.getU16();
                    final int frameHeight = reader.getU16();

                    final int mip = reader.getU8();
                    final boolean lctFlag = (mip & 0x80) != 0;
                    // 2 << n equals 2^(n+1), the same size rule as the global table; a local table
                    // overwrites the global entries and replaces mcrp, so the colour model takes
                    // its bit depth from the local flags.
                    final int lctSize = 2 << (mip & 7);

                    if (lctFlag) {
                        mcrp = mip;
                        for (int i = 0; i < lctSize; i++) {
                            rr[i] = (byte) reader.getU8();
                            gg[i] = (byte) reader.getU8();
                            bb[i] = (byte) reader.getU8();
                        }
                    }

                    // Bit depth is the low three bits plus one, and the model always has 256
                    // entries; entries past the table keep zero or earlier global values.
                    final IndexColorModel cm = new IndexColorModel((mcrp & 7) + 1, rr.length, rr, gg, bb);
                    final BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);

                    final byte[] imgData = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
                    // The frame is decoded into its own buffer first because interlaced rows
                    // arrive out of display order.
                    final byte[] frame = new byte[frameWidth * frameHeight];
                    decompress(reader, frameWidth, frameHeight, frame);

                    //place the frame's rows on the screen; interlaced rows come in four passes
                    final boolean interlaced = (mip & 0x40) != 0;
                    // For interlaced data with frameHeight 10, pass one places rows 0 and 8, pass
                    // two row 4, pass three rows 2 and 6, and pass four rows 1, 3, 5, 7 and 9;
                    // stored counts decoded rows in arrival order.
                    final int[] starts = interlaced ? new int[]{0, 4, 2, 1} : new int[]{0};
                    final int[] steps = interlaced ? new int[]{8, 8, 4, 2} : new int[]{1};
                    // Rows are cut at the right screen edge and dropped below the bottom;
                    // copyWidth is zero or less when left is at or past the screen width, so
                    // nothing is copied.
                    final int copyWidth = Math.min(frameWidth, width - left);
                    int stored = 0;
                    for (int pass = 0; pass < starts.length; pass++) {
                        for (int y = starts[pass]; y < frameHeight; y += steps[pass], stored++) {
                            if (top + y < height && copyWidth > 0) {
                                System.arraycopy(frame, stored * frameWidth, imgData, (top + y) * width + left, copyWidth);
                            }
                        }
                    }
                    // Only the first image descriptor is decoded; later frames are never reached.
                    return img;

                case 0x3b: canRead = false;  //end of image data stream
            }
        }
        return null;
    }

    /**
     * Decodes variable-width LZW codes, packed least-significant-bit first across sub-blocks, into
     * output in row order. The prefix/suffix arrays form the string table. Each code's string is
     * pushed onto the pixels stack in reverse and then popped one pixel per iteration. Any pixels
     * not produced, because of an end code, a bad code, a full table or a short input, are
     * zero-filled.
     */
    private static void decompress(final DataReader reader, final int width, final int height, final byte[] output) throws IOException {
        final int lzLen = reader.getU8();
        final int pixelCount = width * height;
        final int MAXLEN = 4096;

        final int[] prefix = new int[MAXLEN];
        final byte[] pixels = new byte[MAXLEN + 1];
        final byte[] block = new byte[256];

        //lzw variables
        final int clear = 1 << lzLen;
        // For example, lzLen 8 gives clear 256, end code 257, first free code 258, and a starting
        // code width of 9 bits with mask 511.
        final int eoi = clear + 1;
        int avail = clear + 2;
        int old = -1;
        int cLen = lzLen + 1;
        int cMask = (1 << cLen) - 1;

        //get suffixes
        byte[] suffix = setSuffixes(clear);

        //used during decoding
        int i = 0; //pixels written
        int bi = 0; //block idx
        int pi = 0; //pixel idx
        int top = 0; //pixel stack idx
        int first = 0;
        int count = 0;
        int bits = 0;
        int datum = 0;

        while (i < pixelCount) {
            if (top == 0) {
                // Each new byte is placed above the bits already held in datum, so codes are taken
                // from the low end.
                if (bits < cLen) {
                    if (count == 0) {
                        count = getBlock(reader, block);
                        if (count <= 0) {
                            break;
                        }
                        bi = 0;
                    }
                    datum += (block[bi] & 0xff) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;

                } else {
                    int code = datum & cMask;
                    datum >>= cLen;
                    bits -= cLen;

                    // A code past the next free slot, or the end code, stops decoding; the rest of
                    // output is zero-filled below.
                    if (code > avail || code == eoi) {
                        break;
                    }

                    // A clear code resets code width, mask and the free-slot counter, and marks
                    // the next code as a fresh root.
                    if (code == clear) {
                        cLen = lzLen + 1;
                        cMask = (1 << cLen) - 1;
                        avail = clear + 2;
                        old = -1;
                        continue;

                    } else {
                        // The first code after a clear is a root code and is emitted directly,
                        // with no table entry added.
                        if (old == -1) {
                            pixels[top++] = suffix[code];
                            old = code;
                            first = code;
                        } else {
                            int cur = code;
                            // When a code equals the slot being defined, its string is the
                            // previous string plus that string's first pixel, so first is pushed
                            // and the expansion starts from old.
                            if (code == avail) {
                                pixels[top++] = (byte) first;
                                code = old;
                            }
                            // Follows the prefix chain, pushing suffixes until it reaches a root
                            // code; the stack then holds the string reversed, ready to pop.
                            while (code > clear) {
                                pixels[top++] = suffix[code];
                                code = prefix[code];
                            }
                            first = suffix[code] & 0xff;
                            // The table holds at most 4096 codes; once it is full, decoding stops.
                            if (avail >= MAXLEN) {
                                break;
                            }
                            prefix[avail] = old;
                            suffix[avail] = (byte) first;
                            pixels[top++] = (byte) first;
                            avail++;
                            // The width grows when avail reaches a power of two: with cLen 9 and
                            // mask 511, avail 512 gives 512 & 511 == 0, so cLen becomes 10 and
                            // mask becomes 1023; the avail < 4096 test caps it at 12 bits.
                            if ((avail & cMask) == 0 && avail < MAXLEN) {
                                cLen++;
                                cMask += avail;
                            }
                            old = cur;
                        }
                    }
                }
            }

            // While the stack is non-empty, no new code is read; one pixel is popped per
            // iteration.
            top--;

            output[pi++] = pixels[top];
            i++;
        }

        // Zero-fills whatever the LZW data did not cover.
        for (i = pi; i < pixelCount; i++) {
            output[i] = 0;
        }
    }

    /**
     * Root codes 0 to clear-1 decode to themselves; higher slots are filled by decompress as codes
     * are defined.
     */
    private static byte[] setSuffixes(final int clear) {
        final int MAXLEN = 4096;
        final byte[] suffix = new byte[MAXLEN];
        for (int code = 0; code < clear; code++) {
            suffix[code] = (byte) code;
        }
        return suffix;
    }

    /**
     * Reads a length byte and then that many bytes into block, returning the count; a zero length
     * byte returns 0, which decompress treats as end of data. The loop copies the whole sub-block
     * in one pass.
     */
    private static int getBlock(final DataReader reader, final byte[] block) throws IOException {
        final int blockSize = reader.getU8();
        int n = 0;
        if (blockSize > 0) {
            while (n < blockSize) {
                final int cc = blockSize - n;
                reader.moveTo(reader.getPosition() + n);
                for (int j = 0; j < cc; j++) {
                    block[j] = (byte) reader.getU8();
                }
                n += cc;
            }
        }

        return n;
    }
}
