package de.zalreno.android.tommy.picture;

import de.zalreno.android.tommy.core.TommyException;

/**
 * The result of a picture scaling: its parameters, the scaled file and its URL, or the error.
 */
public final class ScalingResult {

    private final String mSource;
    private final int mDim;
    private final boolean mHighQuality;
    private final String mTargetFile, mUrl;
    private final TommyException mError;

    /**
     * Creates a scaling result.
     * @param source The scaled source (picture id or file URI).
     * @param dim The asked dimension in pixel.
     * @param highQuality Whether the scaling was a high quality (upload) scaling.
     * @param targetFile The scaled file, <code>null</code> on error.
     * @param url The URL of the scaled file, <code>null</code> on error.
     * @param error The error, <code>null</code> on success.
     */
    ScalingResult(final String source, final int dim, final boolean highQuality, final String targetFile,
            final String url, final TommyException error) {
        mSource = source;
        mDim = dim;
        mHighQuality = highQuality;
        mTargetFile = targetFile;
        mUrl = url;
        mError = error;
    }

    /**
     * @return The scaled source (picture id or file URI).
     */
    public String getSource() {
        return mSource;
    }

    /**
     * @return The asked dimension in pixel.
     */
    public int getDim() {
        return mDim;
    }

    /**
     * @return Whether the scaling was a high quality (upload) scaling.
     */
    public boolean isHighQuality() {
        return mHighQuality;
    }

    /**
     * @return The scaled file, or <code>null</code>.
     */
    public String getTargetFile() {
        return mTargetFile;
    }

    /**
     * @return The URL of the scaled file, or <code>null</code>.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * @return The error of the scaling, or <code>null</code>.
     */
    public TommyException getException() {
        return mError;
    }

    /**
     * Checks whether the scaling completed successfully.
     * @throws TommyException the error of the scaling, if any.
     */
    public void checkScalingError() throws TommyException {
        if (mError != null) {
            throw mError;
        }
    }
}
