/*
 * Downscales Android bitmaps with a separable filter chosen by configuration. A horizontal pass
 * filters each source row to the target width into an intermediate frame, then a vertical pass
 * filters that frame's columns to the target height. Before scaling, reserveMemory estimates the
 * peak bytes of these buffers and asks the memory manager for a matching share. Between passes
 * each channel is stored doubled, plus an offset of 256, in a 10-bit field, so one extra bit of
 * precision and negative overshoot from Lanczos lobes both survive.
 */
package de.zalreno.android.tommy.picture.scaler;

import android.graphics.Bitmap;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.core.MemoryManager;
import de.zalreno.android.tommy.core.config.Configuration;
import de.zalreno.android.tommy.picture.PictureScaler;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 *
 * Picture Scaler which resamples the picture using
 * various interpolation techniques.
 */
@ApiVersion(1)
@Component(PictureScaler.class)
@Named("Resample")
@Singleton
public class ResampleScalerApi1 extends AndroidScalerApi1 implements PictureScaler {

    /**
     * Type of filter.
     */
    public enum Type {
        /**
         * Names must match the configured filter string exactly, because the constructor resolves
         * it with valueOf.
         */
        GAUSSIAN, LANCZOS2, LANCZOS3, LANCZOS4, LANCZOS5
    }

    private static final String TAG = "ResampleScaler";
    private final int mMaxSupportedDim;
    private final Type mFilterType;

