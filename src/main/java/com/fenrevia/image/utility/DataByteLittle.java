/*
 * Reads a caller's byte array through one cursor. Only read and getU8 check bounds, throwing
 * EOFException past the end, while skip and moveTo set the cursor unchecked.
 */
package com.fenrevia.image.utility;

import java.io.EOFException;

public class DataByteLittle implements DataReader {

    private final byte[] data;
    private int position;

    public DataByteLittle(final byte[] data) {
        this.data = data;
    }

    @Override
    public void read(final byte[] buffer) throws EOFException {
        // Checking against the bytes left makes an oversized buffer fail before any copy, leaving
        // the cursor where it was.
        if (buffer.length > data.length - position) {
            throw new EOFException();
        }
        System.arraycopy(data, position, buffer, 0, buffer.length);
        position += buffer.length;
    }

    @Override
    public int getU8() throws EOFException {
        if (position >= data.length) {
            throw new EOFException();
        }
        return data[position++] & 0xff;
    }

    @Override
    public void skip(final int count) {
        position += count;
    }

    @Override
    public void moveTo(final int position) {
        this.position = position;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int getLength() {
        return data.length;
    }

    /**
     * Nothing to release; the array stays the caller's.
     */
    @Override
    public void close() {
    }
}
