package de.zalreno.android.tommy.picture.exif;

/**
 * Thrown when the EXIF data of a JPEG cannot be read or patched for the transfer into another JPEG.
 */
public class MetadataTransferException extends Exception {

    private static final long serialVersionUID = 3806113472907016544L;

    /**
     * Creates the exception.
     * @param message The error message.
     */
    public MetadataTransferException(final String message) {
        super(message);
    }
}
