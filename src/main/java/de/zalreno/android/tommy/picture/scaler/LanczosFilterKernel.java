/*
 * Builds Lanczos weight tables for separable resampling. The constructor derives, for each axis, a
 * tap count, a center tap and a stretch factor from the lobe count and the source-to-target ratio.
 * generateX and generateY then fill a slice of a caller's array for one output sample, using the
 * lanczos and sinc helpers.
 */
package de.zalreno.android.tommy.picture.scaler;

/**
 * Implementation of a Lanczos filter.
 */
public class LanczosFilterKernel implements FilterKernel {

    private final double lobes;
    private final int kernelSizeX;
    private final int kernelCenterX;
    private final double scaleX;
    private final int kernelSizeY;
    private final int kernelCenterY;
    private final double scaleY;


    /**
     * Ratios below 1 keep 2*lobes+1 taps and a stretch of 1.0. Larger ratios widen the kernel to
     * ratio*lobes pixels per side and shrink the stretch to match. Example: lobes 3 and ratio 2.5
     * give 8 taps per side, 17 taps in all, center 8 and stretch 3/8 = 0.375.
     */
    public LanczosFilterKernel(int lobes, double scaleX, double scaleY) {

        this.lobes = lobes;
        if (scaleX < 1) {
            this.kernelSizeX = lobes * 2 + 1;
            this.kernelCenterX = kernelSizeX >> 1;
            this.scaleX = this.lobes / kernelCenterX;
        } else {
            this.kernelSizeX = Math.max((int) Math.ceil(scaleX * lobes), 1) * 2 + 1;
            this.kernelCenterX = kernelSizeX >> 1;
            this.scaleX = this.lobes / kernelCenterX;
        }
        if (scaleY < 1) {
            this.kernelSizeY = lobes * 2 + 1;
            this.kernelCenterY = kernelSizeY >> 1;
            this.scaleY = this.lobes / kernelCenterY;
        } else {
            this.kernelSizeY = Math.max((int) Math.ceil(scaleY * lobes), 1) * 2 + 1;
            this.kernelCenterY = kernelSizeY >> 1;
            this.scaleY = this.lobes / kernelCenterY;
        }
    }

    public
    @Override
    int getSizeX() {
        return kernelSizeX;
    }

    public
    @Override
    int getSizeY() {
        return kernelSizeY;
    }

    public
    @Override
    int getCenterX() {
        return kernelCenterX;
    }

    public
    @Override
    int getCenterY() {
        return kernelCenterY;
    }

    @Override
    public void generateX(double frac, double[] kernel) {
        generateX(frac, kernel, 0);
    }

    @Override
    public void generateX(double frac, double[] kernel, int offset) {
        // Tap x lies x-center-frac source pixels from the exact sample position, and the stretch
        // maps that distance into the window's domain. The trailing multiply keeps the weight sum
        // near one when the kernel is widened.
        for (int x = 0; x < kernelSizeX; x++)
            kernel[offset + x] = lanczos((x - kernelCenterX - frac) * scaleX, lobes) * scaleX;
    }

    @Override
    public void generateY(double frac, double[] kernel) {
        generateY(frac, kernel, 0);

    }

    @Override
    public void generateY(double frac, double[] kernel, int offset) {
        for (int y = 0; y < kernelSizeY; y++)
            kernel[offset + y] = lanczos((y - kernelCenterY - frac) * scaleY, lobes) * scaleY;

    }

    /**
     * Internal utility function (sinc).
     *
     * @param x function parameter
     * @return the function value of the sinc function at position x
     */
    private static double sinc(double x) {
        double rx = x * Math.PI;
        return Math.sin(rx) / rx;

    }

    /**
     * Internal utility function : lanczos.
     *
     * @param x     function parameter
     * @param lobes lanczos lobes
     * @return the function value of the lanczos function at position x
     */
    private static double lanczos(double x, double lobes) {
        // Zero is answered first because sinc divides by its scaled argument.
        if (x == 0) return 1.0;
        else if (x <= -lobes || x >= lobes) return 0.0;
        else return sinc(x) * sinc(x / lobes);
    }
}
