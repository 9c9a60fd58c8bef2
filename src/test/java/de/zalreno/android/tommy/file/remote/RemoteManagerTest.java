/*
 * Exercises the remote request manager end to end against a local RemoteServer that serves a
 * temporary folder, covering downloads, pause and resume, abort, raw and multipart uploads, and
 * error statuses. setUp writes a seeded random payload as files/data.bin, starts the server and
 * obtains the RemoteManager from Components, and tearDown stops the server. Each test builds a
 * handle and passes it to run(), which starts or resumes it with a Recorder behind a
 * DefaultProgressMonitor. run() then polls until the last recorded status is terminal and the
 * manager no longer queues the handle. Afterwards the test checks the recorded statuses, the
 * message extras and the bytes in the download target.
 */
package de.zalreno.android.tommy.file.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.commons.progress.DefaultProgressMonitor;
import de.zalreno.android.commons.progress.ProgressMessage;
import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.progress.ProgressMessageReceiver;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.remote.RemoteServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteManagerTest {

  /**
   * Statuses after which a request sends no further progress; run() treats a last message carrying
   * any of these as the end of the request.
   */
  private static final List<RequestStatus> ENDS = Arrays.asList(RequestStatus.COMPLETE,
      RequestStatus.ERROR, RequestStatus.ERROR_CONNECTION, RequestStatus.PAUSED, RequestStatus.ABORTED);

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  private RemoteServer mServer;
  private RemoteManager mManager;
  /**
   * Payload served as files/data.bin, compared byte for byte with what each download leaves in its
   * target.
   */
  private byte[] mData;

  /** Records the mime type of the target and its size when it runs. */
  static final class MarkProcessor implements PostProcessor {
    private static final long serialVersionUID = 1L;

    @Override
    public void runProcessor(final RequestHandle handle, final ProgressMonitor monitor) {
      // Stores "mimeType size" in the monitor extras under "processed"; the first test expects
      // "application/octet-stream 307200", which shows the processor runs on the complete target.
      monitor.putExtra("processed", handle.getDownloadTarget().getMimeType() + " "
          + handle.getDownloadTarget().getSize());
    }
  }

  /** Keeps every message; optionally cancels the request on its first download progress. */
  private final class Recorder implements ProgressMessageReceiver {
    /**
     * Copy-on-write because the manager adds messages through the monitor while run() reads the
     * list from the test thread in its polling loop.
     */
    final List<ProgressMessage> mMessages = new CopyOnWriteArrayList<>();
    final boolean mAbortOnProgress;
    final boolean mPauseOnProgress;

    Recorder(final boolean pause, final boolean abort) {
      mPauseOnProgress = pause;
      mAbortOnProgress = abort;
    }

    @Override
    public void onProgressMessage(final ProgressMonitor monitor, final ProgressMessage msg) {
      mMessages.add(msg);
      // State-change messages are skipped, so the pause or abort happens on a progress update in
      // the middle of the transfer, after some bytes arrived; the pause test needs this for
      // partial > 0. Pause takes precedence when both flags are set.
      if (RemoteManager.obtainStatus(msg) == RequestStatus.DOWNLOAD && !msg.isStateChanged()) {
        final String id = RemoteManager.obtainHandle(msg).getId();
        if (mPauseOnProgress) {
          mManager.pause(id);
        } else if (mAbortOnProgress) {
          mManager.abort(id);
        }
      }
    }

    /**
     * Collapses runs of equal statuses, so repeated DOWNLOAD progress counts once: START, START,
     * DOWNLOAD, DOWNLOAD, COMPLETE gives [START, DOWNLOAD, COMPLETE]. A status that returns after
     * a different one is listed again.
     */
    List<RequestStatus> statuses() {
      final List<RequestStatus> list = new ArrayList<>();
      for (final ProgressMessage msg : mMessages) {
        final RequestStatus status = RemoteManager.obtainStatus(msg);
        if (list.isEmpty() || list.get(list.size() - 1) != status) {
          list.add(status);
        }
      }
      return list;
    }

    /**
     * Throws when nothing was recorded, which is why run() checks for an empty list before calling
     * this.
     */
    ProgressMessage last() {
      return mMessages.get(mMessages.size() - 1);
    }
  }

  @Before
  public void setUp() throws Exception {
    // 300 * 1024 = 307200 bytes from seed 7, so the payload is the same on every run and the
    // expected sizes are fixed.
    mData = new byte[300 * 1024];
    new Random(7).nextBytes(mData);
    final File folder = mTmp.newFolder("server");
    Files.write(new File(folder, "data.bin").toPath(), mData);
    mServer = new RemoteServer(folder);
    mServer.start();

    // Components must be initialised with the Robolectric application before the manager can be
    // looked up.
    Components.init(RuntimeEnvironment.getApplication());
    mManager = Components.getComponents().getInstance(RemoteManager.class);
  }

  @After
  public void tearDown() {
    mServer.stop();
  }

  /** Starts (or resumes) the request and waits until its last status and the worker let it go. */
  private Recorder run(final RequestHandle handle, final boolean resume, final Recorder recorder)
      throws Exception {
    final ProgressMonitor monitor = new DefaultProgressMonitor(recorder);
    if (resume) {
      mManager.resume(handle.getId(), monitor);
    } else {
      mManager.start(handle.getId(), monitor);
    }
    // Sixty-second deadline: the assertion in the loop fails the test instead of letting a stuck
    // request hang it.
    final long end = System.currentTimeMillis() + 60000;
    // Waiting on isQueued as well as on the terminal status keeps the next step, such as a resume
    // of the same id or an isPaused check, from finding the handle still held by the worker.
    while (recorder.mMessages.isEmpty() || !ENDS.contains(RemoteManager.obtainStatus(recorder.last()))
        || mManager.isQueued(handle.getId())) {
      assertTrue("request did not end", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    return recorder;
  }

  private static byte[] read(final DownloadTarget target) throws Exception {
    // try-with-resources closes the target stream after readAllBytes has read it to its end.
    try (InputStream in = target.getInputStream()) {
      return in.readAllBytes();
    }
  }

  private RequestHandle download(final String path) {
    // GET with empty header and parameter maps, and a MarkProcessor as post-processor so every
    // download records its final type and size.
    return mManager.createDownloadHandle(RequestMethod.GET, mServer.getUrl() + path,
        Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap(), new MarkProcessor());
  }

  @Test
  public void downloadReportsItsStepsAndLeavesTheDataInItsTarget() throws Exception {
    final Recorder rec = run(download("files/data.bin"), false, new Recorder(false, false));

    final List<RequestStatus> statuses = rec.statuses();
    // The exact order of phases is asserted after collapsing, so a missing or extra phase fails
    // the test.
    assertEquals(Arrays.asList(RequestStatus.START, RequestStatus.PRE_PROCESS, RequestStatus.DOWNLOAD,
        RequestStatus.POST_PROCESS, RequestStatus.COMPLETE), statuses);
    final ProgressMessage last = rec.last();
    assertEquals("application/octet-stream " + mData.length, last.getExtras().getString("processed"));
    assertArrayEquals(mData, read(RemoteManager.obtainHandle(last).getDownloadTarget()));
  }

  @Test
  public void pausedDownloadResumesAtItsOffset() throws Exception {
    // The same handle serves both runs, because resume looks the request up by its id.
    final RequestHandle handle = download("files/data.bin");
    final Recorder paused = run(handle, false, new Recorder(true, false));
    assertEquals(RequestStatus.PAUSED, RemoteManager.obtainStatus(paused.last()));
    assertTrue(mManager.isPaused(handle.getId()));
    // The target size after the pause is the number of bytes already stored, the offset the resume
    // has to continue from.
    final long partial = RemoteManager.obtainHandle(paused.last()).getDownloadTarget().getSize();
    assertTrue(partial > 0 && partial < mData.length);

    final Recorder resumed = run(handle, true, new Recorder(false, false));
    assertEquals(RequestStatus.COMPLETE, RemoteManager.obtainStatus(resumed.last()));
    ProgressMessage first = null;
    // Picks the first DOWNLOAD message of the resumed run, which carries the starting progress.
    for (final ProgressMessage msg : resumed.mMessages) {
      if (first == null && RemoteManager.obtainStatus(msg) == RequestStatus.DOWNLOAD) {
        first = msg;
      }
    }
    // The server answered the Range request with the rest only (206).
    assertEquals(partial, first.getWorked());
    // The total stays the full payload length, so worked/total continues from the paused offset
    // instead of restarting at zero.
    assertEquals(mData.length, first.getTotal());
    assertArrayEquals(mData, read(RemoteManager.obtainHandle(resumed.last()).getDownloadTarget()));
    // A completed resume clears the paused mark.
    assertFalse(mManager.isPaused(handle.getId()));
  }

  @Test
  public void abortedDownloadIsGone() throws Exception {
    final RequestHandle handle = download("files/data.bin");
    final Recorder rec = run(handle, false, new Recorder(false, true));

    assertEquals(RequestStatus.ABORTED, RemoteManager.obtainStatus(rec.last()));
    assertFalse(mManager.isPaused(handle.getId()));
    // Unlike a pause, an abort leaves no partial bytes (size 0) and no paused mark.
    assertEquals(0, RemoteManager.obtainHandle(rec.last()).getDownloadTarget().getSize());
  }

  /**
   * Reads alternating key and value arguments: map("a", "1", "b", "2") gives {a=1, b=2}. An odd
   * count throws ArrayIndexOutOfBoundsException on the last key.
   */
  private Map<String, String> map(final String... keyValues) {
    final Map<String, String> map = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      map.put(keyValues[i], keyValues[i + 1]);
    }
    return map;
  }

  /**
   * Creates the named file in the temporary folder (newFile fails if the name is taken), writes
   * the content as UTF-8 and wraps it with the given mime type.
   */
  private FileSource source(final String name, final String content, final String mimeType) throws Exception {
    final File file = mTmp.newFile(name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return new FileSource(file, mimeType);
  }

  @Test
  public void rawUploadArrivesWithHeadersParamsAndContent() throws Exception {
    final RequestHandle handle = mManager.createUploadHandle(mServer.getUrl() + "upload",
        map("X-Token", "secret"), map("album", "a b"), source("photo.png", "raw content", "text/plain"), null);
    final Recorder rec = run(handle, false, new Recorder(false, false));

    assertEquals(RequestStatus.COMPLETE, RemoteManager.obtainStatus(rec.last()));
    assertTrue(rec.statuses().contains(RequestStatus.UPLOAD));
    final RemoteServer.Upload upload = mServer.getUploads().get(0);
    // Header lookups use lower-case names because that is how the test server records them.
    assertEquals("secret", upload.headers.get("x-token"));
    assertEquals("text/plain", upload.headers.get("content-type"));
    assertEquals(mManager.getUserAgentStr(), upload.headers.get("user-agent"));
    // The space in "a b" comes back intact in the query the server decoded.
    assertEquals(map("album", "a b"), upload.query);
    // The server records a raw request body under the part name "body".
    assertEquals("raw content", new String(upload.parts.get("body"), StandardCharsets.UTF_8));
  }

  @Test
  public void multipartUploadArrivesWithHeadersParamsPartsAndFile() throws Exception {
    // Part values and the file name beyond ASCII arrive as sent (UTF-8).
    final RequestHandle handle = mManager.createMultiPartUploadHandle(mServer.getUrl() + "upload",
        map("X-Token", "secret"), map("album", "1"), map("title", "Meer & Strand été ü"),
        source("Strand été.png", "png bytes", "image/png"));
    // Creating the multipart handle with non-ASCII text and a non-ASCII file name, then running
    // it, is the whole input of the checks below.
    final Recorder rec = run(handle, false, new Recorder(false, false));

    assertEquals(RequestStatus.COMPLETE, RemoteManager.obtainStatus(rec.last()));
    final RemoteServer.Upload upload = mServer.getUploads().get(0);
    assertEquals("secret", upload.headers.get("x-token"));
    assertEquals(map("album", "1"), upload.query);
    assertEquals("Meer & Strand été ü", new String(upload.parts.get("title"), StandardCharsets.UTF_8));
    assertEquals("png bytes", new String(upload.parts.get("file"), StandardCharsets.UTF_8));
    // The server answered the stored file's name, which the request received.
    assertEquals("Strand été.png\n", new String(read(RemoteManager.obtainHandle(rec.last()).getDownloadTarget()),
        StandardCharsets.UTF_8));
  }

  @Test
  public void httpAndConnectionErrorsAreReportedAsSuch() throws Exception {
    // A path the server does not have gives ERROR, and the failed request is not left paused.
    final RequestHandle missing = download("files/missing.bin");
    assertEquals(RequestStatus.ERROR,
        RemoteManager.obtainStatus(run(missing, false, new Recorder(false, false)).last()));
    assertFalse(mManager.isPaused(missing.getId()));

    final int port;
    // Binding port 0 picks a free port, and closing the socket right away leaves nothing listening
    // there, so the connection is refused and the status is ERROR_CONNECTION rather than ERROR.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    final RequestHandle refused = mManager.createDownloadHandle(RequestMethod.GET,
        "http://127.0.0.1:" + port + "/files/data.bin", null, null, null);
    assertEquals(RequestStatus.ERROR_CONNECTION,
        RemoteManager.obtainStatus(run(refused, false, new Recorder(false, false)).last()));
  }
}
