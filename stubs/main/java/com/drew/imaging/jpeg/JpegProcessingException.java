/*
 * Stand-in for com.drew.imaging.jpeg.JpegProcessingException of the metadata-extractor variant the project was
 * built with (no registry serves it).
 */
package com.drew.imaging.jpeg;

/**
 * Thrown when a JPEG file cannot be read.
 */
public class JpegProcessingException extends Exception {

    private static final long serialVersionUID = -1390209734437452545L;

    public JpegProcessingException(final String message) {
        super(message);
    }

    public JpegProcessingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
