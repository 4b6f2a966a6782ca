/*
 * Writes into a fixed-size array, so writing past its end throws ArrayIndexOutOfBoundsException.
 * seek moves the cursor, for example back over an earlier field.
 */
package com.fenrevia.image.utility;

/**
 * Writes little-endian values into a given array at a cursor that starts at 0.
 */
public class WriterByteLittle {

    private final byte[] data;
    private int position;

    public WriterByteLittle(final byte[] data) {
        this.data = data;
    }

    public void putU8(final int value) {
        // The cast keeps only the low 8 bits.
        data[position++] = (byte) value;
    }

    public void putU16(final int value) {
        // Low byte first: 0x1234 writes 0x34, then 0x12.
        putU8(value);
        putU8(value >> 8);
    }

    public void putU32(final int value) {
        putU16(value);
        putU16(value >> 16);
    }

    public void write(final byte[] bytes) {
        System.arraycopy(bytes, 0, data, position, bytes.length);
        position += bytes.length;
    }

    public void seek(final int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
