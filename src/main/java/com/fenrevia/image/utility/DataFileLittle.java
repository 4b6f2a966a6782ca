/*
 * Reads a file opened read-only with RandomAccessFile, each DataReader call working on its file
 * pointer. The handle stays open until close, so callers must close it.
 */
package com.fenrevia.image.utility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DataFileLittle implements DataReader {

    private final RandomAccessFile file;

    public DataFileLittle(final File file) throws IOException {
        this.file = new RandomAccessFile(file, "r");
    }

    @Override
    public void read(final byte[] buffer) throws IOException {
        // readFully throws EOFException when fewer bytes remain than the buffer holds.
        file.readFully(buffer);
    }

    @Override
    public int getU8() throws IOException {
        return file.readUnsignedByte();
    }

    @Override
    public void skip(final int count) throws IOException {
        // Seeking past the end does not fail here; the next read does.
        file.seek(file.getFilePointer() + count);
    }

    @Override
    public void moveTo(final int position) throws IOException {
        file.seek(position);
    }

    @Override
    public int getPosition() throws IOException {
        return (int) file.getFilePointer();
    }

    @Override
    public int getLength() throws IOException {
        return (int) file.length();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
