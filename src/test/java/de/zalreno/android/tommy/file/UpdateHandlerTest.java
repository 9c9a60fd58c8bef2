/*
 * Drives UpdateHandler against a local RemoteServer that serves the files of a temporary folder,
 * and checks its status through prepare, perform, cancel, rollback and clean. Each call reports
 * through a ProgressMonitor, and the Receiver helper polls for the last message with a finished
 * status, which is how the tests wait for asynchronous work. Tests seed RESOURCES with an old file
 * map through ResourceStorageEditor, change the served files, and compare FileService contents,
 * the stored timestamp and the status. To cancel at a known moment, a download whose post
 * processor blocks on a static latch is started first.
 */
package de.zalreno.android.tommy.file;

import android.os.Bundle;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.commons.progress.DefaultProgressMonitor;
import de.zalreno.android.commons.progress.ProgressMessage;
import de.zalreno.android.commons.progress.ProgressMessageReceiver;
import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.tommy.file.remote.PostProcessor;
import de.zalreno.android.tommy.file.remote.RemoteManager;
import de.zalreno.android.tommy.file.remote.RequestHandle;
import de.zalreno.android.tommy.file.remote.RequestMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.remote.RemoteServer;

import static de.zalreno.android.tommy.file.FileServiceTest.read;
import static de.zalreno.android.tommy.file.FileServiceTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdateHandlerTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private RemoteServer mServer;
    private String mUrl;
    private FileService mFiles;
    private RemoteManager mRemote;
    private UpdateHandler mHandler;

    /** Keeps the last message with a finished status. */
    private static final class Receiver implements ProgressMessageReceiver {
        /**
         * Volatile so the polling thread sees a message set by the thread that reports progress.
         */
        private volatile ProgressMessage mFinished;

        @Override
        public void onProgressMessage(ProgressMonitor monitor, ProgressMessage msg) {
            if (msg.getFinishedStatus() != null) {
                mFinished = msg;
            }
        }

        ProgressMessage await() throws InterruptedException {
            // Polls up to 1000 times at 20 ms, about 20 seconds, and then fails if no finished
            // message arrived.
            for (int i = 0; i < 1000 && mFinished == null; i++) {
                Thread.sleep(20);
            }
            assertNotNull(mFinished);
            return mFinished;
        }
    }

    @Before
    public void setUp() throws Exception {
        Components.init(RuntimeEnvironment.getApplication());
        mFiles = Components.getComponents().getInstance(FileService.class);
        mRemote = Components.getComponents().getInstance(RemoteManager.class);
        mHandler = Components.getComponents().getInstance(UpdateHandler.class);
        // Written before the server starts, so every test serves data/a.json with the content
        // {"v":2}.
        serve("data/a.json", "{\"v\":2}");
        mServer = new RemoteServer(mTmp.getRoot());
        mServer.start();
        mUrl = mServer.getUrl() + "update";
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
    }

    private void serve(String path, String content) throws Exception {
        File file = new File(mTmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // A fixed modification time, which the tests expect back as the update timestamp 5000000
        // after prepare and perform.
        file.setLastModified(5000000L);
    }

    private static String md5(String content) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
        // Hex-encodes the digest, zero-padded to 32 digits, for the md5 field of a file map.
        return String.format("%032x", new java.math.BigInteger(1, digest));
    }

    /** Holds the request thread in the post processing of a download until the latch opens. */
    private static CountDownLatch sLatch;

    /**
     * Blocks for up to 20 seconds on sLatch, keeping the download that uses it unfinished.
     */
    private static final class Hold implements PostProcessor {
        @Override
        public void runProcessor(RequestHandle handle, ProgressMonitor monitor) {
            try {
                sLatch.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Starts a download of data/a.json whose post processor waits on a fresh latch; the tests call
     * cancel while it is held and count the latch down afterwards.
     */
    private void holdRequests() {
        sLatch = new CountDownLatch(1);
        mRemote.start(mRemote.createDownloadHandle(RequestMethod.GET, mServer.getUrl() + "files/data/a.json",
                null, null, new Hold()).getId(), new DefaultProgressMonitor(new Receiver()));
    }

    private ProgressMessage prepare() throws Exception {
        Receiver receiver = new Receiver();
        mHandler.prepare(mUrl, null, null, new DefaultProgressMonitor(receiver));
        return receiver.await();
    }

    private ProgressMessage perform() throws Exception {
        Receiver receiver = new Receiver();
        mHandler.perform(mUrl, null, null, new DefaultProgressMonitor(receiver));
        return receiver.await();
    }

    @Test
    public void prepareAndPerformApplyNewChangedAndRemovedFiles() throws Exception {
        // b.txt is served with its stored content, a.json with new content, gone.txt is not
        // served, and fonts/x.ttf is new. The expected download size of 11 is a.json at 7 bytes
        // plus x.ttf at 4 bytes.
        serve("data/b.txt", "same");
        serve("fonts/x.ttf", "font");
        try (ResourceStorageEditor editor = mFiles.createResourceStorageEditor()) {
            write(editor.write("data/a.json"), "{\"v\":1}");
            write(editor.write("data/b.txt"), "same");
            write(editor.write("data/gone.txt"), "gone");
            // The md5 of 0 differs from the digest of the served a.json, so a.json counts as
            // changed; b.txt carries the real digest of same and counts as unchanged.
            write(editor.writeFileMap(), "{\"ts\":1,\"files\":[{\"path\":\"data/a.json\",\"md5\":\"0\",\"size\":7},"
                    + "{\"path\":\"data/b.txt\",\"md5\":\"" + md5("same") + "\",\"size\":4},"
                    + "{\"path\":\"data/gone.txt\",\"md5\":\"0\",\"size\":4}]}");
            editor.commit();
        }
        assertEquals(1, mHandler.getTimestamp());
        final AtomicInteger finished = new AtomicInteger();
        mHandler.addUpdateFinishedListener(new UpdateFinishedListener() {
            @Override
            public void onUpdateFinished() {
                finished.incrementAndGet();
            }
        });

        ProgressMessage prepared = prepare();
        Bundle extras = prepared.getExtras();
        assertEquals("COMPLETE", prepared.getFinishedStatus());
        assertEquals(Boolean.TRUE, extras.getSerializable(UpdateHandler.KEY_UPDATE_AVAILABLE));
        assertEquals(11L, extras.getSerializable(UpdateHandler.KEY_DOWNLOAD_SIZE));
        assertEquals(5000000L, extras.getSerializable(UpdateHandler.KEY_UPDATE_TS));
        assertEquals(UpdateHandler.Status.PREPARED, mHandler.getStatus());
        // After prepare, the resumable status is the timestamp of the pending update; a later test
        // expects null after clean.
        assertEquals(Long.valueOf(5000000L), mHandler.getResumableStatus());

        assertEquals("COMPLETE", perform().getFinishedStatus());
        assertEquals(UpdateHandler.Status.OK, mHandler.getStatus());
        // The listener fires once for the completed perform.
        assertEquals(1, finished.get());
        assertEquals(5000000L, mHandler.getTimestamp());
        assertEquals("{\"v\":2}", read(mFiles, "data/a.json"));
        // Files under data land in RESOURCES, while fonts/x.ttf lands in the PROTECTED storage.
        assertEquals(FileStorageType.RESOURCES, mFiles.isFile("data/a.json"));
        assertEquals("same", read(mFiles, "data/b.txt"));
        assertEquals(FileStorageType.PROTECTED, mFiles.isFile("fonts/x.ttf"));
        assertEquals("font", read(mFiles, "fonts/x.ttf"));
        assertNull(mFiles.isFile("data/gone.txt"));
    }

    @Test
    public void rollbackOfAnUpdateCutOffWhileApplyingRestoresTheFilesAndTimestamp() throws Exception {
        // A first full update installs old.ttf as v1 and gone.ttf. The served folder is then
        // changed to drop gone.ttf, turn old.ttf into v2 and add new.ttf with the later timestamp
        // 6000000.
        serve("fonts/old.ttf", "v1");
        serve("fonts/gone.ttf", "gone");
        assertEquals("COMPLETE", prepare().getFinishedStatus());
        assertEquals("COMPLETE", perform().getFinishedStatus());
        assertTrue(new File(mTmp.getRoot(), "fonts/gone.ttf").delete());
        serve("fonts/old.ttf", "v2");
        serve("fonts/new.ttf", "new");
        new File(mTmp.getRoot(), "fonts/new.ttf").setLastModified(6000000L);

        // once the removed file is gone, the changed one replaced and the new one added, a step
        // fails (an exception, reported as ERROR) or the app dies (an Error)
        for (final boolean dies : new boolean[] {false, true}) {
            // Each round prepares again, because the rollback at the end of the previous round
            // returns the status to OK.
            assertEquals("COMPLETE", prepare().getFinishedStatus());
            final CountDownLatch cut = new CountDownLatch(1);
            mHandler.perform(mUrl, null, null, new DefaultProgressMonitor(new ProgressMessageReceiver() {
                @Override
                public void onProgressMessage(ProgressMonitor monitor, ProgressMessage msg) {
                    try {
                        // The throw happens only once, and only after new.ttf exists and old.ttf
                        // already reads v2.
                        if (cut.getCount() > 0 && mFiles.isFile("fonts/new.ttf") != null
                                && "v2".equals(read(mFiles, "fonts/old.ttf"))) {
                            cut.countDown();
                            if (dies) {
                                throw new Error("app died");
                            }
                            throw new IOException("a step failed");
                        }
                    } catch (Exception e) {
                        // Wraps checked exceptions because this override declares none; the Error
                        // of the dies round is not an Exception and passes through unwrapped.
                        throw new IllegalStateException(e);
                    }
                }
            }));
            assertTrue(cut.await(20, TimeUnit.SECONDS));
            // Either failure leaves the handler in APPLYING, which rollback must undo.
            assertEquals(UpdateHandler.Status.APPLYING, mHandler.getStatus());
            Receiver receiver = new Receiver();
            mHandler.rollback(new DefaultProgressMonitor(receiver));

            // Rollback must restore the files and the timestamp 5000000 of the first update, and
            // remove new.ttf.
            assertEquals("COMPLETE", receiver.await().getFinishedStatus());
            assertEquals(UpdateHandler.Status.OK, mHandler.getStatus());
            assertEquals(5000000L, mHandler.getTimestamp());
            assertEquals("v1", read(mFiles, "fonts/old.ttf"));
            assertNull(mFiles.isFile("fonts/new.ttf"));
            assertEquals("gone", read(mFiles, "fonts/gone.ttf"));
        }
    }

    @Test
    public void cancelWhilePreparingAbortsAndRollbackOrCleanReturnToOk() throws Exception {
        holdRequests();
        Receiver receiver = new Receiver();
        mHandler.prepare(mUrl, null, null, new DefaultProgressMonitor(receiver));
        // Cancel is called while prepare cannot finish because the held download is still open;
        // the latch is opened only afterwards.
        assertTrue(mHandler.cancel());
        sLatch.countDown();
        assertEquals("CANCELLED", receiver.await().getFinishedStatus());
        // A cancelled prepare stays in PREPARING until rollback returns it to OK.
        assertEquals(UpdateHandler.Status.PREPARING, mHandler.getStatus());

        mHandler.rollback(new DefaultProgressMonitor(new Receiver()));
        assertEquals(UpdateHandler.Status.OK, mHandler.getStatus());

        assertEquals("COMPLETE", prepare().getFinishedStatus());
        // clean discards the prepared update, so the status is OK and nothing is left to resume.
        mHandler.clean();
        assertEquals(UpdateHandler.Status.OK, mHandler.getStatus());
        assertNull(mHandler.getResumableStatus());
    }

    @Test
    public void cancelWhenPreparedPausesAndPerformResumes() throws Exception {
        assertEquals("COMPLETE", prepare().getFinishedStatus());

        holdRequests();
        Receiver receiver = new Receiver();
        mHandler.perform(mUrl, null, null, new DefaultProgressMonitor(receiver));
        assertTrue(mHandler.cancel());
        sLatch.countDown();
        assertEquals("CANCELLED", receiver.await().getFinishedStatus());
        // Cancelling during perform keeps the prepared update, and the next perform resumes it to
        // completion.
        assertEquals(UpdateHandler.Status.PREPARED, mHandler.getStatus());

        assertEquals("COMPLETE", perform().getFinishedStatus());
        assertEquals(UpdateHandler.Status.OK, mHandler.getStatus());
        assertEquals("{\"v\":2}", read(mFiles, "data/a.json"));
    }
}
