package de.zalreno.android.tommy.picture;

/**
 * Availability of a reserved picture: its id and whether its file is still there.
 */
public final class PictureInfo {

    private final String mPictureId;

    private final boolean mAvailable;

    /**
     * Creates a picture info.
     * @param pictureId The picture id.
     * @param available Whether the picture file is still available.
     */
    PictureInfo(final String pictureId, final boolean available) {
        mPictureId = pictureId;
        mAvailable = available;
    }

    /**
     * @return The picture id.
     */
    public String getPictureId() {
        return mPictureId;
    }

    /**
     * @return <code>true</code> if the picture file is still available.
     */
    public boolean isAvailable() {
        return mAvailable;
    }
}
