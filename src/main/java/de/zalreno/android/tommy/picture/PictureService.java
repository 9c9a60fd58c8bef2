package de.zalreno.android.tommy.picture;

import android.os.Handler;
import android.os.Message;

import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.file.remote.RequestHandle;
import de.zalreno.android.tommy.picture.output.FolderListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureListOutputBuilder;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The picture service: folders and pictures of the device's media store, scaled pictures (thumbnails and upload
 * preparations) fetched by URL, picture reservations and uploads.
 */
public interface PictureService {

    /**
     * @return The mime types of the pictures the service handles.
     */
    List<String> getPictureMimeTypes();

    /**
     * Returns the dimension level a picture of the passed dimension is scaled to.
     * @param dim The dimension in pixel.
     * @return The smallest configured level not below the dimension, or the dimension above all levels.
     */
    int getNormalizedDimension(int dim);

    /**
     * Hands the picture folders of a view to the output builder.
     * @param type The folder view.
     * @param target The output builder.
     * @throws IllegalArgumentException if a parameter is <code>null</code>.
     * @throws TommyException if the folders cannot be loaded.
     */
    void getFolders(FolderViewType type, FolderListOutputBuilder<?> target)
            throws IllegalArgumentException, TommyException;

    /**
     * Hands the pictures of a folder to the output builder.
     * @param folderId The folder id as given to {@link FolderListOutputBuilder#addFolder(String, String, int)}.
     * @param target The output builder.
     * @throws IllegalArgumentException if a parameter is <code>null</code> or the folder id is invalid.
     * @throws TommyException if the pictures cannot be loaded.
     */
    void getPictures(String folderId, PictureListOutputBuilder<?> target)
            throws IllegalArgumentException, TommyException;

    /**
     * Scales a picture to a thumbnail in the background; the {@link ScalingResult} is sent to the callback.
     * @param id The picture id.
     * @param dim The dimension in pixel.
     * @param callback The handler receiving the result message (see {@link #obtainScalingResult(Message)}).
     * @throws IllegalArgumentException if a parameter is invalid.
     * @throws TommyException if the picture is not found.
     */
    void scalePicture(String id, int dim, Handler callback) throws IllegalArgumentException, TommyException;

    /**
     * Scales a picture file to a thumbnail in the background; the {@link ScalingResult} is sent to the callback.
     * @param uri The picture file.
     * @param dim The dimension in pixel.
     * @param callback The handler receiving the result message.
     * @throws IllegalArgumentException if a parameter is invalid.
     * @throws TommyException if the file is not found.
     */
    void scalePictureFile(String uri, int dim, Handler callback) throws IllegalArgumentException, TommyException;

    /**
     * Scales a picture in high quality for its upload in the background; the {@link ScalingResult} is sent to the
     * callback.
     * @param id The picture id.
     * @param dim The dimension in pixel.
     * @param callback The handler receiving the result message.
     * @throws IllegalArgumentException if a parameter is invalid.
     * @throws TommyException if the picture is not found.
     */
    void prepareForUpload(String id, int dim, Handler callback) throws IllegalArgumentException, TommyException;

    /**
     * Reads the scaling result from a message sent to a scaling callback.
     * @param msg The message.
     * @return The scaling result.
     * @throws IllegalArgumentException if the message is no scaling message.
     */
    ScalingResult obtainScalingResult(Message msg) throws IllegalArgumentException;

    /**
     * Returns a scaled picture by its URL, scaling it again if it is no longer cached.
     * @param uri The URL of the scaled picture.
     * @return The scaled picture.
     * @throws IllegalArgumentException if the URL is invalid.
     * @throws TommyException if the source picture is gone or scaling fails.
     * @throws IOException if reading fails.
     */
    LocalFile getScaledPicture(String uri) throws IllegalArgumentException, TommyException, IOException;

    /**
     * Returns the file of a picture, checked to be unchanged.
     * @param id The picture id.
     * @return The picture file.
     * @throws TommyException if the picture is not found or has changed.
     */
    String getCheckedPictureFile(String id) throws TommyException;

