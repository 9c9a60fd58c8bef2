package de.zalreno.android.tommy.picture;

import de.zalreno.android.tommy.core.TommyException;

/**
 * Reads and transfers the EXIF data of JPEG pictures.
 */
public interface ExifHandler {

    /**
     * Copies the EXIF data (APP1 segment) of the source JPEG into the scaled target JPEG, its pixel sizes set to
     * the target's. A source without EXIF data (no APP1 segment, or one of other data such as XMP) leaves the
     * target unchanged.
     * @param sourceFile The source JPEG file.
     * @param targetFile The scaled JPEG file, changed in place.
     * @throws TommyException if the EXIF data cannot be transferred.
     */
    void patchExifData(String sourceFile, String targetFile) throws TommyException;

    /**
     * Returns the date the picture was taken, from its EXIF data.
     * @param path The picture file.
     * @return The EXIF original date in milliseconds, or <code>null</code> if the picture has none.
     */
    Long getExifDate(String path);
}
