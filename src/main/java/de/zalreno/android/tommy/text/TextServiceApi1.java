package de.zalreno.android.tommy.text;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.EncryptionUtils;
import de.zalreno.android.commons.util.StreamUtils;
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
import de.zalreno.android.tommy.file.remote.FileSource;
import de.zalreno.android.tommy.file.remote.RemoteManager;
import de.zalreno.android.tommy.file.remote.RequestHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Component(TextService.class)
@ApiVersion(1)
@Singleton
public class TextServiceApi1 implements TextService, ASyncProcessor {

    private static final String KEY_TEXT_ID = "textId";

    private static final String KEY_STYLED_TEXT = "styledText";

    private static final String KEY_WIDTH = "width";

    private static final String KEY_HEIGHT = "height";

    private static final String KEY_DPI = "dpi";

    private static final String KEY_PRODUCTION = "production";

    private static final String KEY_ERROR = "error";

    private static final String TAG = "TextService";

    /**
     * The application is held weakly. getCheckedApplication throws once it has been collected.
     */
    private final WeakReference<Application> mApp;

    private final MemoryCache mImgMemoryCache;

    private final FileCache mImgFileCache;

    private final MemoryCache mDefMemoryCache;

    private final FileCache mDefFileCache;

    private final TextRenderer mTextRenderer;

    private final ASyncManager mASyncManager;

    private final String mUrlSchema;

    private final FileService mFileService;

    private final RemoteManager mRemoteManager;

    /**
     * Maps a textId to a counter of threads rendering or waiting for it. Guarded by its own
     * monitor, because HashMap is not thread-safe.
     */
    private final HashMap<String, AtomicInteger> mProcessingTextsRefs;


    @Inject
    TextServiceApi1(final Application app, final Configuration config, final ASyncManager asyncManager, final TextRenderer textRenderer,
                    final RemoteManager remoteManager, final FileService fileService, final CacheService cacheService) {

        // Assign application context and dependencies
        mApp = new WeakReference<>(app);
        mASyncManager = asyncManager;
        mTextRenderer = textRenderer;
        mRemoteManager = remoteManager;
        mFileService = fileService;
        mProcessingTextsRefs = new HashMap<>();

        // Load configuration properties
        mUrlSchema = config.getString("pgx_TextApi_UrlSchema");
        // The configured value is divided by 100 before it is passed on. For example, 25 becomes
        // 0.25.
        mDefMemoryCache = cacheService.obtainMemoryCache(config.getInt("pgx_TextApi_DefMemCacheSize") / 100f);
        mDefFileCache = cacheService.obtainFileCache("text-def", config.getInt("pgx_TextApi_DefFileCacheSize"));
        mImgMemoryCache = cacheService.obtainMemoryCache(config.getInt("pgx_TextApi_ImgMemCacheSize") / 100f);
        mImgFileCache = cacheService.obtainFileCache("text-img", config.getInt("pgx_TextApi_ImgFileCacheSize"));

        // Register component as ASync processor
        mASyncManager.addProcessor(TAG, this);
    }

    /**
     * All four caches obtained in the constructor are closed here.
     */
    @Override
    public void finalize() throws Throwable {

        // Closing memory and file caches
        mDefMemoryCache.close();
        mDefFileCache.close();
        mImgMemoryCache.close();
        mImgFileCache.close();

        super.finalize();
    }

    /**
     * The application context is obtained. If the application is not available (it has been garbage collected) an
     * exception is thrown.
     *
     * @return application context
     * @throws IllegalStateException if the application context is not available any longer.
     */
    protected final Application getCheckedApplication() throws IllegalStateException {

        // If the application context is NULL an exception is thrown
        final Application application = mApp.get();
        if(application == null) {
            throw new IllegalStateException("The application is not avaialble.");
        }

        return application;
    }

