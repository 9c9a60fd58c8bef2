package de.zalreno.android.tommy.picture.scaler;

/**
 * Implementation of a Gauss filter. The standard deviation is half a source pixel, widened by the scale ratio
 * when shrinking; the kernel reaches three standard deviations and its weights sum to 1.
 */
public class GaussFilterKernel implements FilterKernel {

    private final int kernelSizeX;
    private final int kernelCenterX;
    private final double sigmaX;
    private final int kernelSizeY;
    private final int kernelCenterY;
    private final double sigmaY;

    public GaussFilterKernel(double scaleX, double scaleY) {
        this.sigmaX = 0.5 * Math.max(scaleX, 1);
        this.kernelCenterX = (int) Math.ceil(3 * sigmaX);
        this.kernelSizeX = kernelCenterX * 2 + 1;
        this.sigmaY = 0.5 * Math.max(scaleY, 1);
        this.kernelCenterY = (int) Math.ceil(3 * sigmaY);
        this.kernelSizeY = kernelCenterY * 2 + 1;
    }

    @Override
    public int getSizeX() {
        return kernelSizeX;
    }

    @Override
    public int getSizeY() {
        return kernelSizeY;
    }

    @Override
    public int getCenterX() {
        return kernelCenterX;
    }

    @Override
    public int getCenterY() {
        return kernelCenterY;
    }

    @Override
    public void generateX(double frac, double[] kernel) {
        generateX(frac, kernel, 0);
    }

    @Override
    public void generateX(double frac, double[] kernel, int offset) {
        generate(frac, kernel, offset, kernelSizeX, kernelCenterX, sigmaX);
    }

    @Override
    public void generateY(double frac, double[] kernel) {
        generateY(frac, kernel, 0);
    }

    @Override
    public void generateY(double frac, double[] kernel, int offset) {
        generate(frac, kernel, offset, kernelSizeY, kernelCenterY, sigmaY);
    }

    /**
     * Tap i samples the Gauss function at distance i - center - frac; the weights are divided by their sum.
     */
    private static void generate(double frac, double[] kernel, int offset, int size, int center, double sigma) {
        double sum = 0;
        for (int i = 0; i < size; i++) {
            double d = i - center - frac;
            kernel[offset + i] = Math.exp(-d * d / (2 * sigma * sigma));
            sum += kernel[offset + i];
        }
        for (int i = 0; i < size; i++) {
            kernel[offset + i] /= sum;
        }
    }
}
