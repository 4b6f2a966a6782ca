/*
 * Lists what a signature check can report: PNG or unknown.
 */
package com.fenrevia.image;

public enum ImageFormat {
    PNG_IMAGE,
    UNKNOWN_IMAGE
}
