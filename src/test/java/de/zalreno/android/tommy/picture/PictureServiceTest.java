/*
 * Tests PictureService under Robolectric, with a stub media store provider registered under the
 * "media" authority and pictures written by TestPictures into temporary folders. insert() adds
 * media store rows and returns the picture id that PictureServiceApi1 builds from view type, row
 * id, mime type and size. The tests use that id for folder and picture listings, JSON output,
 * thumbnails, upload preparation, uploads, reservations and clearing. Asynchronous results are
 * gathered by two pollers with deadlines: scale() idles the main looper until the scaling handler
 * gets its result, and run() waits for a remote request to end with COMPLETE. The last test
 * reaches private members by reflection to check how threads wait on a scaling of the same file
 * that is already running.
 */
package de.zalreno.android.tommy.picture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.commons.progress.DefaultProgressMonitor;
import de.zalreno.android.commons.progress.ProgressMessage;
import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.concurrent.ASyncManager;
import de.zalreno.android.tommy.core.concurrent.ASyncProcessor;
import de.zalreno.android.tommy.core.concurrent.ProcessMessage;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.remote.RemoteManager;
import de.zalreno.android.tommy.file.remote.RequestHandle;
import de.zalreno.android.tommy.file.remote.RequestStatus;
import de.zalreno.android.tommy.picture.exif.SegmentDataPatcher;
import de.zalreno.android.tommy.picture.exif.SegmentReader;
import de.zalreno.android.tommy.picture.output.FolderListOutputBuilder;
import de.zalreno.android.tommy.picture.output.JsonPictureOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureListOutputBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.media.MediaStoreProvider;
import stubs.remote.RemoteServer;

