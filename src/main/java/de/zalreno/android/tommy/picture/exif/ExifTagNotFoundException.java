package de.zalreno.android.tommy.picture.exif;

/**
 * Thrown when an EXIF tag is not found in an IFD of the APP1 segment.
 */
public class ExifTagNotFoundException extends Exception {

    private static final long serialVersionUID = -2297455236610928383L;

    /**
     * Creates the exception.
     * @param message The error message.
     */
    public ExifTagNotFoundException(final String message) {
        super(message);
    }
}
