package de.zalreno.android.tommy.text;

import de.zalreno.android.tommy.core.TommyException;

import java.io.OutputStream;

/**
 * Renderer interface for texts.
 */
public interface TextRenderer {

    /**
     * Renders the given text, using the given dimensions. The output will be written to the given
     * stream.
     *
     * @param inputText the text in input.
     * @param width     the width in millimeter.
     * @param height    the height in millimeter.
     * @param dpi       the DPI resolution of the output.
     * @param production {@code true} if the card is production, {@code false} if only for display.
     * @param output    the output stream. It won't be closed by this method.
     * @throws IllegalArgumentException For invalid input parameters.
     * @throws TommyException           If any error occurs during the rendering.
     */
    void renderText(String inputText, float width, float height, float dpi, boolean production,
            OutputStream output) throws IllegalArgumentException, TommyException;

    /**
     * Renders the given text, using the given dimensions. The output will be written to the given
     * streams.
     *
     * @param inputText            the text in input.
     * @param width                the width in millimeter.
     * @param height               the height in millimeter.
     * @param dpi                  the DPI resolution of the output.
     * @param production           {@code true} if the card is production, {@code false} if only for
     *                             display.
     * @param rgbOutput            the RGB output stream. It won't be closed by this method.
     * @param alphaOutput          the transparency output stream. It won't be closed by this
     *                             method.
     * @throws IllegalArgumentException For invalid input parameters.
     * @throws TommyException           If any error occurs during the rendering.
     */
    void renderText(String inputText, float width, float height, float dpi, boolean production,
            OutputStream rgbOutput, OutputStream alphaOutput)
            throws IllegalArgumentException, TommyException;

    /**
     * Returns whether the text cannot be rendered with the provided dimensions or not.
     *
     * @param inputText the text to check.
     * @param width     the used width in millimeters.
     * @param height    the used height in millimeters.
     * @param dpi       the used DPI resolution.
     * @return {@code true} if the text cannot be rendered with the dimensions provided,
     * {@code false} otherwise.
     * @throws IllegalArgumentException For invalid input parameters.
     * @throws TommyException           If any error occurs during the computation.
     */
    boolean isTextCropped(String inputText, float width, float height, float dpi)
            throws IllegalArgumentException, TommyException;

}