    @Override
    public void renderTextImage(final String styledText, final float widthInMm, final float heightInMm, final float dpi, final boolean realRun,
                                final Handler callback) {

        // Check method parameters
        if(styledText == null) {
            throw new IllegalArgumentException("The text is null.");
        }
        // Zero is rejected as well as negative values.
        if(widthInMm <= 0f) {
            throw new IllegalArgumentException("The width is lower than 0.");
        }
        if(heightInMm <= 0f) {
            throw new IllegalArgumentException("The height is lower than 0.");
        }
        if(dpi <= 0f) {
            throw new IllegalArgumentException("The dpi is lower than 0.");
        }
        if(callback == null) {
            throw new IllegalArgumentException("The callback is null.");
        }

        // Compute the identifier of the text image for checking whether the requested text has already been processed.
        final String textId = createTextId(styledText, widthInMm, heightInMm, dpi, realRun);

        // A check is made if the text image already exists in the file cache.
        if(!mImgFileCache.find(textId).isEmpty()) {

            // The text image (full size). No rendering is needed any longer. The callback handler is informed that the
            // rendering process has finished.
            if(Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Text image (textId: " + textId + ") already available. No text rendering needed.");
            }
            // A cache hit is answered directly on the caller's thread with a null error, so the
            // message carries the text ID.
            callback.sendMessage(createCallbackMessage(callback, styledText, widthInMm, heightInMm, dpi, realRun, textId, null));
            return;
        }

        // The text image needs to be rendered. To keep the UI thread free it is done asynchronously.
        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Render text image (textId: " + textId + ") asynchronously");
        }
        final ProcessMessage message = createRenderingMessage(styledText, widthInMm, heightInMm, dpi, realRun, textId, callback);
        // Rendering runs on the async manager. The result arrives later through the callback
        // Handler.
        mASyncManager.queue(message, ASyncManager.Priority.NORMAL);
    }

    private RenderingResult forceRenderTextImage(String textId) throws TommyException {

        // Block to render text image
        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Render text image (textId: " + textId + ") synchronously");
        }

        // Load text definition details
        final Bundle params = loadTextDef(textId);
        final String styledText = params.getString(KEY_STYLED_TEXT);
        final float defWidth = params.getFloat(KEY_WIDTH);
        final float defHeight = params.getFloat(KEY_HEIGHT);
        final float defDpi = params.getFloat(KEY_DPI);
        final boolean defRealRun = params.getBoolean(KEY_PRODUCTION);

        // The text image is rendered by the async processor; this thread waits for the result.
        final Bundle callbackBundle = createCallbackBundle(styledText, defWidth, defHeight, defDpi, defRealRun, null, null);
        // The bundle's monitor is taken before the message is queued. run() sets the result and
        // calls notify() while holding this same monitor, so it cannot do so until this thread is
        // inside wait() and has released the lock. A notify sent before the wait would otherwise
        // be lost.
        synchronized(callbackBundle) {

            // The processing message is created and queued. The priority is high because the text image is requested by some other process.
            final ProcessMessage message = createRenderingMessage(styledText, defWidth, defHeight, defDpi, defRealRun, textId, callbackBundle);
            // HIGH priority is used because a caller thread is blocked until this finishes.
            mASyncManager.queue(message, ASyncManager.Priority.HIGH);

            // The synchronization object is checked until the render process has finished.
            while(callbackBundle.getString(KEY_TEXT_ID, null) == null && callbackBundle.getString(KEY_ERROR, null) == null) {

                // Wait for notification (is called when the render process has finished or failed). It must be used
                // in a loop because the wait method may return even if the loop condition has not been changed.
                // After the wait method has returned the loop condition is checked again.
                try {
                    callbackBundle.wait();
                }
                catch(InterruptedException ex) {
                    Log.e(TAG, "Error while waiting for synchronous text rendering.", ex);
                    Thread.currentThread().interrupt();
                    throw new TommyException(ex);
                }
            }

            // Render process has finished.
            if(Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Synchronously text image rendering has finished: textId=" + textId);
            }

            // The rendering result is created. The message data is checked.
            RenderingResult result = obtainRenderingResult(callbackBundle);
            result.checkRenderingError();

            return result;
        }
    }

    private Bundle loadTextDef(final String textId) throws TommyException {

        // The text definition is loaded from cache
        try(final ObjectInputStream in = new ObjectInputStream(getTextDefData(textId))) {

            // The definition data is loaded from input stream
            @SuppressWarnings("unchecked")
            final HashMap<String, String> def = (HashMap<String, String>)in.readObject();

            // The definition is converted into a bundle.
            Bundle params = new Bundle(10);
            params.putString(KEY_TEXT_ID, textId);
            params.putString(KEY_STYLED_TEXT, def.get(KEY_STYLED_TEXT));
            // Floats were stored with String.valueOf, which Float.valueOf parses back to the same
            // value.
            params.putFloat(KEY_WIDTH, Float.valueOf(def.get(KEY_WIDTH)));
            params.putFloat(KEY_HEIGHT, Float.valueOf(def.get(KEY_HEIGHT)));
            params.putFloat(KEY_DPI, Float.valueOf(def.get(KEY_DPI)));
            params.putBoolean(KEY_PRODUCTION, Boolean.valueOf(def.get(KEY_PRODUCTION)));

            return params;
        }

        // An error occurred while reading the text definition data.
        catch(Exception ex) {
            throw new TommyException(300, "Error while reading text definition data: " + ex.getMessage(), ex);
        }
    }

    /**
     * The definition of the text image is located in the cache and returned as byte stream. If the text image
     * definition is already available in memory cache the definition is returned immediately. Otherwise the
     * definition is loaded from file cache. If the file cache does not contain the definition a exception is thrown.
     *
     * @param textId identifier of the text image which is required to create the text image.
     * @return byte stream containing the text image definition
     * @throws TommyException if the text image definition could not be found or if an error occurred while loading it from file storage.
     */
    private InputStream getTextDefData(final String textId) throws TommyException {

        // It is checked if the text image definition is available in memory cache.
        synchronized(mDefMemoryCache) {

            final byte[] data = mDefMemoryCache.get(textId);
            if(data != null) {

                // The text image definition is available in cache.
                if(Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Text definition data load from memory cache.");
                }

                return new ByteArrayInputStream(data);
            }
        }

        // The text definition is not available in memory. Now it is checked if the text definition is available in file cache.
        try(final InputStream in = mDefFileCache.get(textId)) {

            // It is checked if the text image definition is available
            if(in == null) {
                // This exception is caught below and wrapped again, so callers receive the outer
                // TommyException 300 with this one as its cause.
                throw new TommyException(300, "Text image definition not found in cache.");
            }

            // The text image definition is available in file cache. First the definition bytes are loaded into memory.
            // Then the definition is returned and also saved in memory.
            if(Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Text definition data load from file cache");
            }

            final byte[] data;
            try(final ByteArrayOutputStream out = new ByteArrayOutputStream()) {

                StreamUtils.copy(in, out);
                data = out.toByteArray();
            }

            // The text definition is stored in memory. Finally the text definition is returned.
            mDefMemoryCache.cache(textId, data);

            return new ByteArrayInputStream(data);

        }

        // An error occurred while reading the text image definition data.
        catch(Exception ex) {
            throw new TommyException(300, "Text image definition could not be load.", ex);
        }
    }

    private void storeTextDef(final String textId, final String styledText, final float widthInMm, final float heightInMm, final float dpi,
                              final boolean realRun) {

        // Create definition map
        final HashMap<String, String> def = new HashMap<>();
        def.put(KEY_TEXT_ID, textId);
        def.put(KEY_STYLED_TEXT, styledText);
        def.put(KEY_WIDTH, String.valueOf(widthInMm));
        def.put(KEY_HEIGHT, String.valueOf(heightInMm));
        def.put(KEY_DPI, String.valueOf(dpi));
        def.put(KEY_PRODUCTION, String.valueOf(realRun));

        // The definition is saved in file cache.
        final FileEntry entry = mDefFileCache.obtainFileEntry();
        try(final ObjectOutputStream out = new ObjectOutputStream(entry.getOutputStream())) {

            // The text image definition is serialized and stored in file cache.
            out.writeObject(def);
            // The entry is cached only if writeObject succeeded. Any failure leaves the definition
            // uncached and is logged as a warning.
            mDefFileCache.cache(textId, entry);
        }

        // An error occurred while writing the text image definition. A warning is logged to the console. The definition
        // has not been cached.
        catch(Exception ex) {
            Log.w(TAG, "Error while storing text definition data.", ex);
        }
    }

    private String createTextId(String styledText, float widthInMm, float heightInMm, float dpi, boolean realRun) {

        // The text image is described by the string consisting of text, width, height, dpi and realRun.
        final String imageDesc = styledText + "@" + widthInMm + "x" + heightInMm + "@" + dpi + "-" + realRun;

        // The MD5 hex-string of the text description is generated and returned.
        return EncryptionUtils.getMd5Hex(imageDesc);
    }

    private Message createCallbackMessage(final Handler callback, final String styledText, final float widthInMm, final float heightInMm,
                                          final float dpi, final boolean realRun, final String textId, final TommyException error) {

        // A new message is generated. Its data contains the text description and the rendering result (text id or error details)
        final Message msg = callback.obtainMessage();
        msg.setData(createCallbackBundle(styledText, widthInMm, heightInMm, dpi, realRun, textId, error));
        return msg;
    }

    private Bundle createCallbackBundle(final String styledText, final float widthInMm, final float heightInMm, final float dpi,
                                       final boolean realRun, final String textId, final TommyException error) {

        final Bundle extras = new Bundle(10);
        extras.putString(KEY_STYLED_TEXT, styledText);
        extras.putFloat(KEY_WIDTH, widthInMm);
        extras.putFloat(KEY_HEIGHT, heightInMm);
        extras.putFloat(KEY_DPI, dpi);
        extras.putBoolean(KEY_PRODUCTION, realRun);
        // Receivers distinguish success from failure by which key is present.
        if(error == null) {
            extras.putString(KEY_TEXT_ID, textId);
        }
        else {
            extras.putSerializable(KEY_ERROR, error);
        }

        return extras;
    }

    private ProcessMessage createRenderingMessage(final String styledText, final float widthInMm, final float heightInMm, final float dpi,
                                                  final boolean realRun, final String textId, Object callback) {

        final ProcessMessage message = mASyncManager.obtainMessage(TAG);
        final Bundle bundle = new Bundle(10);
        message.setBundle(bundle);
        bundle.putString(KEY_STYLED_TEXT, styledText);
        bundle.putFloat(KEY_WIDTH, widthInMm);
        bundle.putFloat(KEY_HEIGHT, heightInMm);
        bundle.putFloat(KEY_DPI, dpi);
        bundle.putBoolean(KEY_PRODUCTION, realRun);
        bundle.putString(KEY_TEXT_ID, textId);
        // The data is either a Handler or a Bundle, and run() chooses how to report back based on
        // its type.
        message.setData(callback);

        return message;
    }

    @Override
    public RenderingResult obtainRenderingResult(final Message msg) throws IllegalArgumentException {

        // The message is checked to be not null
        if(msg == null) {
            throw new IllegalArgumentException("The message is null.");
        }

        // The rendering result is created. It is obtained from message data.
        return obtainRenderingResult(msg.getData());
    }

    /**
     * Any failure reading the bundle, such as a wrong type under the error key, is turned into an
     * IllegalArgumentException.
     */
    private RenderingResult obtainRenderingResult(final Bundle bundle) {

        // The rendering parameters are obtained from the message.
        try {

            return createRenderingResult(
                    bundle.getString(KEY_STYLED_TEXT),
                    bundle.getFloat(KEY_WIDTH),
                    bundle.getFloat(KEY_HEIGHT),
                    bundle.getFloat(KEY_DPI),
                    bundle.getBoolean(KEY_PRODUCTION),
                    bundle.getString(KEY_TEXT_ID, null),
                    (TommyException)bundle.getSerializable(KEY_ERROR));
        }

        // The message does not contain valid rendering results. An exception is thrown.
        catch(Exception ex) {
            throw new IllegalArgumentException("Invalid scaling message.", ex);
        }
    }

    private RenderingResult createRenderingResult(final String styledText, final float widthInMm, final float heightInMm, final float dpi,
                                                  final boolean realRun, final String textId, final TommyException error) {

        // The URL is generated if a text id is available.
        final String uri = textId == null ? null : mUrlSchema + "://" + textId;

        // The rendering results and the request parameters are returned.
        return new RenderingResult(styledText, widthInMm, heightInMm, dpi, realRun, textId, uri, error);
    }

    /*
     * The text image is looked up by the given URL or text id. If it is not cached it is rendered synchronously
     * from the stored text definition.
     */
    @Override
    public LocalFile getRenderedText(String textUrl) throws IllegalArgumentException, TommyException, IOException {

        // The URL is checked to be not null.
        if(textUrl == null) {
            throw new IllegalArgumentException("The URI is null.");
        }

        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Text image is requested: " + textUrl);
        }

        // Remove the URL schema and query from the text image URL.
        if(textUrl.startsWith(mUrlSchema + "://")) {

            // The text id follows the schema. Everything from the first "?" on is cut off.
            textUrl = textUrl.substring(mUrlSchema.length() + 3);
            int paramPos = textUrl.indexOf('?');
            if(paramPos > -1) {
                textUrl = textUrl.substring(0, paramPos);
            }
        }

        // It is checked if the requested text image is already available in cache.
        synchronized(mImgMemoryCache) {

            final byte[] data = mImgMemoryCache.get(textUrl);
            if(data != null) {

                // Value is available
                if(Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Load text image from memory cache");
                }

                return new LocalFile(new ByteArrayInputStream(data), "image/png", data.length);
            }
        }

        // Value is not available in memory cache. So it is loaded from file cache.
        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Load text image from file cache");
        }
        InputStream in = mImgFileCache.get(textUrl);
        // On a file cache miss, the image is rebuilt synchronously from the stored definition. If
        // the definition is gone too, a TommyException is thrown. The file cache is then read
        // again, or for a production image the file storage it is written to.
        if(in == null) {

            // The value has not been found in file cache. This should not happen but to avoid a exception text image
            // creation is forced synchronously.
            Log.d(TAG, "Text image not found in file cache");
            final RenderingResult result = forceRenderTextImage(textUrl);
            result.checkRenderingError();
            in = result.isProduction() ? mFileService.read(getProductionTextFilename(textUrl)).getInputStream() : mImgFileCache.get(textUrl);
        }
        byte[] data;
        try {
            try(ByteArrayOutputStream out = new ByteArrayOutputStream()) {

                StreamUtils.copy(in, out);
                data = out.toByteArray();
            }

            // The loaded image is added to memory cache.
            mImgMemoryCache.cache(textUrl, data);
        }
        finally {
            // The stream is closed even when copying fails.
            in.close();
        }

        return new LocalFile(new ByteArrayInputStream(data), "image/png", data.length);
    }

    /*
     * The text image is rendered depending on real run mode: production images are written to unprotected file
     * storage, other images to the image file cache. The callback is informed about the result.
     */
    @Override
    public void run(ProcessMessage message) {

        // Extract text parameters from message
        final Bundle bundle = message.getBundle();
        final String styledText = bundle.getString(KEY_STYLED_TEXT);
        final float widthInMm = bundle.getFloat(KEY_WIDTH);
        final float heightInMm = bundle.getFloat(KEY_HEIGHT);
        final float dpi = bundle.getFloat(KEY_DPI);
        final boolean realRun = bundle.getBoolean(KEY_PRODUCTION);
        final String textId = bundle.getString(KEY_TEXT_ID);

        // Check if the text is already being rendered within a parallel thread. In that case the current thread is
        // blocked until the other thread finishes rendering.
        TommyException error = null;
        try {
            waitForConcurrentRendering(textId);
        }
        catch(InterruptedException ex) {
            error = new TommyException(ex);
        }

        // Rendering and the concurrency bookkeeping happen only when the wait succeeded.
        if(error == null) {

            try {

                // Production images are rendered with false as the fifth renderText argument.
                // Cached preview images use true.
                if(realRun) {

                    // The rendered quality image is saved in unprotected storage. It is checked if the file already
                    // exists. If the file has already been rendered no rendering is done any longer.
                    String storageUrl = getProductionTextFilename(textId);
                    // A non-null result means the production file already exists, and rendering is
                    // skipped.
                    if(mFileService.isFile(storageUrl) != null) {

                        // The rendered image is already available. No rendering is done.
                        if(Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Text image (textId: " + textId + ") already available. No text rendering needed.");
                        }
                    }

                    // The text image has not been rendered yet. So it is rendered.
                    else {

                        if(Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Render text image: textId=" + textId);
                        }

                        // The text image definition is stored for supporting rerendering of text images. Since the file
                        // cache is used for this it can happen that the definition is removed at a later time.
                        storeTextDef(textId, styledText, widthInMm, heightInMm, dpi, realRun);

                        // The rendered image is saved into a file in the unprotected file system.
                        try(final OutputStream out = mFileService.write(storageUrl, FileStorageType.UNPROTECTED)) {

                            // The image is generated and written to the output stream.
                            mTextRenderer.renderText(styledText, widthInMm, heightInMm, dpi, false, out);
                        }

                        if(Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Rendered production text (textId: " + textId + ") saved to file: " + storageUrl);
                        }
                    }
                } else {

                    // It is checked if the rendered image is already available in file cache
                    if(mImgFileCache.find(textId).isEmpty()) {

                        // The text image has not been rendered yet. So it is rendered.
                        if(Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Render text image: textId=" + textId);
                        }

                        // The text image definition is stored for supporting rerendering of text images. Since the file
                        // cache is used for this it can happen that the definition is removed at a later time.
                        storeTextDef(textId, styledText, widthInMm, heightInMm, dpi, realRun);

                        // The rendered image is saved into a file in the file cache.
                        final FileEntry entry = mImgFileCache.obtainFileEntry();
                        try(final OutputStream out = entry.getOutputStream()) {

                            // The image is generated and written to the output stream.
                            mTextRenderer.renderText(styledText, widthInMm, heightInMm, dpi, true, out);
                        }

                        // Finally the rendered image is copied to the file cache
                        if(Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Caching rendered text: textId=" + textId);
                        }
                        // The entry is registered only after the output stream is closed, so the
                        // cache never exposes a partly written image. If renderText throws, the
                        // entry is never cached.
                        mImgFileCache.cache(textId, entry);
                    }

                    // The text image has already been rendered. No rendering is done at this place.
                    else {

                        // The rendered image is already available in cache. No rendering is done.
                        if(Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "Text image (textId: " + textId + ") already available. No text rendering needed.");
                        }
                    }
                }
            }

            catch(IOException ioEx) {
                error = new TommyException(ioEx);
            }

            catch(TommyException tEx) {
                error = tEx;
            }

            finally {

                // The processes waiting for this text image to be rendered are notified if needed.
                notifyRenderingFinished(textId);
            }
        }

        // Return callback depending on type of callback object
        Object callback = message.getData();
        // A Handler comes from renderTextImage and gets a message. A Bundle comes from
        // forceRenderTextImage, whose thread is waiting on it. Any other type fails the cast.
        if(callback instanceof Handler) {
            Handler callbackHandler = (Handler)callback;
            callbackHandler.sendMessage(createCallbackMessage(callbackHandler, styledText, widthInMm, heightInMm, dpi, realRun, textId, error));
        }
        else {

            // Callback is a Bundle
            Bundle callbackBundle = (Bundle)callback;
            synchronized(callback) {

                // Setting exactly one of the text ID or the error is what ends the wait loop in
                // forceRenderTextImage.
                if(error == null) {
                    callbackBundle.putString(KEY_TEXT_ID, textId);
                }
                else {
                    callbackBundle.putSerializable(KEY_ERROR, error);
                }

                // The callback is notified about the rendering result.
                callback.notify();
            }
        }
    }

    /**
     * The map holds, for each textId, how many threads are rendering or waiting for it. The first
     * caller registers with a count of 1 and returns at once. Later callers add one and block
     * until notifyRenderingFinished wakes them. Example: A starts (1), B and C arrive (3), A
     * finishes (2, notifyAll). B and C then each find the image present and decrement, to 1 and
     * then 0, and the entry is removed.
     */
    private void waitForConcurrentRendering(final String textId) throws InterruptedException {

        // The debug level is checked for debug message generation
        final boolean isDebugEnabled = Log.isLoggable(TAG, Log.DEBUG);

        // The map must be synchronized while it is processed.
        final AtomicInteger refCount;
        synchronized(mProcessingTextsRefs) {

            // A check is made if the rendering is not yet processing.
            if(!mProcessingTextsRefs.containsKey(textId)) {

                // The text processing object is created and added with an initial ref count of one. This means this
                // process is the only process currently rendering this text.
                mProcessingTextsRefs.put(textId, new AtomicInteger(1));
                return;
            }

            // The atomic integer counting the other processes which are waiting for the text to be rendered.
            refCount = mProcessingTextsRefs.get(textId);
        }

        // The process counter is incremented and this thread is added to waiting processes.
        final boolean removed;
        synchronized(refCount) {

            // notifyRenderingFinished removes the entry under this lock when its count drops to zero. If it did so
            // since the lookup above, the rendering has finished and the lookup is made again below.
            removed = refCount.get() == 0;
            if(!removed) {

                // Another process is rendering the text. Hence, the number of waiting processes is incremented.
                // Then this process is waiting for the other process to finish.
                refCount.incrementAndGet();
                if(isDebugEnabled) {
                    Log.d(TAG, "Waiting for concurrent rendering operation: refCount=" + refCount.get());
                }
                try {
                    refCount.wait();
                }
                catch(InterruptedException ex) {

                    // run() does not count out an interrupted thread, so its increment is undone here.
                    if(refCount.decrementAndGet() == 0) {
                        synchronized(mProcessingTextsRefs) {
                            mProcessingTextsRefs.remove(textId);
                        }
                    }
                    throw ex;
                }
            }
        }
        if(removed) {
            waitForConcurrentRendering(textId);
        }
    }

    private void notifyRenderingFinished(final String textId) {

        // The debug level is checked for debug message generation
        final boolean isDebugEnabled = Log.isLoggable(TAG, Log.DEBUG);

        // Check if other processes are waiting for the text image rendering is finished. This is done synchronized.
        final AtomicInteger refCount;
        synchronized(mProcessingTextsRefs) {

            // The atomic integer counting the number of waiting processes.
            refCount = mProcessingTextsRefs.get(textId);
        }
        // This method takes the map lock while holding the counter lock.
        // waitForConcurrentRendering releases the map lock before it locks the counter, and must
        // keep doing so. The map entry is expected to exist, because run() always registers before
        // it reaches this call.
        synchronized(refCount) {

            // The waiting processes are informed that the rendering has finished.
            if(refCount.decrementAndGet() == 0) {

                // There are no waiting processes. The text rendering object is removed.
                if(isDebugEnabled) {
                    Log.d(TAG, "No further threads waiting for rendering operation");
                }
                synchronized(mProcessingTextsRefs) {

                    mProcessingTextsRefs.remove(textId);
                }
            }

            // There are other processes waiting. These are notified that the rendering has finished and it is time to continue.
            else {

                if(isDebugEnabled) {
                    Log.d(TAG, "Notify waiting threads about rendering result");
                }

                // Waiting processes are informed that the rendering has finished. They than can load the rendered text image.
                refCount.notifyAll();
            }
        }
    }

    @Override
    public boolean isTextCropped(String styledText, float widthInMm, float heightInMm, float dpi) throws IllegalArgumentException, TommyException {
        return mTextRenderer.isTextCropped(styledText, widthInMm, heightInMm, dpi);
    }

    @Override
    public String getAcceptedSchema() {
        return mUrlSchema;
    }

    @Override
    public LocalFile dispatchRequest(String textUrl) throws IllegalArgumentException, IOException, TommyException {

        // Check input
        if(textUrl == null) {
            throw new IllegalArgumentException("The URL is null.");
        }

        // Only URLs with the text service schema are handled
        if(!textUrl.startsWith(mUrlSchema + "://")) {
            throw new IllegalArgumentException("The URL cannot be handled by the text service.");
        }

        // The image URL is dispatched by calling the service method.
        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Dispatching text file URL: " + textUrl);
        }
        return getRenderedText(textUrl);
    }

    @Override
    public void cleanThumbnailTexts() {

        // Production files in FileService storage are not deleted by this method.
        mDefFileCache.clear();
        mDefMemoryCache.clear();
        mImgFileCache.clear();
        mImgMemoryCache.clear();
    }

    @Override
    public void cleanProductionTexts() {

        // Clears the same four caches as cleanThumbnailTexts and deletes the files under
        // production-text-images.
        mDefFileCache.clear();
        mDefMemoryCache.clear();
        mImgFileCache.clear();
        mImgMemoryCache.clear();
        try {
            mFileService.delete("production-text-images");
        }
        catch(IOException ex) {
            throw new TommyRuntimeException("Production text images could not be deleted.", ex);
        }
    }

    @Override
    public RequestHandle createUpload(String textId, String url, Map<String, String> headers,
                                      Map<String, String> params, Map<String, String> data)
            throws IllegalArgumentException, TommyRuntimeException, TommyException {

        try {

            // The source is created from the text image name
            File file = new File(mFileService.getAbsolutePath(getProductionTextFilename(textId)));

            // The source is handed to the remote manager. It creates a upload handle and returns it.
            FileSource source = new FileSource(file, "image/png");
            return mRemoteManager.createMultiPartUploadHandle(url, headers, params, data, source);
        }

        // This exception should not happen. It would mean that the file has not been created before. To give useful
        // details a TommyException is thrown.
        catch(FileNotFoundException ex) {
            throw new TommyException("Text image has not been created yet.", ex);
        }
    }

    /**
     * The path and file name of the production text image is generated and returned. The text images are put into directory
     * production-text-images. The file name is the text ID. All text images are in PNG format.
     *
     * @param textId identifier of the production text image.
     * @return path and file name of the text image.
     */
    private String getProductionTextFilename(String textId) {
        // Example: ID abc maps to "production-text-images/abc.png".
        return "production-text-images/" + textId + ".png";
    }

    /**
     * The dpi value for a given width and number of pixels is computed. The width is converted from millimeters
     * to inches.
     *
     * @param widthInMm boundary width in millimeters
     * @param numOfPixels number of pixels which shall be displayed by the full text.
     * @return dpi for a definition matching the given parameters.
     */
    @Override
    public float computeDpi(float widthInMm, int numOfPixels) {
        // 0.03937008 inches per millimeter converts millimeters to inches. Example: 600 pixels
        // over 50.8 mm is 600 / 2.0 inch = 300 dpi. A width of 0 yields Infinity, or NaN when the
        // pixel count is also 0.
        return numOfPixels / widthInMm / 0.03937008f;
    }
}
