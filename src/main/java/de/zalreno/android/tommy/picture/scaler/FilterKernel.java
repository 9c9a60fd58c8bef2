package de.zalreno.android.tommy.picture.scaler;

/**
 * A resampling filter: generates the tap weights for one target pixel, separately in x and y.
 */
public interface FilterKernel {

    /**
     * @return The number of taps in x.
     */
    int getSizeX();

    /**
     * @return The number of taps in y.
     */
    int getSizeY();

    /**
     * @return The index of the center tap in x.
     */
    int getCenterX();

    /**
     * @return The index of the center tap in y.
     */
    int getCenterY();

    /**
     * Writes the {@link #getSizeX()} weights in x for a target point lying frac after the center tap.
     * @param frac The fraction (0 to 1) of the target position.
     * @param kernel The array receiving the weights from index 0.
     */
    void generateX(double frac, double[] kernel);

    /**
     * Writes the {@link #getSizeX()} weights in x, starting at offset.
     * @param frac The fraction (0 to 1) of the target position.
     * @param kernel The array receiving the weights.
     * @param offset The first index written.
     */
    void generateX(double frac, double[] kernel, int offset);

    /**
     * Writes the {@link #getSizeY()} weights in y for a target point lying frac after the center tap.
     * @param frac The fraction (0 to 1) of the target position.
     * @param kernel The array receiving the weights from index 0.
     */
    void generateY(double frac, double[] kernel);

    /**
     * Writes the {@link #getSizeY()} weights in y, starting at offset.
     * @param frac The fraction (0 to 1) of the target position.
     * @param kernel The array receiving the weights.
     * @param offset The first index written.
     */
    void generateY(double frac, double[] kernel, int offset);
}