    @Inject
    ResampleScalerApi1(Configuration configuration,
                        MemoryManager memoryManager) {
        super(configuration, memoryManager);
        mMaxSupportedDim = configuration.getInt("pgx_PictureApi_Scaler_Resample_MaxDim");

        String filter = configuration.getString("pgx_PictureApi_Scaler_Resample_Type");
        // valueOf throws IllegalArgumentException when the configured name matches no constant, so
        // a bad setting fails at construction.
        mFilterType = Type.valueOf(filter);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Resample scaler config: type=" + mFilterType);
        }
    }

    @Override
    public int getMaxSupportedDimension() {
        return mMaxSupportedDim;
    }

    @Override
    protected MemoryManager.MemoryLock reserveMemory(int srcWidth, int srcHeight, int dstWidth, int dstHeight) throws InterruptedException {
        // we require the source and target bitmaps to reside in memory at the same time
        int total = 4 * srcWidth * srcHeight + 4 * dstWidth * dstHeight;

        FilterKernel kernel = createFilterKernel(mFilterType, srcWidth / (double) dstWidth, srcHeight / (double) dstHeight);

        // required additional swap memory:
        int wtSize = dstWidth * (kernel.getSizeX() << 3);
        // Takes the larger peak of the two passes. The horizontal pass holds the source ints, the
        // intermediate frame, the column starts and the weights. The vertical pass holds the
        // intermediate frame, the output ints, the row starts and the weights.
        int additSize = Math.max(4 * srcWidth * srcHeight + 4 * srcHeight * dstWidth + 4 * dstWidth + wtSize,
                4 * srcHeight * dstWidth + 4 * dstWidth * dstHeight + 4 * dstHeight + (dstHeight * (kernel.getSizeY() << 3)));
        // This is the entry count of the two-byte alpha array, hence the factor 2 below.
        int additTcSize = dstWidth * srcHeight;
        // Example: scaling 4000x3000 to 1000x750 with LANCZOS3 (25 taps on each axis) gives
        // 51,000,000 bytes for the bitmaps, max(60,204,000, 15,153,000) for the passes and
        // 6,000,000 for alpha, so 117,204,000 bytes in total.
        total += additSize + 2 * additTcSize;
        MemoryManager memoryManager = getMemoryManager();

        // Asks the memory manager for this byte estimate as share of the maximum memory.
        return memoryManager.acquire((float)total / memoryManager.getTotalMaxMemory());
    }

    @Override
    protected Bitmap scale(Bitmap srcBitmap, int width, int height) {
        // Resamples only when the source is strictly larger in both width and height. If either
        // side is equal or smaller, the method returns null instead of a bitmap.
        if ((srcBitmap.getWidth() > width && srcBitmap.getHeight() > height)) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "Resample picture to target dimensions");
            // Scale picture to the required width and height
            // and calculate optimum resampling filter size according to scale ratio:
            return resample(srcBitmap,
                    width,
                    height,
                    mFilterType);
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, "Picture is too small for scaling -> skip scaling");
        }
        return null;
    }

    private static Bitmap resample(Bitmap srcBitmap, int dstWidth, int dstHeight, Type filterType) {
        // Raising the targets to at least 1 pixel keeps the source-to-target ratios in both
        // resample paths finite.
        int targetWidth = Math.max(dstWidth, 1);
        int targetHeight = Math.max(dstHeight, 1);
        if ((targetWidth == srcBitmap.getWidth()) && (targetHeight == srcBitmap.getHeight())) {
            // An unchanged size returns the source bitmap itself, not a new one.
            return srcBitmap;
        }

        Bitmap.Config srcConfig = srcBitmap.getConfig();
        // Only ARGB_8888 and RGB_565 have a pixel path; any other config throws.
        switch (srcConfig) {
            case ARGB_8888:
                // resample argb_8888 bitmap:
                return resampleARGB(srcBitmap, targetWidth, targetHeight, filterType);
            case RGB_565:
                // resample rgb_565 bitmap:
                return resampleRgb(srcBitmap, targetWidth, targetHeight, filterType);
            default:
                throw new UnsupportedOperationException("Unable to resample bitmap of type: " + srcConfig);
        }


    }

    /**
     * Two-pass resampling for RGB_565. Only the three color bytes are filtered, and the output
     * ints are written without an alpha byte.
     */
    private static Bitmap resampleRgb(Bitmap srcBitmap, int dstWidth, int dstHeight, Type filterType) {
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        double ratioX = srcWidth / (double) dstWidth;
        double ratioY = srcHeight / (double) dstHeight;
        FilterKernel kernel = createFilterKernel(filterType, ratioX, ratioY);
        int[] srcPixelsRGB = new int[srcWidth * srcHeight];
        srcBitmap.getPixels(srcPixelsRGB, 0, srcWidth, 0, 0, srcWidth, srcHeight);

        // The intermediate frame is target width by source height. Each int packs three 10-bit
        // fields, each holding 2*channel+256.
        int[] transcodedFrame = new int[dstWidth * srcHeight];
        double[] wt;
        int wtsize;
        int[] xcpos;
        if (srcWidth == dstWidth) {
            // When the width is unchanged, each channel byte is only doubled and offset (200
            // becomes 656), so the second pass can decode both branches alike.
            for (int i = 0; i < transcodedFrame.length; i++)
                transcodedFrame[i] = ((srcPixelsRGB[i] << 1 >> 16 & 0x000001FE) + 256) << 20 |
                        ((srcPixelsRGB[i] << 1 >> 8 & 0x000001FE) + 256) << 10 |
                        ((srcPixelsRGB[i] << 1 >> 0 & 0x000001FE) + 256);
            wt = null;
            wtsize = 0;
            xcpos = null;
        } else {
            xcpos = new int[dstWidth];

            wtsize = kernel.getSizeX();
            int wtCenterMax = kernel.getCenterX();

            wt = new double[dstWidth * wtsize];
            for (int x = 0; x < dstWidth; x++) {
                // Output column x samples source position x*ratioX. The floor picks the base
                // pixel, the remainder becomes the kernel's fractional shift, and subtracting the
                // center turns the base into the first tap's column. Example: ratio 4 with 25 taps
                // and x=10 gives base 40, fraction 0 and first tap 28.
                double xpos = x * ratioX;
                xcpos[x] = (int) Math.floor(xpos);
                kernel.generateX(xpos - xcpos[x], wt, x * wtsize);
                xcpos[x] -= wtCenterMax;
            }
            // Doubling the weights stores each filtered channel at twice its value, which is the
            // extra bit of precision the 10-bit fields carry.
            for (int y = 0; y < wt.length; y++)
                wt[y] *= 2.;
            for (int y = 0; y < srcHeight; y++)
                for (int x = 0; x < dstWidth; x++) {
                    double t_r, t_g, t_b;

                    int wtpos = x * wtsize;
                    t_r = t_g = t_b = 0.0d;
                    for (int i = 0; i < wtsize; i++, wtpos++) {
                        // Taps left of column 0 or right of the last column reuse the edge pixel.
                        int cc = srcPixelsRGB[clamp(xcpos[x] + i, 0, srcWidth - 1) +
                                y * srcWidth];
                        double wrk = wt[wtpos];
                        t_r += (cc & 0xFF) * wrk;
                        t_g += (cc >> 8 & 0xFF) * wrk;
                        t_b += (cc >> 16 & 0xFF) * wrk;
                    }
                    // Adding 256.5 applies the field offset and rounds. Clamping to 0..1023 bounds
                    // the doubled value to -256..767, so a negative lobe result cannot spill into
                    // a neighbouring field.
                    transcodedFrame[x + y * dstWidth] =
                            clamp((int) (t_r + 256.5d), 0, 1023) |
                                    clamp((int) (t_g + 256.5d), 0, 1023) << 10 |
                                    clamp((int) (t_b + 256.5d), 0, 1023) << 20;
                }
        }
        Bitmap dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, srcBitmap.getConfig());

        int[] pixelsNew = new int[dstWidth * dstHeight];

        // When the height is unchanged, each field is decoded directly: (field-255)>>1 undoes
        // 2c+256, turning 656 back into 200.
        if (dstHeight == srcHeight)
            for (int i = 0; i < pixelsNew.length; i++) {
                int p = transcodedFrame[i];
                int r = clamp((p & 0x000003FF) - 255 >> 1, 0, 255);
                int g = clamp((p >> 10 & 0x000003FF) - 255 >> 1, 0, 255);
                int b = clamp((p >> 20 & 0x000003FF) - 255 >> 1, 0, 255);
                pixelsNew[i] = b << 16 |
                        g << 8 |
                        r;
            }
        else {
            // Fresh vertical weights are halved to cancel the doubling in the intermediate values.
            // If both images are square and the horizontal pass ran, the ratios, taps and starts
            // equal the horizontal ones. The existing table, already doubled, is then scaled by a
            // quarter, which gives the same net factor of one half.
            if (!((wt != null) && (dstHeight == dstWidth) && (srcWidth == srcHeight))) {
                wtsize = kernel.getSizeY();
                int wtCenterMax = kernel.getCenterY();

                wt = new double[dstHeight * wtsize];
                xcpos = new int[dstHeight];

                for (int x = 0; x < dstHeight; x++) {
                    double xpos = x * ratioY;
                    xcpos[x] = (int) Math.floor(xpos);
                    kernel.generateY(xpos - xcpos[x], wt, x * wtsize);
                    xcpos[x] -= wtCenterMax;
                }
                for (int j = 0; j < wt.length; j++)
                    wt[j] *= .5;
            } else {
                // square source and target: reuse the horizontal filter
                for (int j = 0; j < wt.length; j++)
                    wt[j] *= 0.25D;
            }
            // Each tap reads the intermediate frame at column x and a clamped source row, and
            // subtracting 256 removes the offset. The halved weights bring the doubled value back
            // to the 0..255 scale before rounding and clamping.
            for (int x = 0; x < dstWidth; x++)
                for (int y = 0; y < dstHeight; y++) {
                    int wtOffs = y * wtsize;
                    double t_r, t_g, t_b;
                    t_r = t_g = t_b = 0.0d;
                    for (int i = 0; i < wtsize; i++) {
                        int cc = transcodedFrame[x + dstWidth *
                                clamp(xcpos[y] + i, 0, srcHeight - 1)];
                        double wrk = wt[wtOffs + i];
                        t_r += ((cc & 0x3FF) - 256) * wrk;
                        t_g += ((cc >> 10 & 0x3FF) - 256) * wrk;
                        t_b += ((cc >> 20 & 0x3FF) - 256) * wrk;
                    }
                    pixelsNew[x + y * dstWidth] =
                            clamp((int)(t_r + 0.5D), 0, 255) |
                                    clamp((int)(t_g + 0.5D), 0, 255) << 8 |
                                    clamp((int)(t_b + 0.5D), 0, 255) << 16;
                }
        }
        dstBitmap.setPixels(pixelsNew, 0, dstWidth, 0, 0, dstWidth, dstHeight);
        return dstBitmap;
    }

    /**
     * Applies the same two-pass scheme as resampleRgb to ARGB_8888. Alpha is filtered alongside
     * the color bytes in a parallel short array that uses the same doubled, offset encoding.
     */
    private static Bitmap resampleARGB(Bitmap srcBitmap, int dstWidth, int dstHeight, Type filterType) {
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
        double filterScaleX = srcWidth / (double) dstWidth;
        double filterScaleY = srcHeight / (double) dstHeight;
        FilterKernel kernel = createFilterKernel(filterType, filterScaleX, filterScaleY);

        int[] srcPixelsARGB = new int[srcWidth * srcHeight];
        srcBitmap.getPixels(srcPixelsARGB, 0, srcWidth, 0, 0, srcWidth, srcHeight);

        int[] transcodedFrame = new int[dstWidth * srcHeight];
        short[] transcodedAlpha = new short[dstWidth * srcHeight];
        double[] filterCoeffs;
        int[] filterCenters;
        int filterSize;
        if (srcWidth == dstWidth) {
            for (int i = 0; i < transcodedFrame.length; i++) {
                transcodedFrame[i] = ((srcPixelsARGB[i] << 1 >> 16 & 0x000001FE) + 256) << 20 |
                        ((srcPixelsARGB[i] << 1 >> 8 & 0x000001FE) + 256) << 10 |
                        ((srcPixelsARGB[i] << 1 >> 0 & 0x000001FE) + 256);
                // The arithmetic shift by 23 and the 0x1FE mask yield twice the top byte, matching
                // the color encoding; the mask also removes the sign bits the shift brings in.
                transcodedAlpha[i] = (short)((srcPixelsARGB[i] >> 23 & 0x000001FE) + 256);
            }
            filterSize = 0;
            filterCoeffs = null;
            filterCenters = null;
        } else {
            filterCenters = new int[dstWidth];
            filterSize = kernel.getSizeX();
            int filterCenter = kernel.getCenterX();
            filterCoeffs = new double[dstWidth * filterSize];
            for (int x = 0; x < dstWidth; x++) {
                double xPos = x * filterScaleX;
                int iXPos = (int) Math.floor(xPos);
                kernel.generateX(xPos - iXPos, filterCoeffs, x * filterSize);
                filterCenters[x] = iXPos - filterCenter;
            }
            for (int i=0; i<filterCoeffs.length; i++)
                filterCoeffs[i] *=2.0;

            for (int y = 0; y < srcHeight; y++) {
                for (int x = 0; x < dstWidth; x++) {
                    int filterIndexOffset = x * filterSize;

                    // calculate weighted sum of all pixels within filter:
                    double sum_r, sum_g, sum_b, sum_a;
                    sum_r = sum_g = sum_b = sum_a = 0.0;
                    for (int i = 0; i < filterSize; i++) {
                        int srcX = clamp(filterCenters[x] + i, 0, srcWidth - 1);
                        int cc = srcPixelsARGB[srcX + y * srcWidth];
                        double weight = filterCoeffs[filterIndexOffset + i];
                        sum_r += (cc & 0xFF) * weight;
                        sum_g += (cc >> 8 & 0xFF) * weight;
                        sum_b += (cc >> 16 & 0xFF) * weight;
                        // The unsigned shift keeps alpha in 0..255 whatever the sign bit.
                        sum_a += (cc >>> 24) * weight;
                    }

                    transcodedFrame[x + y * dstWidth] =
                            clamp((int) (sum_r + 256.5d), 0, 1023) |
                                    clamp((int) (sum_g + 256.5d), 0, 1023) << 10 |
                                    clamp((int) (sum_b + 256.5d), 0, 1023) << 20;
                    // Alpha gets the field offset but not the 0.5 rounding term used for the
                    // colors, so it is truncated.
                    transcodedAlpha[x + y * dstWidth] = (short) clamp((int) (sum_a + 256.0d), 0, 1023);
                }
            }
        }
        Bitmap dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, srcBitmap.getConfig());
        int[] dstPixelsARGB = new int[dstWidth * dstHeight];

        // 2nd pass:
        if (dstHeight == srcHeight) {
            // Decodes the same way as the RGB path, with alpha decoded from its own array into the
            // top byte.
            for (int i = 0; i < dstPixelsARGB.length; i++) {
                int p = transcodedFrame[i];
                int r = clamp((p & 0x000003FF) - 255 >> 1, 0, 255);
                int g = clamp((p >> 10 & 0x000003FF) - 255 >> 1, 0, 255);
                int b = clamp((p >> 20 & 0x000003FF) - 255 >> 1, 0, 255);
                int a = clamp((transcodedAlpha[i] & 0x000003FF) - 255 >> 1, 0, 255);
                dstPixelsARGB[i] = a << 24 |
                        b << 16 |
                        g << 8 |
                        r;
            }
        } else {
            // Chooses weights as in resampleRgb: new vertical weights halved, or, in the square
            // case, the horizontal table scaled by a quarter.
            if (!((filterCoeffs != null) && (dstHeight == dstWidth) && (srcWidth == srcHeight))) {
                filterSize = kernel.getSizeY();
                int filterCenter = kernel.getCenterY();
                filterCoeffs = new double[dstHeight * filterSize];
                filterCenters = new int[dstHeight];
                for (int y = 0; y < dstHeight; y++) {
                    double yPos = y * filterScaleY;
                    int iYPos = (int) Math.floor(yPos);
                    kernel.generateY(yPos - iYPos, filterCoeffs, y * filterSize);
                    filterCenters[y] = iYPos - filterCenter;
                }

                for (int i=0; i<filterCoeffs.length; i++) filterCoeffs[i] *=.5;
            } else {
                // square source and target: reuse the horizontal filter
                for (int i=0; i<filterCoeffs.length; i++) filterCoeffs[i] *=.25;
            }

            for (int x = 0; x < dstWidth; x++) {
                for (int y = 0; y < dstHeight; y++) {
                    int filterOffset = y * filterSize;

                    double sum_r, sum_g, sum_b, sum_a;
                    sum_r = sum_g = sum_b = sum_a = 0.0;

                    // Alpha uses the same clamped rows, offset removal and weights as the colors.
                    for (int i = 0; i < filterSize; i++) {
                        int srcY = clamp(filterCenters[y] + i, 0, srcHeight - 1);
                        int cc = transcodedFrame[x + srcY * dstWidth];
                        short ca = transcodedAlpha[x + srcY * dstWidth];

                        double weight = filterCoeffs[filterOffset + i];
                        sum_r += ((cc & 0x3FF) - 256) * weight;
                        sum_g += ((cc >> 10 & 0x3FF) - 256) * weight;
                        sum_b += ((cc >> 20 & 0x3FF) - 256) * weight;
                        sum_a += ((ca & 0x3FF) - 256) * weight;
                    }
                    dstPixelsARGB[x + y * dstWidth] =
                            clamp((int) (sum_r + 0.5d), 0, 255) |
                                    clamp((int) (sum_g + 0.5d), 0, 255) << 8 |
                                    clamp((int) (sum_b + 0.5d), 0, 255) << 16 |
                                    clamp((int) (sum_a + 0.5d), 0, 255) << 24;
                }
            }
        }
        dstBitmap.setPixels(dstPixelsARGB, 0, dstWidth, 0, 0, dstWidth, dstHeight);
        return dstBitmap;
    }

    /**
     * The Lanczos types differ only in lobe count. Both ratios are passed so that each axis sizes
     * its own kernel.
     */
    private static FilterKernel createFilterKernel(Type filterType, double scaleX, double scaleY) {
        FilterKernel kernel;
        switch (filterType) {
            case LANCZOS2:
                kernel = new LanczosFilterKernel(2, scaleX, scaleY);
                break;
            case LANCZOS3:
                kernel = new LanczosFilterKernel(3, scaleX, scaleY);
                break;
            case LANCZOS4:
                kernel = new LanczosFilterKernel(4, scaleX, scaleY);
                break;
            case LANCZOS5:
                kernel = new LanczosFilterKernel(5, scaleX, scaleY);
                break;
            case GAUSSIAN:
                kernel = new GaussFilterKernel(scaleX, scaleY);
                break;
            default:
                throw new IllegalArgumentException("Kernel type '" + filterType + "' not supported yet.");
        }
        return kernel;
    }


    /**
     * Bounds x to [a, b]; every caller passes a <= b.
     */
    private static int clamp(int x, int a, int b) {
        return (x < a) ? a : ((x > b) ? b : x);
    }
}
