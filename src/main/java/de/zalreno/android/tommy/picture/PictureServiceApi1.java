package de.zalreno.android.tommy.picture;

import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.component.Components;
import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.ConversionUtils;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.commons.util.StreamUtils;
import de.zalreno.android.commons.util.StringUtils;
import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.core.cache.CacheService;
import de.zalreno.android.tommy.core.cache.FileCache;
import de.zalreno.android.tommy.core.cache.FileEntry;
import de.zalreno.android.tommy.core.cache.MemoryCache;
import de.zalreno.android.tommy.core.concurrent.ASyncManager;
import de.zalreno.android.tommy.core.concurrent.ASyncProcessor;
import de.zalreno.android.tommy.core.concurrent.ProcessMessage;
import de.zalreno.android.tommy.core.config.Configuration;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.FileStorageType;
import de.zalreno.android.tommy.file.remote.DownloadTarget;
import de.zalreno.android.tommy.file.remote.FileSource;
import de.zalreno.android.tommy.file.remote.PostProcessor;
import de.zalreno.android.tommy.file.remote.RemoteManager;
import de.zalreno.android.tommy.file.remote.RequestHandle;
import de.zalreno.android.tommy.file.remote.RequestMethod;
import de.zalreno.android.tommy.picture.output.FolderListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureListOutputBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@ApiVersion(1)
@Component(PictureService.class)
@Singleton
public class PictureServiceApi1 implements PictureService, ASyncProcessor {

    /**
     * Log used in this class.
     */
    private static final String TAG = "PictureService";

    /**
     * Field selection used for gettings pictures.
     */
    private static final String[] PICTURE_FIELDS = new String[] { MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA };

    /**
     * String used for selecting pictures by ID.
     */
    private static final String PICTURE_SELECTION = MediaStore.Images.Media._ID + " = ?";

    /**
     * Base path of the upload prepared pictures.
     */
    private static final String UPLOAD_PREPARED_BASE_PATH = "upl-pictures";

    /**
     * ASync manager used for processing thumbs in the background.
     */
    private final ASyncManager mASyncManager;

    /**
     * File service used for storing upload prepared pictures.
     */
    private final FileService mFileService;

    /**
     * Cache storage.
     */
    private final FileCache mFileCache;

    /**
     * Memory cache.
     */
    private final MemoryCache mMemoryCache;

    /**
     * Picture scaler used for scaling pictures.
     */
    private final PictureScaler mPictureScaler;

    /**
     * Exif handler used for patching exif data in
     * scaled JPEG pictures.
     */
    private final ExifHandler mExifHandler;

    /**
     * The reservation storage.
     */
    private final ReservationStorage mReservationStorage;

    /**
     * Reference counters of the scaling operations in progress for
     * preventing the same file scaling to be processed multiple times
     * concurrently. Each scaling operation is identified by its
     * scaling parameters and has a counter object controlling
     * the synchronization.
     */
    private final HashMap<String, AtomicInteger> mProcessingFilesRefs;

    /**
     * The list of supported mime types.
     */
    private final List<String> mSupportedMimeTypes;

    /**
     * The dimension levels to use for picture scaling.
     */
    private final List<Integer> mDimLevels;

    /**
     * The RemoteManager.
     */
    private final RemoteManager mRemoteManager;

    /**
     * The application context.
     */
    private final WeakReference<Application> mApp;

    /**
     * The URL schema.
     */
    private final String mUrlSchema;

    private static final int[] SIGNATURE_PNG = hexStringToIntArray("89504E470D0A1A0A");

    private static final int[] SIGNATURE_JPEG = hexStringToIntArray("FFD8FF");

    private static final int[][] SIGNATURES = new int[2][];

    private static final int MAX_SIGNATURE_LENGTH = 8;

    public static final int SIGNATURE_ID_JPEG = 0;

    public static final int SIGNATURE_ID_PNG = 1;

    static {
        SIGNATURES[SIGNATURE_ID_JPEG] = SIGNATURE_JPEG;
        SIGNATURES[SIGNATURE_ID_PNG] = SIGNATURE_PNG;

    }

    private static final class RemoteReservationPostProcessor implements PostProcessor {

        /**
         * <i>Generated</i> serialVersionUID.
         */
        private static final long serialVersionUID = -5685414352384408999L;

        /**
         * The context owning the reservation.
         */
        private final String mContext;

        /**
         * Creates a remote reservation PostProcessor.
         * @param context The context to set for the reservation.
         */
        RemoteReservationPostProcessor(String context) {
            mContext = context;
        }

        @Override
        public void runProcessor(final RequestHandle handle, final ProgressMonitor monitor) throws TommyException {
            final DownloadTarget downloadTarget = handle.getDownloadTarget();
            String mimeType = downloadTarget.getMimeType();
            String pictureId = createPictureId(FolderViewType.DIRECTORY,
                    UUID.randomUUID().toString(), mimeType, downloadTarget.getSize());
            try (InputStream in = downloadTarget.getInputStream()) {
                Components.getComponents().getInstance(ReservationStorage.class).reservePicture(pictureId, in, mContext);
            } catch (IOException e) {
                throw new TommyException(e.getMessage(), e);
            } finally {
                downloadTarget.delete();
            }
            monitor.putExtra("pictureId", pictureId);
        }

    }

