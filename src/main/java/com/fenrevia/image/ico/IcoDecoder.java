/*
 * Decodes the first image listed in an icon directory. grabIcoInfos checks the header and reads
 * one directory entry per image. grabImage extracts that entry's bytes and hands them to
 * PngDecoder when ImageTypeFinder detects PNG. Otherwise it builds a BMP file around them, adding
 * a 14-byte file header and rewriting part of the info header, and passes it to BmpDecoder.
 * readDimension reads only the first entry's size bytes.
 */
package com.fenrevia.image.ico;

import com.fenrevia.image.Decoder;
import com.fenrevia.image.ImageFormat;
import com.fenrevia.image.JDeliImage;
import com.fenrevia.image.bmp.BmpDecoder;
import com.fenrevia.image.png.PngDecoder;
import com.fenrevia.image.utility.DataByteLittle;
import com.fenrevia.image.utility.DataFileLittle;
import com.fenrevia.image.utility.DataReader;
import com.fenrevia.image.utility.IcoInfo;
import com.fenrevia.image.utility.ImageTypeFinder;
import com.fenrevia.image.utility.WriterByteLittle;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IcoDecoder extends JDeliImage implements Decoder {

    @Override
    public BufferedImage read(final byte[] icoData) throws Exception {
        final DataReader reader = new DataByteLittle(icoData);
        final List<IcoInfo> infos = grabIcoInfos(reader);

        // Only the first directory entry is decoded; the other entries are parsed but not used.
        final BufferedImage img = grabImage(infos.get(0), reader);
        reader.close();

        return optimiseImage(img);
    }

    @Override
    public BufferedImage read(final File icoFile) throws Exception {
        try (DataReader reader = new DataFileLittle(icoFile)) {
            final List<IcoInfo> infos = grabIcoInfos(reader);

            return optimiseImage(grabImage(infos.get(0), reader));
        }
    }

    @Override
    public Rectangle readDimension(final File file) throws Exception {
        try (DataReader reader = new DataFileLittle(file)) {

            final int reserved = reader.getU16();
            final int type = reader.getU16();
            // The header needs a zero reserved word and a type of 1 or 2; anything else raises
            // IOException.
            final boolean valid = reserved == 0 && (type == 1 || type == 2);

            if (!valid) {
                throw new IOException("Not a valid ICO image");
            }

            final int imageCount = reader.getU16();
            int iw = 0, ih = 0;

            // With no entries the result is 0x0; sizes are single bytes (0-255), and 0 is returned
            // as is, unlike grabImage, which reads 0 as 256.
            if (imageCount > 0) {
                iw = reader.getU8();
                ih = reader.getU8();
            }

            return new Rectangle(iw, ih);
        }
    }

    @Override
    public Rectangle readDimension(final byte[] icoRawData) throws Exception {
        final DataReader reader = new DataByteLittle(icoRawData);

        final int reserved = reader.getU16();
        final int type = reader.getU16();
        final boolean valid = reserved == 0 && (type == 1 || type == 2);

        if (!valid) {
            throw new IOException("Not a valid ICO image");
        }

        final int imageCount = reader.getU16();
        int iw = 0, ih = 0;

        if (imageCount > 0) {
            iw = reader.getU8();
            ih = reader.getU8();
        }

        return new Rectangle(iw, ih);
    }

    private static List<IcoInfo> grabIcoInfos(final DataReader reader) throws IOException {
        final int reserved = reader.getU16();
        final int type = reader.getU16();
        final boolean valid = reserved == 0 && (type == 1 || type == 2);

        if (!valid) {
            throw new IOException("Not a valid ICO image");
        }

        final int imageCount = reader.getU16();
        // An empty directory is rejected, so infos.get(0) in the read methods always has an
        // element.
        if (imageCount == 0) {
            throw new IOException("Not a valid ICO image");
        }
        final List<IcoInfo> infoList = new ArrayList<>();

        for (int i = 0; i < imageCount; i++) {
            final IcoInfo info = new IcoInfo();
            info.iw = reader.getU8();
            info.ih = reader.getU8();
            info.nPalColor = reader.getU8();
            // One byte between the palette count and the planes field is skipped.
            reader.skip(1);
            info.colorPlanes = reader.getU16();
            info.bpp = reader.getU16();
            info.dataLen = reader.getU32();
            info.offset = reader.getU32();

            infoList.add(info);
        }

        return infoList;
    }

    private static BufferedImage grabImage(final IcoInfo info, final DataReader reader) throws Exception {
        // The bounds check compares dataLen with length minus offset rather than adding offset and
        // dataLen, so large values cannot overflow int before the allocation.
        if (info.offset < 0 || info.dataLen < 0 || info.dataLen > reader.getLength() - info.offset) {
            throw new IOException("Not a valid ICO image");
        }
        reader.moveTo(info.offset);
        final byte[] imgData = new byte[info.dataLen];
        reader.read(imgData);
        final ImageFormat type = ImageTypeFinder.getImageType(imgData);

        if (type == ImageFormat.PNG_IMAGE) {
            final PngDecoder decoder = new PngDecoder();
            return decoder.read(imgData);

        } else {
            final BmpDecoder decoder = new BmpDecoder();

            // The 14 extra bytes hold the file header: 'BM', total size, a zero word, and
            // pixel-data offset 54, which is the 14-byte file header plus a 40-byte info header.
            final byte[] bmpData = new byte[imgData.length + 14];
            final WriterByteLittle buffer = new WriterByteLittle(bmpData);

            buffer.putU8('B');
            buffer.putU8('M');
            buffer.putU32(bmpData.length);
            buffer.putU32(0);
            buffer.putU32(54);

            // The image bytes are copied after the file header, then the cursor moves back to
            // their start so the leading info-header fields can be overwritten.
            int position = buffer.getPosition();
            buffer.write(imgData);
            buffer.seek(position);

            buffer.putU32(40);
            // Width and height come from the directory, where 0 means 256, and they replace the
            // values stored in the embedded header.
            buffer.putU32(info.iw == 0 ? 256 : info.iw);
            buffer.putU32(info.ih == 0 ? 256 : info.ih);
            buffer.putU16(info.colorPlanes);        //planes
            buffer.putU16(info.bpp);        //bpp

            if (info.nPalColor != 0) {
                // After the bpp field the cursor sits 16 bytes into the info header; skipping 16
                // more lands on offset 32, the colours-used field, which gets the directory
                // palette count.
                position = buffer.getPosition() + 16;
                buffer.seek(position);
                buffer.putU32(info.nPalColor);
            }
            return decoder.read(bmpData);
        }
    }
}
