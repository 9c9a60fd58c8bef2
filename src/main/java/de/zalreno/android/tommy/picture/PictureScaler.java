package de.zalreno.android.tommy.picture;

import android.graphics.Bitmap;

import de.zalreno.android.tommy.core.TommyException;

import java.io.OutputStream;

/**
 * Scales pictures to a dimension (the longest side in pixel).
 */
public interface PictureScaler {

    /**
     * @return The largest dimension (in pixel) thumbnails are scaled to.
     */
    int getMaxSupportedDimension();

    /**
     * Scales a picture so that its longest side is at most the passed dimension and writes it.
     * @param sourceFile The source picture file.
     * @param dim The dimension in pixel.
     * @param highQuality <code>true</code> for an upload preparation: nothing is written if the picture needs no
     *            scaling. Otherwise (thumbnail) a picture is always written, unscaled if it needs no scaling.
     * @param out The stream the picture is written to.
     * @return The format written, or <code>null</code> if nothing was written.
     * @throws TommyException if the picture cannot be read, scaled or written.
     */
    Bitmap.CompressFormat scalePicture(String sourceFile, int dim, boolean highQuality, OutputStream out)
            throws TommyException;
}
