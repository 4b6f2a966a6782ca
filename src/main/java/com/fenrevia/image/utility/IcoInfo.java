package com.fenrevia.image.utility;

/**
 * One entry of an ICO file's directory.
 */
public class IcoInfo {
    /**
     * Public mutable fields; nothing here checks their values.
     */
    public int iw;
    public int ih;
    public int nPalColor;
    public int colorPlanes;
    public int bpp;
    public int dataLen;
    public int offset;
}
