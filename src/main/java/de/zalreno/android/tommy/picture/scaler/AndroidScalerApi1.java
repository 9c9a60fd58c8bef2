package de.zalreno.android.tommy.picture.scaler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zalreno.android.tommy.core.MemoryManager;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.config.Configuration;
import de.zalreno.android.tommy.picture.PictureScaler;

import java.io.OutputStream;

/**
 * Base of the picture scalers using Android bitmaps: decodes the source, fits its longest side to the dimension,
 * lets the subclass {@link #scale} it under the memory lock of {@link #reserveMemory} and writes it as JPEG for a
 * JPEG source and as PNG otherwise.
 */
public abstract class AndroidScalerApi1 implements PictureScaler {

    /**
     * JPEG quality of thumbnails.
     */
    private static final int THUMBNAIL_QUALITY = 85;

    /**
     * JPEG quality of high quality (upload) scalings.
     */
    private static final int HIGH_QUALITY = 100;

    private final MemoryManager mMemoryManager;

    /**
     * Creates the scaler.
     * @param configuration The configuration (read by the subclasses).
     * @param memoryManager The memory manager guarding the bitmap memory.
     */
    protected AndroidScalerApi1(final Configuration configuration, final MemoryManager memoryManager) {
        mMemoryManager = memoryManager;
    }

    /**
     * @return The memory manager guarding the bitmap memory.
     */
    protected MemoryManager getMemoryManager() {
        return mMemoryManager;
    }

    /**
     * Acquires the memory a scaling between the passed sizes needs.
     * @param srcWidth The source width.
     * @param srcHeight The source height.
     * @param dstWidth The target width.
     * @param dstHeight The target height.
     * @return The memory lock, released when the scaling is done.
     * @throws InterruptedException if waiting for the memory is interrupted.
     */
    protected abstract MemoryManager.MemoryLock reserveMemory(int srcWidth, int srcHeight, int dstWidth,
            int dstHeight) throws InterruptedException;

    /**
     * Scales the bitmap.
     * @param srcBitmap The source bitmap.
     * @param width The target width.
     * @param height The target height.
     * @return The scaled bitmap, or <code>null</code> if the bitmap needs no scaling.
     */
    protected abstract Bitmap scale(Bitmap srcBitmap, int width, int height);

    @Override
    public Bitmap.CompressFormat scalePicture(final String sourceFile, final int dim, final boolean highQuality,
            final OutputStream out) throws TommyException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourceFile, options);
        final int srcWidth = options.outWidth;
        final int srcHeight = options.outHeight;
        if (srcWidth <= 0 || srcHeight <= 0) {
            throw new TommyException("Picture cannot be decoded: " + sourceFile);
        }
        final double ratio = Math.min(1d, dim / (double) Math.max(srcWidth, srcHeight));
        final int dstWidth = Math.max(1, (int) Math.round(srcWidth * ratio));
        final int dstHeight = Math.max(1, (int) Math.round(srcHeight * ratio));
        final Bitmap.CompressFormat format = "image/jpeg".equals(options.outMimeType)
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        Bitmap source = null;
        Bitmap scaled = null;
        try {
            final MemoryManager.MemoryLock lock = reserveMemory(srcWidth, srcHeight, dstWidth, dstHeight);
            try {
                source = BitmapFactory.decodeFile(sourceFile);
                if (source == null) {
                    throw new TommyException("Picture cannot be decoded: " + sourceFile);
                }
                scaled = scale(source, dstWidth, dstHeight);
                if (scaled == null && highQuality) {
                    return null;
                }
                if (!(scaled == null ? source : scaled).compress(format,
                        highQuality ? HIGH_QUALITY : THUMBNAIL_QUALITY, out)) {
                    throw new TommyException("Scaled picture cannot be written: " + sourceFile);
                }
                return format;
            } finally {
                if (scaled != null) {
                    scaled.recycle();
                }
                if (source != null) {
                    source.recycle();
                }
                lock.release();
            }
        } catch (InterruptedException e) {
            throw new TommyException(e);
        }
    }
}