@RunWith(RobolectricTestRunner.class)
public class PictureServiceTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private Application mApp;
    private PictureService mService;

    /** Collects folders as "name=count id" and pictures by id. */
    private static final class Collector implements FolderListOutputBuilder<List<String>>,
            PictureListOutputBuilder<List<String>> {
        /**
         * One list receives both kinds of callbacks in the order the service makes them, and
         * build() returns it unchanged.
         */
        final List<String> mItems = new ArrayList<>();

        @Override
        public List<String> build() {
            return mItems;
        }

        @Override
        public void addFolder(final String id, final String name, final int count) {
            // A folder becomes "name=count id", for example "Camera=2 " followed by the folder id,
            // so the name, the count and the id are all compared at once.
            mItems.add(name + "=" + count + " " + id);
        }

        @Override
        public void setPicture(final String id, final String name, final long lastModified, final long size,
                final String mimeType, final boolean inMediaStore, final int width, final int height,
                final long dateTaken, final int orientation) {
            // A picture contributes its id only; its other attributes are ignored.
            mItems.add(id);
        }
    }

    /**
     * Lets a test pass a lambda that receives the handler scale() creates and may throw checked
     * exceptions.
     */
    private interface Call {
        void run(Handler callback) throws Exception;
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Routes the MediaStore content URIs used by insert() and by the service to the stub
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Components.init(mApp);
        mService = Components.getComponents().getInstance(PictureService.class);
    }

    /** Adds the file to the media store; gives the picture id. */
    private String insert(final File file, final String bucket, final String mimeType, final boolean exifDated) {
        final ContentValues values = new ContentValues();
        // DATE_MODIFIED is stored in seconds and DATE_TAKEN in milliseconds: a file modified at
        // 5432 ms gives 5 and, when exifDated, 5000; otherwise DATE_TAKEN is 0.
        final long modified = file.lastModified() / 1000;
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        values.put(MediaStore.Images.Media.DATE_TAKEN, exifDated ? modified * 1000 : 0);
        // Every row gets orientation 90, which the JSON test reads back as exifOrientation.
        values.put(MediaStore.Images.Media.ORIENTATION, 90);
        // The row id comes from the URI the provider returns and is combined with the DIRECTORY
        // view type, mime type and file length into the picture id.
        final long id = ContentUris.parseId(
                mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        return PictureServiceApi1.createPictureId(FolderViewType.DIRECTORY, String.valueOf(id), mimeType,
                file.length());
    }

    private String jpeg(final String bucket) throws Exception {
        // A 400x300 JPEG in a fresh temporary file, not EXIF-dated; the scaling tests derive their
        // expected sizes from these dimensions.
        return insert(TestPictures.write(mTmp.newFile(), 400, 300, Bitmap.CompressFormat.JPEG), bucket,
                "image/jpeg", false);
    }

    /** Runs the call with a main-looper handler and waits for its scaling result. */
    private ScalingResult scale(final Call call) throws Exception {
        final AtomicReference<ScalingResult> result = new AtomicReference<>();
        // The handler is bound to the main looper, so handleMessage runs only when the loop below
        // idles that looper on this thread.
        call.run(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                result.set(mService.obtainScalingResult(msg));
            }
        });
        final long end = System.currentTimeMillis() + 20000;
        while (result.get() == null) {
            assertTrue("no scaling result", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked before returning, so a failed scaling fails the test here instead of surfacing
        // later as a missing URL or file.
        result.get().checkScalingError();
        return result.get();
    }

    private static Bitmap decode(final LocalFile file) throws Exception {
        try (InputStream in = file.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static void assertSize(final Bitmap bitmap, final int width, final int height) {
        // Compares "WxH" strings so a failure shows both actual dimensions together.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void foldersWithCountsAndThePicturesOfOneFolder() throws Exception {
        final String a = jpeg("Camera");
        final String b = jpeg("Camera");
        // The third JPEG is in Screens, and an empty file typed image/gif is added to Camera;
        // Camera still counts 2, so that row is not counted, and Camera is listed before Screens.
        jpeg("Screens");
        insert(mTmp.newFile(), "Camera", "image/gif", false);

        final Collector folders = new Collector();
        mService.getFolders(FolderViewType.DIRECTORY, folders);
        final String camera = PictureServiceApi1.createFolderId(FolderViewType.DIRECTORY, "Camera");
        assertEquals(Arrays.asList("Camera=2 " + camera,
                "Screens=1 " + PictureServiceApi1.createFolderId(FolderViewType.DIRECTORY, "Screens")),
                folders.build());

        final Collector pictures = new Collector();
        mService.getPictures(camera, pictures);
        // Compared as sets because the order of pictures within a folder is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(pictures.build()));
    }

    @Test
    public void onePictureAsJsonWithItsExifDate() throws Exception {
        final File file = TestPictures.writeJpeg(mTmp.newFile("sea.jpg"), 40, 30,
                TestPictures.exif(ByteOrder.BIG_ENDIAN, 40, 30, true, "2021:06:05 14:30:00"));
        final String id = insert(file, "Camera", "image/jpeg", true);

        final JsonPictureOutputBuilder out = new JsonPictureOutputBuilder();
        // The FolderView is looked up by the view type's name and queried with the numeric row id,
        // which is the second field of the parsed picture id.
        Components.getComponents().getInstance(FolderViewType.DIRECTORY.name(), FolderView.class)
                .getPicture(Long.parseLong(PictureServiceApi1.parseId(id)[1]), "image/jpeg", file.length(), out);
        final JSONObject json = out.build();
        assertEquals(id, json.getString("id"));
        assertEquals("sea.jpg", json.getString("name"));
        assertEquals(file.length(), json.getLong("size"));
        assertEquals(40, json.getInt("width"));
        assertEquals(30, json.getInt("height"));
        assertEquals(90, json.getInt("exifOrientation"));
        // The expected exifDate is the EXIF date string parsed with the EXIF pattern in the
        // default time zone, in milliseconds.
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2021:06:05 14:30:00").getTime(),
                json.getLong("exifDate"));
    }

    @Test
    public void thumbnailsAreFetchedByTheirUrlInTheNormalizedSize() throws Exception {
        final String id = jpeg("Camera");
        // 100 normalises to 128, and a 400x300 source scaled to a longest side of 128 gives
        // 128x96.
        final int dim = mService.getNormalizedDimension(100);
        final ScalingResult result = scale(h -> mService.scalePicture(id, dim, h));
        // dispatchRequest maps the result URL back to the cached thumbnail file.
        final LocalFile thumb = mService.dispatchRequest(result.getUrl());
        assertEquals("image/jpeg", thumb.getMimeType());
        assertSize(decode(thumb), 128, 96);

        // a source path of 130 characters and more gives a cache key beyond a file name's 255 bytes
        final File png = TestPictures.write(new File(mTmp.newFolder(String.join("", Collections.nCopies(130, "d"))),
                "a.png"), 300, 400, Bitmap.CompressFormat.PNG);
        final ScalingResult fileResult = scale(h -> mService.scalePictureFile(png.getPath(), dim, h));
        // The 300x400 portrait PNG scales to 96x128 even though its long path gives a long cache
        // key.
        assertSize(decode(mService.dispatchRequest(fileResult.getUrl())), 96, 128);
    }

    @Test
    public void thumbnailOfAChangedSourceIsScaledAgainOrReportsTheError() throws Exception {
        final File png = TestPictures.write(mTmp.newFile("a.png"), 300, 400, Bitmap.CompressFormat.PNG);
        // 64 on a 300x400 source would give 48x64; after the source is rewritten as 400x200, the
        // same URL answers 64x32, so the thumbnail was scaled again from the new content.
        final String url = scale(h -> mService.scalePictureFile(png.getPath(), 64, h)).getUrl();
        TestPictures.write(png, 400, 200, Bitmap.CompressFormat.PNG);
        assertSize(decode(mService.dispatchRequest(url)), 64, 32);

        // With content that is no picture, the same URL throws TommyException instead of answering
        // the old thumbnail.
        Files.write(png.toPath(), "no picture".getBytes());
        try {
            mService.dispatchRequest(url);
            fail("answered a thumbnail of no picture");
        } catch (TommyException expected) {
            // scaling again failed
        }
    }

    @Test
    public void uploadPreparationWritesTheScaledJpegWithItsExifSizesPatched() throws Exception {
        // A 400x300 JPEG whose little-endian EXIF states 400x300 as its size.
        final File file = TestPictures.writeJpeg(mTmp.newFile(), 400, 300,
                TestPictures.exif(ByteOrder.LITTLE_ENDIAN, 400, 300, true, null));
        final String id = insert(file, "Camera", "image/jpeg", false);

        final ScalingResult result = scale(h -> mService.prepareForUpload(id, 200, h));
        // getTargetFile is a path that FileService resolves to an absolute file.
        final File prepared = new File(Components.getComponents().getInstance(FileService.class)
                .getAbsolutePath(result.getTargetFile()));
        // 400x300 scaled to 200 gives 200x150.
        assertSize(BitmapFactory.decodeFile(prepared.getPath()), 200, 150);
        final SegmentReader reader = new SegmentReader(new SegmentDataPatcher());
        // readSegments must run before parseExifDirectory, which fills the patcher that the EXIF
        // and interop sizes are read from.
        reader.readSegments(prepared);
        reader.parseExifDirectory();
        assertEquals(Integer.valueOf(200), reader.getPatcher().getExifWidth());
        assertEquals(Integer.valueOf(150), reader.getPatcher().getExifHeight());
        // Width, height and interop height all carry the scaled size, not the original 400x300.
        assertEquals(Integer.valueOf(150), reader.getPatcher().getInteropHeight());
    }

    @Test
    public void uploadPreparationOfAJpegWithAnXmpApp1KeepsTheScaledJpeg() throws Exception {
        // The JPEG carries XMP content in its APP1 segment instead of EXIF; preparation still
        // produces the 200x150 JPEG.
        final File file = TestPictures.writeJpeg(mTmp.newFile(), 400, 300,
                "http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>".getBytes());
        final String id = insert(file, "Camera", "image/jpeg", false);

        final ScalingResult result = scale(h -> mService.prepareForUpload(id, 200, h));
        assertSize(BitmapFactory.decodeFile(Components.getComponents().getInstance(FileService.class)
                .getAbsolutePath(result.getTargetFile())), 200, 150);
    }

    /** Starts the request and waits for its end; gives the last message. */
    private ProgressMessage run(final RequestHandle handle) throws Exception {
        // Keeps only the latest message. The loop ends on COMPLETE, ERROR or ERROR_CONNECTION and
        // then requires COMPLETE, so a failed request fails with its status shown.
        final AtomicReference<ProgressMessage> last = new AtomicReference<>();
        Components.getComponents().getInstance(RemoteManager.class).start(handle.getId(),
                new DefaultProgressMonitor((monitor, msg) -> last.set(msg)));
        final long end = System.currentTimeMillis() + 20000;
        while (last.get() == null || !Arrays.asList(RequestStatus.COMPLETE, RequestStatus.ERROR,
                RequestStatus.ERROR_CONNECTION).contains(RemoteManager.obtainStatus(last.get()))) {
            assertTrue("request did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(RequestStatus.COMPLETE, RemoteManager.obtainStatus(last.get()));
        return last.get();
    }

    @Test
    public void uploadReachesTheServerAsMultipart() throws Exception {
        final String id = jpeg("Camera");
        // A server on an empty folder is enough because only the recorded upload is checked; the
        // finally block stops it even when an assertion fails.
        final RemoteServer server = new RemoteServer(mTmp.newFolder());
        server.start();
        try {
            run(mService.createUpload(id, server.getUrl() + "upload", Collections.singletonMap("X-Token", "t"),
                    Collections.singletonMap("album", "1"), Collections.singletonMap("title", "Sea")));
            final RemoteServer.Upload upload = server.getUploads().get(0);
            assertEquals("t", upload.headers.get("x-token"));
            assertEquals("Sea", new String(upload.parts.get("title")));
            // The file part holds exactly the bytes of the picture's file as getCheckedPictureFile
            // resolves it.
            assertArrayEquals(Files.readAllBytes(new File(mService.getCheckedPictureFile(id)).toPath()),
                    upload.parts.get("file"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void reservationsAcrossContexts() throws Exception {
        final String a = jpeg("Camera");
        // b gets its own file so that file can be deleted without touching a's.
        final File original = TestPictures.write(mTmp.newFile(), 40, 30, Bitmap.CompressFormat.JPEG);
        final String b = insert(original, "Camera", "image/jpeg", false);
        mService.reservePicture(a, "one");
        mService.reservePicture(b, "one");
        // a is reserved in contexts one and two, b in one only.
        mService.reservePicture(a, "two");
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(mService.getReservedPictureIds("one")));
        assertEquals(new HashSet<>(Arrays.asList("one", "two")), new HashSet<>(mService.getReservationContexts()));

        // The reserved copy outlives the original until it is gone as well.
        assertTrue(original.delete());
        // The media store row of b goes too, so the original is gone from the disk and from the
        // store.
        mApp.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ?",
                new String[] { original.getPath() });
        final List<PictureInfo> info = new ArrayList<>(mService.getReservedPictureInfo("one"));
        // Both pictures stay available in context one, served from their reserved copies.
        assertEquals(2, info.size());
        assertTrue(info.get(0).isAvailable() && info.get(1).isAvailable());
        // Removing b's copy under reservations/ leaves a as the only available picture; the
        // assertion message is the picture id.
        Components.getComponents().getInstance(FileService.class).delete("reservations/" + b);
        for (final PictureInfo pictureInfo : mService.getReservedPictureInfo("one")) {
            assertEquals(pictureInfo.getPictureId(), a.equals(pictureInfo.getPictureId()), pictureInfo.isAvailable());
        }

        mService.releasePicture(a, "one");
        assertEquals(Collections.singleton(b), new HashSet<>(mService.getReservedPictureIds("one")));
        // Releasing one picture keeps the context; releasePictures removes context two completely.
        mService.releasePictures("two");
        assertEquals(Collections.singleton("one"), new HashSet<>(mService.getReservationContexts()));

        // An index whose first read fails is read again, not taken as empty.
        final FileService files = Components.getComponents().getInstance(FileService.class);
        final AtomicBoolean failed = new AtomicBoolean();
        // The proxy throws IOException from the first FileService call and delegates every later
        // call to the real service.
        final ReservationStorage storage = new ReservationStorage((FileService) Proxy.newProxyInstance(
                FileService.class.getClassLoader(), new Class<?>[] { FileService.class }, (proxy, method, args) -> {
                    if (!failed.getAndSet(true)) {
                        throw new IOException("read failed");
                    }
                    return method.invoke(files, args);
                }));
        try {
            storage.getReservedPictureIds("one");
            fail("read an index that failed");
        } catch (TommyException expected) {
            // the index could not be read
        }
        // The same storage reads the index again after the failure and finds b, so the failed read
        // was not kept as an empty index.
        assertEquals(Collections.singleton(b), new HashSet<>(storage.getReservedPictureIds("one")));
    }

    @Test
    public void remotePictureIsDownloadedAndReserved() throws Exception {
        final File folder = mTmp.newFolder();
        // The remote picture is served by the test server as files/remote.jpg.
        final File remote = TestPictures.write(new File(folder, "remote.jpg"), 40, 30, Bitmap.CompressFormat.JPEG);
        final RemoteServer server = new RemoteServer(folder);
        server.start();
        try {
            final ProgressMessage last = run(mService.reserveRemotePicture(server.getUrl() + "files/remote.jpg",
                    Collections.emptyMap(), Collections.emptyMap(), "album"));
            // The request's final message carries the id of the new reserved picture in its extras
            // under "pictureId".
            final String id = last.getExtras().getString("pictureId");
            assertEquals(Collections.singleton(id), new HashSet<>(mService.getReservedPictureIds("album")));
            // The reserved file holds the served bytes unchanged.
            assertArrayEquals(Files.readAllBytes(remote.toPath()),
                    Files.readAllBytes(new File(mService.getCheckedPictureFile(id)).toPath()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void mimeTypeFromTheSignature() throws Exception {
        assertEquals("image/jpeg", mService.getImageMimeType(
                TestPictures.write(mTmp.newFile(), 4, 3, Bitmap.CompressFormat.JPEG).getPath()));
        assertEquals("image/png", mService.getImageMimeType(
                TestPictures.write(mTmp.newFile(), 4, 3, Bitmap.CompressFormat.PNG).getPath()));
        final File other = mTmp.newFile();
        Files.write(other.toPath(), "GIF89a and more".getBytes());
        // A file starting with a GIF signature yields null here.
        assertNull(mService.getImageMimeType(other.getPath()));
    }

    @Test
    public void dimensionsAreNormalizedToTheNextLevel() {
        // Cases: 1 gives 64, 128 stays 128, 129 gives 256, and 2000 is returned unchanged.
        assertEquals(64, mService.getNormalizedDimension(1));
        assertEquals(128, mService.getNormalizedDimension(128));
        assertEquals(256, mService.getNormalizedDimension(129));
        assertEquals(2000, mService.getNormalizedDimension(2000));
    }

    @Test
    public void clearingRemovesThumbnailsAndUploadPreparations() throws Exception {
        final String id = jpeg("Camera");
        final String url = scale(h -> mService.scalePicture(id, 64, h)).getUrl();
        final String prepared = scale(h -> mService.prepareForUpload(id, 200, h)).getTargetFile();
        final FileService files = Components.getComponents().getInstance(FileService.class);
        assertTrue(files.isFile(prepared) != null);

        mService.clearScaledPictures();
        assertNull(files.isFile(prepared));
        // The thumbs folder in the cache directory is either gone or empty after the clearing.
        final File[] thumbs = new File(mApp.getCacheDir(), "thumbs").listFiles();
        assertTrue(thumbs == null || thumbs.length == 0);
        // the thumbnail is scaled again when asked for
        assertSize(decode(mService.dispatchRequest(url)), 64, 48);
    }

    /**
     * Polls the thread state every 10 ms and fails after 20 seconds, so a thread that never
     * reaches the state cannot hang the test.
     */
    private static void awaitState(final Thread thread, final Thread.State state) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (thread.getState() != state) {
            assertTrue("thread not " + state, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void threadWaitingForConcurrentScalingIsCountedOutAndWokenUp() throws Exception {
        // A scaling of the file is in progress (counted 1) while threads scaling the same file wait for it.
        final String path = TestPictures.write(mTmp.newFile(), 40, 30, Bitmap.CompressFormat.PNG).getPath();
        // Reflection reaches the private map of running scalings; the key "path|20|false" matches
        // the message built below, so the processor finds a scaling of this file with count 1 and
        // waits on its counter.
        final Field refsField = PictureServiceApi1.class.getDeclaredField("mProcessingFilesRefs");
        refsField.setAccessible(true);
        final Map<String, AtomicInteger> refs = (Map<String, AtomicInteger>) refsField.get(mService);
        final AtomicInteger counter = new AtomicInteger(1);
        refs.put(path + "|20|false", counter);
        // The bundle names the file as both srcFile and src with dimension 20, and setData
        // supplies an empty result bundle.
        final ProcessMessage message = Components.getComponents().getInstance(ASyncManager.class)
                .obtainMessage("PictureService");
        final Bundle data = new Bundle();
        data.putString("srcFile", path);
        data.putString("src", path);
        data.putInt("dim", 20);
        message.setBundle(data);
        message.setData(new Bundle());

        // The processor runs directly on its own thread; WAITING shows it is parked on the counter
        // rather than scaling.
        final Thread interrupted = new Thread(() -> ((ASyncProcessor) mService).run(message));
        interrupted.start();
        awaitState(interrupted, Thread.State.WAITING);
        interrupted.interrupt();
        interrupted.join();
        // After the interrupt the count is back at 1, so the waiting thread left no count of its
        // own behind.
        assertEquals(1, counter.get());

        // The scaling finishes between the next thread's look-up of the counter and its lock on it.
        final Method finished = PictureServiceApi1.class.getDeclaredMethod("notifyScalingFinished", String.class,
                int.class, boolean.class);
        finished.setAccessible(true);
        final Thread late = new Thread(() -> ((ASyncProcessor) mService).run(message));
        // Holding the counter's monitor keeps the late thread BLOCKED after it has found the
        // counter; the scaling is then finished while it is blocked, and the monitor is released
        // when this block ends.
        synchronized (counter) {
            late.start();
            awaitState(late, Thread.State.BLOCKED);
            finished.invoke(mService, path, 20, false);
        }
        // A bounded join: a thread still alive after 20 seconds is waiting for a scaling that has
        // already finished.
        late.join(20000);
        assertFalse("the thread waits for a finished scaling", late.isAlive());
        // With the scaling finished and no thread left waiting, no entry remains in the map.
        assertTrue(refs.isEmpty());
    }
}
