/*
 * Builds little-endian 16- and 32-bit reads from single bytes over sources that also seek and
 * report position and length.
 */
package com.fenrevia.image.utility;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads little-endian data from a source; reading past its end throws java.io.EOFException.
 */
public interface DataReader extends Closeable {

    void read(byte[] buffer) throws IOException;

    int getU8() throws IOException;

    default int getU16() throws IOException {
        // Java evaluates left to right, so the first byte is low: 0x34 then 0x12 gives 0x1234.
        return getU8() | getU8() << 8;
    }

    default int getU32() throws IOException {
        // With the top bit set the int comes back negative: bytes ff ff ff ff give -1.
        return getU16() | getU16() << 16;
    }

    void skip(int count) throws IOException;

    void moveTo(int position) throws IOException;

    int getPosition() throws IOException;

    int getLength() throws IOException;
}
