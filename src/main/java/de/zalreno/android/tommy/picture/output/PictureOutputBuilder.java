package de.zalreno.android.tommy.picture.output;

/**
 * Receives a picture's values and builds the caller's representation of it.
 *
 * @param <T> The type built.
 */
public interface PictureOutputBuilder<T> {

    /**
     * @return The representation built from the pictures set.
     */
    T build();

    /**
     * Sets one picture.
     * @param id The picture id.
     * @param name The display name.
     * @param lastModified The modification time in milliseconds.
     * @param size The file size in bytes.
     * @param mimeType The mime type.
     * @param inMediaStore Whether the picture is in the media store.
     * @param width The width in pixel (-1 if unknown).
     * @param height The height in pixel (-1 if unknown).
     * @param dateTaken The date taken in milliseconds.
     * @param orientation The orientation in degrees.
     */
    void setPicture(String id, String name, long lastModified, long size, String mimeType, boolean inMediaStore,
            int width, int height, long dateTaken, int orientation);
}