    /**
     * Creates a PictureServiceApi1.
     * @param app The application context to use.
     * @param config The configuration used for configuring this service.
     * @param asyncManager The ASync manager used for processing scaling requests in the background.
     * @param fileService The file service used by this service.
     * @param reservationStorage The reservation storage to use.
     * @param pictureScaler The picture scaler to use for picture scaling.
     * @param exifHandler The ExifHandler to use for updating exif data.
     * @param remoteManager The RemoteManager used for reservation remote pictures.
     * @param cacheService The cache service used for creating neccessary caches.
     */
    @Inject
    PictureServiceApi1(final Application app, final Configuration config, final ASyncManager asyncManager,
            final FileService fileService, final ReservationStorage reservationStorage,
            final PictureScaler pictureScaler, @Named("DefaultAndroid") final ExifHandler exifHandler,
            final RemoteManager remoteManager, final CacheService cacheService) {
        mApp = new WeakReference<Application>(app);
        mASyncManager = asyncManager;
        mFileService = fileService;
        mReservationStorage = reservationStorage;
        mPictureScaler = pictureScaler;
        mExifHandler = exifHandler;
        mRemoteManager = remoteManager;
        mProcessingFilesRefs = new HashMap<>();
        mMemoryCache = cacheService.obtainMemoryCache(config.getInt("pgx_PictureApi_MemCacheSize") / 100f);
        mFileCache = cacheService.obtainFileCache("thumbs", config.getInt("pgx_PictureApi_FileCacheSize"));
        mSupportedMimeTypes = config.getStrings("pgx_PictureApi_SupportedMimeTypes");
        mDimLevels = config.getIntegers("pgx_PictureApi_DimensionLevels");
        mUrlSchema = config.getString("pgx_PictureApi_UrlSchema");
        mASyncManager.addProcessor(TAG, this);
    }

    @Override
    public void finalize() throws Throwable {
        if (mFileCache != null) {
            mFileCache.close();
        }
        if (mMemoryCache != null) {
            mMemoryCache.close();
        }
        super.finalize();
    }

    /**
     * Returns the checked application. Throws an IllegalStateException
     * if the application is not available.
     * @return The application.
     * @throws IllegalStateException if the application is not available.
     */
    protected final Application getCheckedApplication() throws IllegalStateException {
        Application app = mApp.get();
        if (app == null) {
            throw new IllegalStateException("The application is not avaialble.");
        }
        return app;
    }

    @Override
    public List<String> getPictureMimeTypes() {
        return mSupportedMimeTypes;
    }

    @Override
    public int getNormalizedDimension(int dim) {
        for (int level : mDimLevels) {
            if (dim <= level) {
                return level;
            }
        }
        return dim;
    }

    @Override
    public void getFolders(final FolderViewType type, final FolderListOutputBuilder<?> target)
            throws IllegalArgumentException, TommyException {
        if (type == null) {
            throw new IllegalArgumentException("The folder view type is null.");
        }
        if (target == null) {
            throw new IllegalArgumentException("The output builder is null.");
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Folders requested: view=" + type);
        }
        Components.getComponents().getInstance(type.name(), FolderView.class).getFolders(target);
    }

    @Override
    public void getPictures(final String folderId, final PictureListOutputBuilder<?> target)
              throws IllegalArgumentException, TommyException {
          if (folderId == null) {
              throw new IllegalArgumentException("The folder id is null.");
          }
          if (target == null) {
              throw new IllegalArgumentException("The output builder is null.");
          }
          if (Log.isLoggable(TAG, Log.DEBUG)) {
              Log.d(TAG, "Pictures requested for folder: " + folderId);
          }
          String[] ids;
          try {
              ids = parseId(folderId);
          } catch (Exception e) {
              throw new IllegalArgumentException("Invalid folder id: " + folderId, e);
          }
          Components.getComponents().getInstance(ids[0], FolderView.class).getPictures(ids[1], target);
}

