package de.zalreno.android.tommy.text;

import android.os.Handler;
import android.os.Message;

import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.file.remote.RequestHandle;

import java.io.IOException;
import java.util.Map;

/**
 * Service rendering styled texts (html, p and span tags with inline CSS) to PNG images, for display
 * (cached) or for production (kept in the file service and uploaded).
 */
public interface TextService {

    /**
     * Renders the text image asynchronously. The callback gets a message that
     * {@link #obtainRenderingResult(Message)} turns into the result.
     *
     * @param styledText   the styled text.
     * @param widthInMm    the width in millimeters.
     * @param heightInMm   the height in millimeters.
     * @param dpi          the DPI resolution.
     * @param realRun      {@code true} for a production image, {@code false} for a display image.
     * @param callback     the handler told when the rendering has finished.
     * @throws IllegalArgumentException for invalid parameters.
     */
    void renderTextImage(String styledText, float widthInMm, float heightInMm, float dpi, boolean realRun,
                         Handler callback) throws IllegalArgumentException;

    /**
     * Returns the rendering result that a callback message of
     * {@link #renderTextImage(String, float, float, float, boolean, Handler)} carries.
     *
     * @param msg the callback message.
     * @return the rendering result.
     * @throws IllegalArgumentException if the message is null or carries no rendering result.
     */
    RenderingResult obtainRenderingResult(Message msg) throws IllegalArgumentException;

    /**
     * Returns the rendered image of the given URL or text id, rendering it again from its stored
     * definition when it is no longer cached.
     *
     * @param textUrl the URL or the text id.
     * @return the PNG image.
     * @throws IllegalArgumentException if the URL is null.
     * @throws TommyException           if the image cannot be rendered.
     * @throws IOException              if the image cannot be read.
     */
    LocalFile getRenderedText(String textUrl) throws IllegalArgumentException, TommyException, IOException;

    /**
     * Returns whether the text does not fit into the given dimensions.
     *
     * @param styledText   the styled text.
     * @param widthInMm    the width in millimeters.
     * @param heightInMm   the height in millimeters.
     * @param dpi          the DPI resolution.
     * @return {@code true} if the text is cropped.
     * @throws IllegalArgumentException for invalid parameters.
     * @throws TommyException           if the text cannot be laid out.
     */
    boolean isTextCropped(String styledText, float widthInMm, float heightInMm, float dpi)
            throws IllegalArgumentException, TommyException;

    /**
     * Returns the URL schema of the text images.
     *
     * @return the schema, without "://".
     */
    String getAcceptedSchema();

    /**
     * Returns the text image of a URL of the accepted schema.
     *
     * @param textUrl the URL.
     * @return the PNG image.
     * @throws IllegalArgumentException if the URL is null or of another schema.
     * @throws IOException              if the image cannot be read.
     * @throws TommyException           if the image cannot be rendered.
     */
    LocalFile dispatchRequest(String textUrl) throws IllegalArgumentException, IOException, TommyException;

    /**
     * Removes the cached display images and text definitions.
     */
    void cleanThumbnailTexts();

    /**
     * Removes the production images, and the cached text definitions and images.
     */
    void cleanProductionTexts();

    /**
     * Creates the multipart upload of a rendered production image.
     *
     * @param textId  the text id of the production image.
     * @param url     the upload URL.
     * @param headers the request headers.
     * @param params  the request parameters.
     * @param data    the form data.
     * @return the handle of the upload.
     * @throws IllegalArgumentException for invalid parameters.
     * @throws TommyRuntimeException    if the upload cannot be created.
     * @throws TommyException           if the production image has not been rendered.
     */
    RequestHandle createUpload(String textId, String url, Map<String, String> headers, Map<String, String> params,
                               Map<String, String> data) throws IllegalArgumentException, TommyRuntimeException, TommyException;

    /**
     * Computes the DPI that gives the number of pixels over the width.
     *
     * @param widthInMm   the width in millimeters.
     * @param numOfPixels the number of pixels.
     * @return the DPI.
     */
    float computeDpi(float widthInMm, int numOfPixels);
}