    /**
     * @return The URL schema of the scaled pictures.
     */
    String getAcceptedSchema();

    /**
     * Answers a URL of the accepted schema with the scaled picture.
     * @param url The URL.
     * @return The scaled picture.
     * @throws IllegalArgumentException if the URL is not handled by this service.
     * @throws TommyException if the picture cannot be provided.
     * @throws IOException if reading fails.
     */
    LocalFile dispatchRequest(String url) throws IllegalArgumentException, TommyException, IOException;

    /**
     * Removes all scaled pictures (thumbnails and upload preparations).
     */
    void clearScaledPictures();

    /**
     * Removes the pictures prepared for upload.
     */
    void clearUploadPictures();

    /**
     * Reserves a picture for a context: a copy is kept as long as a context holds it.
     * @param id The picture id.
     * @param context The context.
     * @throws IllegalArgumentException if a parameter is <code>null</code>.
     * @throws TommyException if the picture is not found or already reserved in the context.
     */
    void reservePicture(String id, String context) throws IllegalArgumentException, TommyException;

    /**
     * Releases a picture reserved for a context.
     * @param id The picture id.
     * @param context The context.
     * @throws IllegalArgumentException if a parameter is <code>null</code>.
     * @throws TommyException if the reservations cannot be stored.
     */
    void releasePicture(String id, String context) throws IllegalArgumentException, TommyException;

    /**
     * Releases all pictures reserved for a context.
     * @param context The context.
     * @throws IllegalArgumentException if the context is <code>null</code>.
     * @throws TommyException if the reservations cannot be stored.
     */
    void releasePictures(String context) throws IllegalArgumentException, TommyException;

    /**
     * @param context The context.
     * @return The ids of the pictures reserved for the context.
     * @throws IllegalArgumentException if the context is <code>null</code>.
     * @throws TommyException if the reservations cannot be read.
     */
    Collection<String> getReservedPictureIds(String context) throws IllegalArgumentException, TommyException;

    /**
     * @param context The context.
     * @return The availability of the pictures reserved for the context.
     * @throws IllegalArgumentException if the context is <code>null</code>.
     * @throws TommyException if the reservations cannot be read.
     */
    Collection<PictureInfo> getReservedPictureInfo(String context) throws IllegalArgumentException, TommyException;

    /**
     * Creates the multipart upload of a picture (its upload preparation if there is one).
     * @param pictureId The picture id.
     * @param url The upload URL.
     * @param headers The HTTP headers.
     * @param params The parameters.
     * @param options The request options.
     * @return The request handle.
     * @throws IllegalArgumentException if the picture id is <code>null</code>.
     * @throws TommyException if the picture is not found.
     * @throws TommyRuntimeException if the request cannot be created.
     */
    RequestHandle createUpload(String pictureId, String url, Map<String, String> headers,
            Map<String, String> params, Map<String, String> options)
            throws IllegalArgumentException, TommyException, TommyRuntimeException;

    /**
     * Creates the download of a remote picture that is reserved for the context when downloaded; the monitor's
     * extra <code>pictureId</code> holds its id.
     * @param url The picture URL.
     * @param headers The HTTP headers.
     * @param params The parameters.
     * @param context The context.
     * @return The request handle.
     * @throws IllegalArgumentException if the context is <code>null</code>.
     * @throws TommyRuntimeException if the request cannot be created.
     */
    RequestHandle reserveRemotePicture(String url, Map<String, String> headers, Map<String, String> params,
            String context) throws IllegalArgumentException, TommyRuntimeException;

    /**
     * @return The contexts holding reservations.
     * @throws TommyException if the reservations cannot be read.
     */
    Collection<String> getReservationContexts() throws TommyException;

    /**
     * Detects the picture type from the file's signature.
     * @param path The file.
     * @return <code>image/jpeg</code>, <code>image/png</code>, or <code>null</code> for any other content.
     */
    String getImageMimeType(String path);
}