    @Override
    public void scalePicture(final String id, final int dim, final Handler callback)
            throws IllegalArgumentException, TommyException {
        if (id == null) {
            throw new IllegalArgumentException("The picture id is null.");
        }
        if (dim < 1) {
            throw new IllegalArgumentException("The dimension is lower than 1.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("The callback is null.");
        }
        scalePicture(id, getCheckedPictureFile(id), dim, false, callback);
    }

    @Override
    public void scalePictureFile(final String uri, final int dim, final Handler callback)
            throws IllegalArgumentException, TommyException {
        if (uri == null) {
            throw new IllegalArgumentException("The source is null.");
        }
        if (dim < 1) {
            throw new IllegalArgumentException("The dimension is lower than 1.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("The callback is null.");
        }
        scalePicture(uri, uri, dim, false, callback);
    }

    @Override
    public void prepareForUpload(final String id, final int dim, final Handler callback)
            throws IllegalArgumentException, TommyException {
        if (id == null) {
            throw new IllegalArgumentException("The picture id is null.");
        }
        if (dim < 1) {
            throw new IllegalArgumentException("The dimension is lower than 1.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("The callback is null.");
        }
        scalePicture(id, getCheckedPictureFile(id), dim, true, callback);
    }

    /**
     * Scales a picture. The scaling will be delegated to a background thread and the result will be returned to the
     * passed callback.
     * @param source This is the source entry. This can either be the picture ID (passed via {@link #scalePicture(String,
     *            int, Handler)} or the file URI (passed via {@link #scalePictureFile(String, int, Handler)}).
     * @param sourceFile The source file or file URI depending on the source.
     * @param dim The dimension of the scaled picture in pixel.
     * @param highQuality If this flag is set to true, the picture quality is preserved as much as possible and the
     *            scaled picture will not be stored to the cache. If the cache contains the scaled picture,
     *            it will be used for the upload preparation. Otherwise the picture scaling has to be performed.
     *            In both cases the cache will not be updated with a higher quality version of the picture. This means
     *            one scaled version for one low quality scaling can be cached and one high quality scaled picture can
     *            be cached.
     * @param callback The callback handler where the scaling information is sent to.
     * @throws TommyException if the source file does not exist.
     */
    private void scalePicture(final String source, final String sourceFile, final int dim, final boolean highQuality,
            final Handler callback) throws TommyException {
        if (!new File(sourceFile).isFile()) {
            throw new TommyException(200, "Picture (source: " + source + ") not found.");
        }
        String targetFile = findCachedFile(sourceFile, highQuality ? dim
                : Math.min(dim, mPictureScaler.getMaxSupportedDimension()));
        if (targetFile != null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Scaled picture (source: " + source + ") already available. No picture scaling needed.");
            }
            callback.sendMessage(createCallbackMessage(callback, source, dim, highQuality, targetFile, null));
            return;
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Scale picture (source: " + source + ") asynchronously");
        }
        ProcessMessage message = createScalingMessage(source, sourceFile, dim, highQuality, callback);
        mASyncManager.queue(message, highQuality ? ASyncManager.Priority.LOW : ASyncManager.Priority.NORMAL);
    }

    /**
     * Forces the scaling of the picture that is referenced by the passed source file.
     * @param sourceFile The source file.
     * @param dim The target dimension in pixel.
     * @return The scaling result object.
     * @throws TommyException if the source could not be found or scaling failed.
     */
    private ScalingResult forceScalePictureFile(final String sourceFile, final int dim) throws TommyException {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Scale picture (source: " + sourceFile + ") synchronously");
        }
        Bundle callback = createCallbackBundle(sourceFile, dim, false, null, null);
        synchronized (callback) {
            ProcessMessage message = createScalingMessage(sourceFile, sourceFile, dim, false, callback);
            mASyncManager.queue(message, ASyncManager.Priority.HIGH);
            while (callback.getString(KEY_TARGET_FILE, null) == null && callback.getSerializable(KEY_ERROR) == null) {
                try {
                    callback.wait();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error while waiting for synchronous picture scaling.", e);
                    Thread.currentThread().interrupt();
                    throw new TommyException(e);
                }
            }
            ScalingResult result = obtainScalingResult(callback);
            result.checkScalingError();
            return result;
        }
    }

    /**
     * Creates the message which will be sent to the consumer of the scaled thumbs.
     * @param callback The callback handler where the message is sent to.
     * @param source The source entry.
     * @param dim The target dimension.
     * @param highQuality If the scaling was processed as high quality.
     * @param targetFile The scaled picture file if available. If <code>null</code> is passed, the error bundle entry is
     *            used instead.
     * @param error An occured error.
     * @return The created message.
     */
    private Message createCallbackMessage(final Handler callback, final String source, final int dim,
            final boolean highQuality, final String targetFile, final TommyException error) {
        Message message = callback.obtainMessage();
        message.setData(createCallbackBundle(source, dim, highQuality, targetFile, error));
        return message;
    }

    /**
     * Constants representing the message bundle keys.
     */
    private static final String KEY_SOURCE = "src";
    private static final String KEY_DIM = "dim";
    private static final String KEY_HIGH_QUALITY = "highQuality";
    private static final String KEY_ERROR = "error";
    private static final String KEY_SOURCE_FILE = "srcFile";
    private static final String KEY_TARGET_FILE = "targetFile";

    /**
     * Creates a message bundle containing the scaling results.
     * @param source The source.
     * @param dim The target dimension.
     * @param highQuality The high quality flag.
     * @param targetFile The target file.
     * @param error The occured error or <code>null</code> if no error happend.
     * @return The created bundle.
     */
    private Bundle createCallbackBundle(final String source, final int dim, final boolean highQuality,
            final String targetFile, final TommyException error) {
        Bundle data = new Bundle(10);
        data.putString(KEY_SOURCE, source);
        data.putInt(KEY_DIM, dim);
        data.putBoolean(KEY_HIGH_QUALITY, highQuality);
        if (targetFile != null) {
            data.putString(KEY_TARGET_FILE, targetFile);
        }
        if (error != null) {
            data.putSerializable(KEY_ERROR, error);
        }
        return data;
    }

    /**
     * Creates the ProcessMessage that is processed by the background scaling procedure.
     * @param source The source entry.
     * @param sourceFile The source file.
     * @param dim The target dimension.
     * @param highQuality The high quality flag.
     * @param callback The callback where the scaling results have to be sent to after scaling is completed.
     * @return The created ProcessMessage. The target of the ProcessMessage contains the passed callback.
     */
    private ProcessMessage createScalingMessage(final String source, final String sourceFile, final int dim,
            final boolean highQuality, final Object callback) {
        ProcessMessage msg = mASyncManager.obtainMessage(TAG);
        final Bundle data = new Bundle(10);
        msg.setBundle(data);
        data.putString(KEY_SOURCE, source);
        data.putString(KEY_SOURCE_FILE, sourceFile);
        data.putInt(KEY_DIM, dim);
        data.putBoolean(KEY_HIGH_QUALITY, highQuality);
        msg.setData(data);
        msg.setData(callback);
        return msg;
    }

    /**
     * Searches the cache storage for scaled instances of the passed source.
     * @param sourceFile The source file to search for.
     * @param necessaryDim The dimension of the scaled instance.
     * @return The URI relative to the storage. If no scaled version is available, <code>null</code> is returned.
     */
    private String findCachedFile(final String sourceFile, final int necessaryDim) {
        Collection<String> cachedFiles = mFileCache.find(ConversionUtils.encodeHex(sourceFile.getBytes()) + "_[0-9]+_"
                + necessaryDim + "\\..*");
        for (String cachedFile : cachedFiles) {
            long cachedFileSourceSize;
            try {
                cachedFileSourceSize = Long.valueOf(cachedFile.substring(0, cachedFile.lastIndexOf('.')).split("_")[1]);
            } catch (Exception e) {
                throw new IllegalArgumentException("The picture file URI is invalid.", e);
            }
            if (cachedFileSourceSize == new File(sourceFile).length()) {
                return cachedFile;
            }
        }
        return null;
    }

    @Override
    public void run(final ProcessMessage msg) {
        Bundle data = msg.getBundle();
        String sourceFile = data.getString(KEY_SOURCE_FILE);
        String source = data.getString(KEY_SOURCE);
        int dim = data.getInt(KEY_DIM);
        boolean highQuality = data.getBoolean(KEY_HIGH_QUALITY);
        // Thumbnails are limited to the maximum dimension supported by the scaler
        int scaledDim = dim;
        if (!highQuality) {
            scaledDim = Math.min(dim, mPictureScaler.getMaxSupportedDimension());
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Scale picture (source: " + sourceFile + "): dim=" + scaledDim + " (" + dim + ")");
        }
        Pair<String, TommyException> result = null;
        try {
            waitForConcurrentScaling(sourceFile, scaledDim, highQuality);
        } catch (InterruptedException e) {
            result = new Pair<String, TommyException>(null, new TommyException(e));
        }
        if (result == null) {
            try {
                if (highQuality) {
                    result = runHighQualityScaling(sourceFile, source, scaledDim);
                } else {
                    result = runThumbnailScaling(sourceFile, source, scaledDim);
                }
            } finally {
                notifyScalingFinished(sourceFile, scaledDim, highQuality);
            }
        }
        notifyCallback(result, msg);
    }

    /**
     * Notifies the callback about the finished scaling operation.
     * @param result The result: contains the target file if available and otherwise an exception.
     * @param msg The message that was passed to {@link #run(ProcessMessage)}.
     */
    protected void notifyCallback(Pair<String, TommyException> result, ProcessMessage msg) {
        Bundle processData = msg.getBundle();
        int dim = processData.getInt(KEY_DIM);
        boolean highQuality = processData.getBoolean(KEY_HIGH_QUALITY);
        String targetFile = result.first;
        TommyException error = result.second;
        Object callback = msg.getData();
        if (callback instanceof Handler) {
            Handler callbackHandler = (Handler) callback;
            callbackHandler.sendMessage(createCallbackMessage(callbackHandler, processData.getString(KEY_SOURCE), dim,
                    highQuality, targetFile, error));
        } else {
            synchronized (callback) {
                Bundle callbackBundle = (Bundle) callback;
                if (error == null) {
                    callbackBundle.putString(KEY_TARGET_FILE, targetFile);
                } else {
                    callbackBundle.putSerializable(KEY_ERROR, error);
                }
                callback.notify();
            }
        }
    }

    /**
     * Processes the thumb scaling. Only non-high-quality scaling is done here. High-quality preparation
     * for upload is done by
     * {@link #runHighQualityScaling(String, String, int)}.
     * @param sourceFile The source file.
     * @param source The source.
     * @param dim The target dimension.
     * @return Returns the scaling result for the thumbnail scaling.
     */
    private Pair<String, TommyException> runThumbnailScaling(final String sourceFile,
            final String source, final int dim) {
        String cacheFile = findCachedFile(sourceFile, dim);
        if (cacheFile != null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Scaled picture (source: " + source + ") already available. No picture scaling needed.");
            }
            return new Pair<>(cacheFile, null);
        }
        TommyException error = null;
        try {
            FileEntry cacheEntry = mFileCache.obtainFileEntry();
            Bitmap.CompressFormat format;
            try (OutputStream out = cacheEntry.getOutputStream()) {
                format = mPictureScaler.scalePicture(sourceFile, dim, false, out);
            }
            cacheFile = ConversionUtils.encodeHex(sourceFile.getBytes()) + "_"
                    + new File(sourceFile).length() + "_"
                    + dim + "." + format.name().toLowerCase();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Caching scaled picture (source: " + sourceFile + "): cacheFile=" + cacheFile);
            }
            mFileCache.cache(cacheFile, cacheEntry);
        } catch (TommyException e) {
            error = e;
        } catch (Exception e) {
            error = new TommyException(e);
        }
        return new Pair<>(cacheFile, error);
    }

    /**
     * Processes the scaling of the high quality scaled picture. This scaling scales the picture to the requested
     * dimension (in pixel).
     * @param sourceFile The source file.
     * @param source The source.
     * @param dim The target dimension.
     * @return Returns the scaling result for the high quality scaling.
     */
    private Pair<String, TommyException> runHighQualityScaling(final String sourceFile,
            final String source, final int dim) {
        String targetFile = getUploadPreparedPictureFile(source);
        if (mFileService.isFile(targetFile) != null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Scaled picture (source: " + source + ") already available. No picture scaling needed.");
            }
            return new Pair<>(targetFile, null);
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Storing high quality scaled picture (source: " + sourceFile + "): targetFile=" + targetFile);
        }
        Bitmap.CompressFormat format = null;
        try {
            try (OutputStream out = mFileService.write(targetFile, FileStorageType.UNPROTECTED)) {
                format = mPictureScaler.scalePicture(sourceFile, dim, true, out);
            }
            if (format == null) {
                mFileService.delete(targetFile);
            } else if (format == Bitmap.CompressFormat.JPEG) {
                mExifHandler.patchExifData(sourceFile, mFileService.getAbsolutePath(targetFile));
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            // the target is deleted, so the source file is the result
            format = null;
            try {
                mFileService.delete(targetFile);
            } catch (Exception x) {
                Log.d(TAG, x.getMessage(), x);
            }
        }
        return new Pair<>(format != null ? targetFile : sourceFile, null);
    }

    /**
     * Waits for a thread that is currently scaling the same file. The object used to wait is shared globally.
     * @param sourceFile The source file.
     * @param dim The dimension level.
     * @throws InterruptedException if the waiting thread is interrupted.
     */
    private void waitForConcurrentScaling(final String sourceFile, final int dim, boolean highQuality)
            throws InterruptedException {
        boolean loggable = Log.isLoggable(TAG, Log.DEBUG);
        String scalingKey = sourceFile + "|" + dim + "|" + highQuality;
        AtomicInteger counter;
        synchronized (mProcessingFilesRefs) {
            if (!mProcessingFilesRefs.containsKey(scalingKey)) {
                mProcessingFilesRefs.put(scalingKey, new AtomicInteger(1));
                return;
            }
            counter = mProcessingFilesRefs.get(scalingKey);
        }
        final boolean finished;
        synchronized (counter) {
            // the scaling ended and its counter left the map since the lookup: look again below
            finished = counter.get() == 0;
            if (!finished) {
                counter.incrementAndGet();
                if (loggable) {
                    Log.d(TAG, "Waiting for concurrent scaling operation: refCount=" + counter.get());
                }
                try {
                    counter.wait();
                } catch (InterruptedException e) {
                    // run() does not count out an interrupted thread, so its increment is undone here
                    if (counter.decrementAndGet() == 0) {
                        synchronized (mProcessingFilesRefs) {
                            mProcessingFilesRefs.remove(scalingKey);
                        }
                    }
                    throw e;
                }
            }
        }
        if (finished) {
            waitForConcurrentScaling(sourceFile, dim, highQuality);
        }
    }

    /**
     * Notifies the threads waiting in {@link #waitForConcurrentScaling(String, int, boolean)} that scaling of the
     * picture with the passed parameters has finished.
     * @param sourceFile The source file.
     * @param dim The dimension level.
     */
    private void notifyScalingFinished(final String sourceFile, final int dim, boolean highQuality) {
        boolean loggable = Log.isLoggable(TAG, Log.DEBUG);
        String scalingKey = sourceFile + "|" + dim + "|" + highQuality;
        AtomicInteger counter;
        synchronized (mProcessingFilesRefs) {
            counter = mProcessingFilesRefs.get(scalingKey);
        }
        synchronized (counter) {
            if (counter.decrementAndGet() == 0) {
                if (loggable) {
                    Log.d(TAG, "No further threads waiting for scaling operation");
                }
                synchronized (mProcessingFilesRefs) {
                    mProcessingFilesRefs.remove(scalingKey);
                }
            } else {
                if (loggable) {
                    Log.d(TAG, "Notify waiting threads about scaling result");
                }
                counter.notifyAll();
            }
        }
    }

    /**
     * Creates a scaling result based on the passed values.
     * @param source The scaling source.
     * @param dim The target dimension.
     * @param highQuality The high quality flag.
     * @param targetFile The target file.
     * @param error The occured error.
     * @return The created result.
     * @throws IllegalArgumentException if the parameter combination is invalid.
     */
    private ScalingResult createScalingResult(final String source, final int dim, boolean highQuality,
            final String targetFile, final TommyException error) throws IllegalArgumentException {
        String targetUrl = targetFile == null ? null : mUrlSchema + "://" + targetFile;
        return new ScalingResult(source, dim, highQuality, targetFile, targetUrl, error);
    }

    @Override
    public ScalingResult obtainScalingResult(final Message msg) throws IllegalArgumentException {
        if (msg == null) {
            throw new IllegalArgumentException("The message is null.");
        }
        return obtainScalingResult(msg.getData());
    }

    /**
     * Creates a ScalingResult from the passed data bundle.
     * @param data The bundle containing the scaling parameters.
     * @return The scaling result object.
     */
    private ScalingResult obtainScalingResult(final Bundle data) {
        try {
            return createScalingResult(data.getString(KEY_SOURCE), data.getInt(KEY_DIM), data.getBoolean(KEY_HIGH_QUALITY),
                    data.getString(KEY_TARGET_FILE, null), (TommyException) data.getSerializable(KEY_ERROR));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid scaling message.", e);
        }
    }

    @Override
    public synchronized LocalFile getScaledPicture(final String uri) throws IllegalArgumentException, TommyException,
            IOException {
        if (uri == null) {
            throw new IllegalArgumentException("The URI is null.");
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Scaled picture is requested: " + uri);
        }
        String pictureFile = getPictureFileFromUri(uri);
        String sourceFile;
        File checkedSourceFile;
        long originalSourceSize;
        int dim;
        try {
            String[] vals = pictureFile.substring(0, pictureFile.lastIndexOf('.')).split("_");
            sourceFile = new String(ConversionUtils.decodeHex(vals[0]));
            checkedSourceFile = new File(sourceFile);
            originalSourceSize = Long.valueOf(vals[1]);
            dim = Integer.valueOf(vals[2]);
        } catch (Exception e) {
            throw new IllegalArgumentException("The picture file URI is invalid.", e);
        }
        if (!checkedSourceFile.isFile()) {
            cleanScaledPictures(sourceFile);
            throw new TommyException(200, "Picture source file not exists: " + sourceFile);
        }
        if (originalSourceSize != checkedSourceFile.length()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Source picture has changed -> create new scaled picture");
            }
            cleanScaledPictures(sourceFile, originalSourceSize);
            pictureFile = forceScalePictureFile(sourceFile, dim).getTargetFile();
        }
        byte[] content;
        synchronized (mMemoryCache) {
            content = mMemoryCache.get(pictureFile);
            if (content != null) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Load picture from memory cache");
                }
                return new LocalFile(new ByteArrayInputStream(content), FileUtils.guessMimeType(pictureFile),
                        content.length);
            }
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Load picture from file cache");
        }
        InputStream cacheFile = mFileCache.get(pictureFile);
        if (cacheFile == null) {
            Log.d(TAG, "Picture not found in file cache");
            forceScalePictureFile(sourceFile, dim);
            cacheFile = mFileCache.get(pictureFile);
        }
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            StreamUtils.copy(cacheFile, buffer);
            content = buffer.toByteArray();
            mMemoryCache.cache(pictureFile, content);
        } finally {
            cacheFile.close();
        }
        return new LocalFile(new ByteArrayInputStream(content), FileUtils.guessMimeType(pictureFile), content.length);
    }

    /**
     * Returns the relative name for the upload prepared picture with the passed source entry.
     * @param source The source entry.
     * @return The relative file name.
     */
    private String getUploadPreparedPictureFile(final String source) {
        return UPLOAD_PREPARED_BASE_PATH + "/" + source;
    }

    @Override
    public String getCheckedPictureFile(final String id) throws TommyException {
        String photoId;
        String mimeType;
        int size;
        try {
            String[] vals = parseId(id);
            photoId = vals[1];
            mimeType = vals[2];
            size = Integer.valueOf(vals[3]);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid picture id: " + id, e);
        }
        String pictureFile = mReservationStorage.findPictureFile(id);
        if (pictureFile != null) {
            if (new File(pictureFile).length() != size) {
                throw new TommyException(210, "Picture has changed (file size has changed).");
            }
            return pictureFile;
        }
        try (
                Cursor cursor = getCheckedApplication().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PICTURE_FIELDS,
                    PICTURE_SELECTION, new String[] { photoId }, null);) {
            if (cursor == null || !(cursor.moveToNext())) {
                throw new TommyException(200, "Picture not found.");
            }
            if (!mimeType.equals(cursor.getString(0))) {
                throw new TommyException(210, "Picture has changed (mime type has changed).");
            }
            if (size != cursor.getLong(1)) {
                throw new TommyException(210, "Picture has changed (file size has changed).");
            }
            return cursor.getString(2);
        } catch (Exception e) {
            throw new TommyException("Error while validating picture (id: " + id + ").", e);
        }
    }

    /**
     * Returns the picture file from the passed URI. The URI is only transformed if it is referencing a scaled picture.
     * Otherwise this method returns the passed URI as the picture file.
     * @param uri The URI.
     * @return The picture file name.
     */
    private String getPictureFileFromUri(final String uri) {
        if (uri.startsWith(mUrlSchema + "://")) {
            String pictureFile = uri.substring(mUrlSchema.length() + 3);
            int questionMarkPos = pictureFile.indexOf('?');
            return questionMarkPos > -1 ? pictureFile.substring(0, questionMarkPos) : pictureFile;
        }
        return uri;
    }

    @Override
    public String getAcceptedSchema() {
        return mUrlSchema;
    }

    @Override
    public LocalFile dispatchRequest(final String url) throws IllegalArgumentException, TommyException,
            IOException {
        if (url == null) {
            throw new IllegalArgumentException("The URL is null.");
        } else if (!url.startsWith(mUrlSchema + "://")) {
            throw new IllegalArgumentException("The URL cannot be handled by the picture service.");
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Dispatching picture file URL: " + url);
        }
        return getScaledPicture(url);
    }

    @Override
    public synchronized void clearScaledPictures() {
        mMemoryCache.clear();
        mFileCache.clear();
        clearUploadPictures();
    }

    @Override
    public synchronized void clearUploadPictures() {
        try {
            mFileService.delete(UPLOAD_PREPARED_BASE_PATH);
        } catch (Exception e) {
            Log.w(TAG, "Error while upload picture location.");
        }
    }

    /**
     * Cleans all cached scaled pictures for the referenced source.
     * @param source The source to delete the cached scaled pictures for. This can either be the picture ID or the file
     *            URI depending on which scaling method was used.
     */
    private void cleanScaledPictures(final String source) {
        cleanScaledPictures(source, ConversionUtils.encodeHex(source.getBytes()) + "_.*");
    }

    /**
     * Cleans all cached scaled pictures for the referenced source that were created from the source with the given size.
     * @param source The source to delete the cached scaled pictures for. This can either be the picture ID or the file
     *            URI depending on which scaling method was used.
     * @param sourceSize The source size the cached scaled pictures were created from.
     */
    private void cleanScaledPictures(final String source, final long sourceSize) {
        cleanScaledPictures(source, ConversionUtils.encodeHex(source.getBytes()) + "_"
                + sourceSize + "_.*");
    }

    /**
     * Cleans all cached scaled pictures for the passed parameters.
     * @param source The source entry.
     * @param pattern The regex pattern to match.
     */
    private void cleanScaledPictures(final String source, final String pattern) {
        for (String cachedFile : mFileCache.find(pattern)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Cleaning cache for picture (source: " + source + "): cacheFile=" + cachedFile);
            }
            mMemoryCache.remove(cachedFile);
            mFileCache.remove(cachedFile);
        }
    }

    @Override
    public void reservePicture(final String id, final String context)
            throws IllegalArgumentException, TommyException {
        if (id == null) {
            throw new IllegalArgumentException("The picture id is null.");
        } else if (context == null) {
            throw new IllegalArgumentException("The context is null.");
        }
        mReservationStorage.reservePicture(id, getCheckedPictureFile(id), context);
    }

    @Override
    public void releasePicture(final String id, final String context)
            throws IllegalArgumentException, TommyException {
        if (id == null) {
            throw new IllegalArgumentException("The picture id is null.");
        } else if (context == null) {
            throw new IllegalArgumentException("The context is null.");
        }
        mReservationStorage.releasePicture(id, context);
    }

    @Override
    public void releasePictures(final String context) throws IllegalArgumentException, TommyException {
        if (context == null) {
            throw new IllegalArgumentException("The context is null.");
        }
        mReservationStorage.releasePictures(context);
    }

    @Override
    public Collection<String> getReservedPictureIds(final String context)
            throws IllegalArgumentException, TommyException {
        if (context == null) {
            throw new IllegalArgumentException("The context is null.");
        }
        return mReservationStorage.getReservedPictureIds(context);
    }

    @Override
    public Collection<PictureInfo> getReservedPictureInfo(final String context)
            throws IllegalArgumentException, TommyException {
        if (context == null) {
            throw new IllegalArgumentException("The context is null.");
        }
        return getCheckedReservedPictureInfo(mReservationStorage.getReservedPictureIds(context));
    }

    /**
     * Checks for the passed picture IDs if the files are still existing or not.
     * @param pictureIds The picture IDs to check for existance.
     * @return The information object list.
     */
    private Collection<PictureInfo> getCheckedReservedPictureInfo(final Collection<String> pictureIds) {
        HashSet<PictureInfo> result = new HashSet<PictureInfo>();
        for (String pictureId : pictureIds) {
            boolean checkedStatus = false;
            try {
                checkedStatus = !StringUtils.isBlank(getCheckedPictureFile(pictureId));
            } catch (Exception e) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Searching failed for picture with id: " + pictureId, e);
                }
            }
            result.add(new PictureInfo(pictureId, checkedStatus));
        }
        return result;
    }

    @Override
    public RequestHandle createUpload(final String pictureId, final String url,
            final Map<String, String> headers, final Map<String, String> params,
            final Map<String, String> options) throws IllegalArgumentException, TommyException,
            TommyRuntimeException {
        if (pictureId == null) {
            throw new IllegalArgumentException("The picture id is null.");
        }
        String pictureFile = null;
        String uploadPreparedFile = getUploadPreparedPictureFile(pictureId);
        if (mFileService.isFile(uploadPreparedFile) != null) {
            try {
                pictureFile = mFileService.getAbsolutePath(uploadPreparedFile);
            } catch (FileNotFoundException e) {
                /* Do nothing */
            }
        }
        if (pictureFile == null) {
            pictureFile = getCheckedPictureFile(pictureId);
        }
        String mimeType = getImageMimeType(pictureFile);
        if (mimeType == null) {
            mimeType = "image/jpeg";
        }
        return mRemoteManager.createMultiPartUploadHandle(url, headers, params, options,
                new FileSource(new File(pictureFile), mimeType));
    }

    @Override
    public RequestHandle reserveRemotePicture(final String url, final Map<String, String> headers,
            final Map<String, String> params, final String context) throws IllegalArgumentException,
            TommyRuntimeException {
        if (context == null) {
            throw new IllegalArgumentException("The context is null.");
        }
        return mRemoteManager.createDownloadHandle(RequestMethod.GET, url, headers, params,
                new RemoteReservationPostProcessor(context));
    }

    @Override
    public Collection<String> getReservationContexts() throws TommyException {
        return mReservationStorage.getReservationContexts();
    }

    /**
     * Creates a folder ID using the passed parameter.
     * @param type The view type this folder ID is for.
     * @param value This can either be the plain directory or the bucket ID.
     * @return The folder ID.
     */
    public static String createFolderId(final FolderViewType type, final String value)
            throws IllegalArgumentException {
        if (type == null) {
            throw new IllegalArgumentException("The type is null.");
        }
        return createId(type.name(), value);
    }

    /**
     * Creates a picture ID using the passed parameters.
     * @param type The view type this picture ID is for.
     * @param pictureId The picture ID.
     * @param mimeType The mime type of the picture.
     * @param size The file size of the picture.
     * @return The picture ID.
     */
    public static String createPictureId(final FolderViewType type, final String pictureId,
            final String mimeType, final long size) throws IllegalArgumentException {
        if (type == null) {
            throw new IllegalArgumentException("The type is null.");
        }
        return createId(type.name(), pictureId, mimeType, String.valueOf(size));
    }

    /**
     * Creates an ID using the passed parameters.
     * @param values The value list to construct the id from.
     * @return The created ID or the value, if only one value was available.
     * @throws IllegalArgumentException if one value in the list is <code>null</code>.
     */
    private static String createId(final String... values) throws IllegalArgumentException {
        if (values.length == 1) {
            return values[0];
        }
        StringBuilder value = new StringBuilder();
        for (String val : values) {
            if (val == null) {
                throw new IllegalArgumentException("On part of the id is is null.");
            } else if (value.length() > 0) {
                value.append("|");
            }
            value.append(val);
        }
        return ConversionUtils.encodeHex(value.toString().getBytes());
    }

    /**
     * Parses the passed ID.
     * @param id The id to parse with the default separator.
     * @return The list of parsed values.
     */
    public static String[] parseId(final String id) {
        return new String(ConversionUtils.decodeHex(id)).split("\\|");
    }

     @Override
     public String getImageMimeType(String path) {
         File file = new File(path);
         int signatureId = -1;
         try (FileInputStream in = new FileInputStream(file)) {
             signatureId = getSignatureIdFromHeader(in);
         } catch (IOException e) {
             if (Log.isLoggable(TAG, Log.DEBUG)) {
                 Log.d(TAG, "Reading of file failed: " + path);
             }
         }
         switch (signatureId) {
         case SIGNATURE_ID_JPEG:
             return "image/jpeg";
         case SIGNATURE_ID_PNG:
             return "image/png";
         default:
             break;
         }
         return null;
     }

     private int getSignatureIdFromHeader(final InputStream in) throws IOException {
         int[] header = new int[MAX_SIGNATURE_LENGTH];
         for (int i=0;i < MAX_SIGNATURE_LENGTH;i++) {
             header[i] = in.read();
         }
         int index = -1;
         for(int i=0;i< SIGNATURES.length;i++) {
             if (header[0] == SIGNATURES[i][0]) {
                 index = i;
             }
         }
         if (index >= 0) {
             boolean valid = true;
             int[] signature = SIGNATURES[index];
             int signatureLength = signature.length;
             for(int i=1;i < MAX_SIGNATURE_LENGTH && i < signatureLength;i++) {
                 if (header[i] != signature[i]) {
                     valid = false;
                     break;
                 }
             }
             if (valid) {
                 return index;
             }
         }
         return -1;
     }

     private static int[] hexStringToIntArray(String str) {
         int byteCount = str.length() / 2;
         int[] result = new int[byteCount];
         for (int i=0;i < byteCount;i++) {
             String hex = str.substring(i * 2, (i + 1) * 2);
             result[i] = Integer.parseInt(hex, 16);
         }
         return result;
     }

}
