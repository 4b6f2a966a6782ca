/*
 * Declares decoding an image, or only its size as a Rectangle, from a byte array or a file.
 */
package com.fenrevia.image;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

public interface Decoder {

    BufferedImage read(byte[] data) throws Exception;

    BufferedImage read(File file) throws Exception;

    Rectangle readDimension(File file) throws Exception;

    Rectangle readDimension(byte[] data) throws Exception;
}
