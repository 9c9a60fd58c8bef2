/*
 * Runs persisted HTTP upload and download requests one at a time on a single background
 * HandlerThread. Each RequestHandle is serialized into its own directory under the external cache,
 * and start or resume later loads it back by id. Only then is it queued as a Message whose obj is
 * the caller's ProgressMonitor. The monitor carries the handle, the current RequestStatus and any
 * cancel reason as extras, which the worker checks between steps. mRequests and mConnections are
 * shared between callers and the worker, and changes to them happen under the instance lock.
 */
package de.zalreno.android.tommy.file.remote;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.progress.ProgressMessage;
import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.CheckedObjectInputStream;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.core.config.Configuration;
import de.zalreno.android.tommy.file.UpdateHandler;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;

@Component
@Singleton
public final class RemoteManager implements Handler.Callback {

  /**
   * Also used as the name of the background thread, so the thread shows up under this name.
   */
  private static final String TAG = "RemoteManager";
  private static final String CRLF = "\r\n";
  private static final String TWO_HYPHENS = "--";
  /**
   * The same value appears in the Content-Type header set in performRequest and in every delimiter
   * written by upload, so all of them must change together.
   */
  private static final String BOUNDARY = "-----e57b9539-0135-47fb-9257-4954e4454f7c";
  /**
   * Serves as the Bundle key for the queued handle and as the monitor extra key that obtainHandle
   * reads back.
   */
  private static final String MSG_KEY_DATA = "request";
  private static final String MSG_KEY_RESUME = "resume";
  /**
   * Set by sendProgressCallback and handleCancelled, and read back by obtainStatus.
   */
  private static final String MSG_KEY_STATUS = "requestStatus";
  /**
   * A non-null extra under this key on the monitor is the only mark that a request is cancelled,
   * and its value is the RequestStatus to report.
   */
  private static final String MSG_KEY_CANCELLED = "cancelled";
  /**
   * cleanup(id, false) spares this name, so a completed download's data file outlives the removal
   * of request.dat.
   */
  private static final String DOWNLOAD_DATA_FILE_NAME = "download.dat";

  /**
   * Held weakly, so getCheckedApplication throws IllegalStateException once the application has
   * been collected.
   */
  private final WeakReference<Application> mApp;
  /**
   * Maps an id to its queued Message from queue until the end of handleMessage. Presence of a key
   * therefore means "waiting or running", and isQueued and cancel rely on it.
   */
  private final ConcurrentHashMap<String, Message> mRequests;
  /**
   * The inner HashSet is not thread-safe, so every read and write of a collection happens inside
   * synchronized(this).
   */
  private final ConcurrentHashMap<String, Collection<RemoteConnection>> mConnections;
  private final int mConnectTimeout;
  private final int mReadTimeout;
  private final String mUserAgentStr;

  /**
   * Stays null until the first queue call starts the thread.
   */
  private Handler mHandler;

  @Inject
  RemoteManager(final Application app, final Configuration config) {
    mApp = new WeakReference<>(app);
    mRequests = new ConcurrentHashMap<>();
    mConnections = new ConcurrentHashMap<>();

    mHandler = null;
    mReadTimeout = config.getInt("pgx_RemoteApi_ReadTimeout");
    mConnectTimeout = config.getInt("pgx_RemoteApi_ConnectTimeout");
    mUserAgentStr = config.getString("pgx_RemoteApi_UserAgent");
  }

  /**
   * Synchronized so that two first calls racing each other create only one thread. The thread is
   * never quit and lives as long as this singleton.
   */
  private synchronized void startHandler() {
    if (mHandler == null) {
      final HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();

      mHandler = new Handler(thread.getLooper(), this);
    }
  }

  public String getUserAgentStr() {
    return mUserAgentStr;
  }

  private Application getCheckedApplication() throws IllegalStateException {
    final Application app = mApp.get();
    if (app == null) {
      throw new IllegalStateException("The application is not avaialble.");
    }

    return app;
  }

  /**
   * Resolves to <external cache>/RemoteManager. The result of mkdirs is ignored, so a failure only
   * shows up later when files are written.
   */
  private File getTmpCacheDir() {
    final File mainDir = getCheckedApplication().getExternalCacheDir();

    final File cacheDir = new File(mainDir, getClass().getSimpleName());
    cacheDir.mkdirs();

    return cacheDir;
  }

  /**
   * Each request owns <cache>/RemoteManager/<id>/, which holds request.dat and, for downloads,
   * download.dat.
   */
  private File getRequestDataDir(final String id) {
    final File cacheDir = getTmpCacheDir();
    return new File(cacheDir, id);
  }

  private File getRequestDataFile(final String id) {
    return new File(getRequestDataDir(id), "request.dat");
  }

  //------------------------------------------------------------------------------------------------
  // Public API for initial start/stop/abort processing
  //------------------------------------------------------------------------------------------------

  public static RequestHandle obtainHandle(final ProgressMessage message) {
    // The handle is found under MSG_KEY_DATA, the key handleMessage uses on the monitor. Any
    // failure, such as missing extras or a wrong type, is rethrown as IllegalArgumentException.
    if (message == null) {
      throw new IllegalArgumentException("The message is null.");
    }

    try {
      return (RequestHandle) message.getExtras().getSerializable(MSG_KEY_DATA);
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid progress message.", e);
    }
  }

  public static RequestStatus obtainStatus(final ProgressMessage message) {
    if (message == null) {
      throw new IllegalArgumentException("The message is null.");
    }

    try {
      return (RequestStatus) message.getExtras().getSerializable(MSG_KEY_STATUS);
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid progress message.", e);
    }
  }

  /**
   * The handle is written to disk right away because start and resume find requests only through
   * their saved file. A write failure surfaces as TommyRuntimeException.
   */
  public RequestHandle createDownloadHandle(
      final RequestMethod method, final String url, final Map<String, String> headers,
      final Map<String, String> params, final PostProcessor postProcessor
  ) throws IllegalArgumentException, TommyRuntimeException {
    final RequestHandle req = new RequestHandle(method, url, params, headers, postProcessor);
    try {
      save(req);
    } catch (IOException e) {
      throw new TommyRuntimeException("Error while storing request data.", e);
    }

    return req; // return handle to pause/resume...
  }

  public RequestHandle createUploadHandle(
      final String uri, final Map<String, String> headers, final Map<String, String> params,
      final UploadSource source, final PostProcessor postProcessor
  ) throws IllegalArgumentException, TommyRuntimeException {
    final RequestHandle req = new RequestHandle(uri, params, headers, source, postProcessor);
    try {
      save(req);
    } catch (IOException e) {
      throw new TommyRuntimeException("Error while storing request data.", e);
    }

    return req; // return handle to pause/resume...
  }

  public RequestHandle createMultiPartUploadHandle(
      final String url, final Map<String, String> headers, final Map<String, String> params,
      final Map<String, String> multipartParams, final UploadSource source
  ) throws IllegalArgumentException, TommyRuntimeException {
    // Multi-part uploads get no PostProcessor (null is passed).
    final RequestHandle req = new RequestHandle(url, params, headers, multipartParams, source, null);
    try {
      save(req);
    } catch (IOException e) {
      throw new TommyRuntimeException("Error while storing request data.", e);
    }

    return req; // return handle to pause/resume...
  }

  /**
   * Queues the request with resume set to false, so a download starts again from byte 0.
   */
  public void start(final String id, final ProgressMonitor monitor) throws IllegalArgumentException, IllegalStateException {
    if (id == null) {
      throw new IllegalArgumentException("The id is null.");
    }

    if (monitor == null) {
      throw new IllegalArgumentException("The monitor is null.");
    }

    queue(id, false, monitor);
  }

  /**
   * Resume only affects downloads: performRequest ignores the flag for requests with upload data.
   */
  public void resume(final String id, final ProgressMonitor monitor) throws IllegalArgumentException, IllegalStateException {
    if (id == null) {
      throw new IllegalArgumentException("The id is null.");
    }

    if (monitor == null) {
      throw new IllegalArgumentException("The monitor is null.");
    }

    queue(id, true, monitor);
  }

  /**
   * The request is loaded before the lock is taken. An unknown or unreadable id therefore throws,
   * or loses its data, without touching mRequests.
   */
  private void queue(final String id, final boolean resume, final ProgressMonitor monitor) throws IllegalStateException {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "[" + id + "] Add request to processing queue (resume: " + resume + ")");
    }

    final RequestHandle req = load(id);
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "[" + id + "] Request data: " + req);
    }

    // The handler must exist before the synchronized block calls obtainMessage on it.
    startHandler();

    final Message msg;
    synchronized (this) {
      // The check and the put share one lock, so concurrent queue calls for the same id enqueue
      // only one message. cancel takes the same lock and so never sees a half-built entry.
      if (mRequests.containsKey(id)) {
        Log.w(TAG, "[" + id + "] Request is already queued (ignore this call)");
        return;
      }

      msg = mHandler.obtainMessage();
      msg.obj = monitor;

      final Bundle data = msg.getData();
      // The worker thread gets the freshly loaded copy of the handle, not the caller's object.
      data.putSerializable(MSG_KEY_DATA, req);
      data.putBoolean(MSG_KEY_RESUME, resume);

      mRequests.put(id, msg);
    }

    // Sent outside the lock. The message is already in mRequests, so a cancel that arrives before
    // delivery is seen when handleMessage starts.
    mHandler.sendMessage(msg);
  }

  /**
   * A missing file means the id was never created or its data has since been removed, as happens
   * on abort or after a successful run.
   */
  private RequestHandle load(final String id) {
    final File requestFile = getRequestDataFile(id);
    if (!requestFile.exists()) {
      throw new IllegalArgumentException("The request is unknown.");
    }

    // The file lies in the shared external cache, so only the classes of a request are read.
    try (final ObjectInputStream stream = new CheckedObjectInputStream(new FileInputStream(requestFile),
        RequestHandle.class, Enum.class, DownloadTarget.class, File.class, UploadSource.class, PostProcessor.class)) {
      return (RequestHandle) stream.readObject();
    } catch (Exception e) {
      // A corrupt file wipes the whole request directory, including any partial download, before
      // the error is thrown.
      cleanup(id, true);
      throw new IllegalArgumentException("The request data is invalid.", e);
    }
  }

  /**
   * Overwrites any earlier file. Besides handle creation, download calls this again once the
   * transfer streams are open.
   */
  private void save(final RequestHandle handle) throws IOException {
    final File requestFile = getRequestDataFile(handle.getId());
    requestFile.getParentFile().mkdirs();

    try (final ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(requestFile))) {
      stream.writeObject(handle);
    }
  }

  //------------------------------------------------------------------------------------------------
  // Public API to cancel running requests
  //------------------------------------------------------------------------------------------------

  public void pause(final String id) {
    if (id == null) {
      throw new IllegalArgumentException("The id is null");
    }

    // Only marks the request and aborts its connections. For an id that is not queued, nothing
    // happens.
    cancel(id, RequestStatus.PAUSED);
  }

  public void pause() {
    // A ConcurrentHashMap key view tolerates requests finishing and being removed during the loop.
    for (final String id : mRequests.keySet()) {
      pause(id);
    }
  }

  /**
   * Unlike pause, an abort seen by handleCancelled deletes the request's whole directory.
   */
  public void abort(final String id) throws IllegalArgumentException {
    if (id == null) {
      throw new IllegalArgumentException("The id is null");
    }

    cancel(id, RequestStatus.ABORTED);
  }

  public void abort() {
    for (final String id : mRequests.keySet()) {
      abort(id);
    }

    // Also remove all temporary stored data...
    try {
      // Deletes the data of every request, paused ones included, even while workers may still be
      // winding down after the flag was set.
      FileUtils.delete(getTmpCacheDir());
    } catch (Exception e) {
      Log.e(TAG, "Error while deleting temporary request data.", e);
    }
  }

  /**
   * Cancellation is cooperative. The worker stops at its next handleCancelled call, and closing
   * the registered connections wakes it if it is blocked in network I/O.
   */
  private void cancel(final String id, final RequestStatus reason) {
    synchronized (this) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "[" + id + "] Cancel request: reason=" + reason);
      }

      final Message msg = mRequests.get(id);
      if (msg != null) {
        final ProgressMonitor monitor = (ProgressMonitor) msg.obj;
        // Setting the extra again replaces the reason, so an abort after a pause on a still-queued
        // request ends as ABORTED.
        monitor.putExtra(MSG_KEY_CANCELLED, reason);

        // Now try to abort/close all urls connections associated with the request to cancel network
        // connectivity issues instantly...
        final Collection<RemoteConnection> cons = mConnections.get(id);
        if (cons != null) {
          for (final RemoteConnection con : cons) {
            con.abort();

            if (Log.isLoggable(TAG, Log.DEBUG)) {
              Log.d(TAG, "[" + id + "] Connection aborted due cancel request");
            }
          }
        }

      }
    }
  }

  /**
   * Reports true only while the request is still in mRequests and carries a cancel reason.
   */
  public boolean isCancelled(final String id) {
    synchronized (this) {
      final Message msg = mRequests.get(id);
      if (msg != null) {
        final ProgressMonitor monitor = (ProgressMonitor) msg.obj;
        return (monitor.getSerializableExtra(MSG_KEY_CANCELLED) != null);
      }
    }

    return false;
  }

  /**
   * Returns quietly when no reason is set. Otherwise it publishes the reason as the status,
   * deletes files only for ABORTED, notifies, and throws to unwind the worker. For example, a
   * pause mid-download leaves request.dat and download.dat in place, so isPaused turns true once
   * the worker has removed the id.
   */
  private void handleCancelled(final RequestHandle handle, final ProgressMonitor monitor) throws RequestCancelledException {
    final RequestStatus reason = (RequestStatus) monitor.getSerializableExtra(MSG_KEY_CANCELLED);
    if (reason == null) {
      return; // Request has not been cancelled...
    }

    // The status uses the same key as regular progress updates, so listeners see PAUSED or ABORTED
    // in place of the last phase.
    monitor.putExtra(MSG_KEY_STATUS, reason);

    // Note: Do not remove anything on pausing, to enable resuming later...
    switch (reason) {
      case ABORTED:
        cleanup(handle.getId(), true);
        break;
      default: // no cleanup of temporary data...
    }

    monitor.fireNotification(true);
    throw new RequestCancelledException();
  }

  public boolean isPaused(final String id) {
    // True for any saved request that is not in mRequests, which includes a handle that was
    // created but never started.
    return (!isQueued(id) && getRequestDataFile(id).isFile());
  }

  public boolean isQueued(final String id) {
    return mRequests.containsKey(id);
  }

  //------------------------------------------------------------------------------------------------
  // Package-private API to register/release active connections
  //------------------------------------------------------------------------------------------------

  void registerConnection(final String id, final RemoteConnection con) {
    synchronized (this) {
      final Collection<RemoteConnection> cons;
      if (mConnections.containsKey(id)) {
        cons = mConnections.get(id);
      } else {
        cons = new HashSet<>();
        mConnections.put(id, cons);
      }

      cons.add(con);
    }
  }

  /**
   * An empty set is dropped, so mConnections only holds ids that have live connections.
   */
  void releaseConnection(final String id, final RemoteConnection con) {
    synchronized (this) {
      final Collection<RemoteConnection> cons = mConnections.get(id);
      if (cons == null) {
        Log.w(TAG, "Trying to release a not registered connection for handle: id=" + id);
        return;
      }

      if (!cons.remove(con)) {
        Log.w(TAG, "Trying to release a not registered connection for handle: id=" + id);
        return;
      }

      if (cons.isEmpty()) {
        mConnections.remove(id);
      }
    }
  }

  //------------------------------------------------------------------------------------------------
  // Request processing
  //------------------------------------------------------------------------------------------------

  @Override
  public boolean handleMessage(final Message msg) {
    final String id;
    final RequestHandle handle;
    final ProgressMonitor monitor;
    final boolean resume;

    synchronized (this) {
      final Bundle data = msg.getData();
      handle = (RequestHandle) data.get(MSG_KEY_DATA);
      resume = data.getBoolean(MSG_KEY_RESUME);

      id = handle.getId();
      monitor = (ProgressMonitor) msg.obj;
      monitor.putExtra(MSG_KEY_DATA, handle);

      try {
        handleCancelled(handle, monitor);
      } catch (RequestCancelledException e) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "Skip cancelled request: " + id);
        }

        // In this early exit, the id must be removed here because the finally block below is not
        // reached.
        mRequests.remove(id);
        return true; // Request has already been cancelled...
      }
    }

    Log.i(TAG, "[" + id + "] Processing request: " + handle.getRequestMethod() + " " + handle.getUrl());
    // START goes out with progress and total of 0, which leaves the monitor's total and worked
    // count unchanged.
    sendProgressCallback(RequestStatus.START, 0, 0, monitor);

    try {
      try {
        performRequest(handle, resume, monitor);
        Log.i(TAG, "[" + id + "] Request completed successfully");
      } catch (ConnectTimeoutException | SocketTimeoutException | SocketException | SSLException | UnknownHostException e) {
        // A failure caused by cancel aborting the connection is turned back into a cancellation.
        // handleCancelled throws, and the outer catch receives that exception instead of an error
        // status.
        if (isCancelled(id)) {
          handleCancelled(handle, monitor);
        }

        Log.e(TAG, "[" + id + "] Error while processing request because of connection problems: " + e.getMessage(), e);
        sendProgressCallback(RequestStatus.ERROR_CONNECTION, -1, -1, monitor);

        monitor.fireNotification(true);
      } catch (IOException e) {
        // An aborted connection may fail with a plain I/O error as well.
        if (isCancelled(id)) {
          handleCancelled(handle, monitor);
        }

        final Throwable cause = e.getCause();
        // Matched by simple class name rather than by type, so any cause whose class is named
        // ErrnoException counts as a storage error.
        if (cause != null && cause.getClass().getSimpleName().equals("ErrnoException")) {
          // 507: Insufficient storage
          monitor.errorCode(UpdateHandler.ERROR_CODE_NOT_ENOUGH_STORAGE_SPACE);
        }

        Log.e(TAG, "[" + id + "] Error while processing request: " + e.getMessage(), e);
        // Other I/O failures discard all request data, so the request can neither be resumed nor
        // queued again.
        cleanup(id, true);
        sendProgressCallback(RequestStatus.ERROR, -1, -1, monitor);
      } catch (RequestCancelledException e) {
        // Rethrown so that the generic Exception branch below cannot report a cancellation as an
        // error.
        throw e; // already handled and notified
      } catch (Exception e) {
        if (isCancelled(id)) {
          handleCancelled(handle, monitor);
        }

        Log.e(TAG, "[" + id + "] Error while processing request: " + e.getMessage(), e);
        cleanup(id, true);
        sendProgressCallback(RequestStatus.ERROR, -1, -1, monitor);
      }
    } catch (RequestCancelledException e) {
      Log.i(TAG, "[" + id + "] Request cancelled successfully");
    } finally {
      synchronized (this) {
        // Removing the id in finally lets the same id be queued again after success, error or
        // cancellation.
        mRequests.remove(id);
      }
    }

    return true;
  }

  /**
   * A value of -1 for progress or max, or null for reason, leaves that part of the monitor
   * unchanged.
   */
  private void sendProgressCallback(
      final RequestStatus reason, final long progress, final long max, final ProgressMonitor monitor
  ) {
    if (reason != null) {
      monitor.putExtra(MSG_KEY_STATUS, reason);
    }

    if (max != -1) {
      monitor.setTotal(max);
    }

    if (progress != -1) {
      monitor.worked(progress);
    }

    // Asks for a full notification when a total or status is set, at the start, or at completion.
    // A per-chunk update with a null reason and max of -1 passes true only if getWorked is 0 or
    // equals getTotal.
    boolean state = (max != -1 || reason != null || monitor.getWorked() == 0 || monitor.getWorked() == monitor.getTotal());
    monitor.fireNotification(state);
  }

  /**
   * Errors are only logged, never thrown. With removeAll false, every entry except download.dat is
   * deleted, and the directory goes only if it ends up empty.
   */
  private void cleanup(final String id, final boolean removeAll) {
    final File dir = getRequestDataDir(id);
    if (dir.exists()) {
      if (removeAll) {
        try {
          FileUtils.delete(dir);
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[" + id + "] Temporary request data deleted: " + dir);
          }
        } catch (Exception e) {
          Log.w(TAG, "[" + id + "] Unable to delete request data: " + dir);
        }
      } else {
        // Cleanup, but keep the downloaded data file
        final File[] list = dir.listFiles();
        if (list != null) {
          for (final File file : list) {
            if (!file.getName().equals(DOWNLOAD_DATA_FILE_NAME)) {
              try {
                FileUtils.delete(file);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                  Log.d(TAG, "[" + id + "] Temporary request data deleted: " + file);
                }
              } catch (Exception e) {
                Log.w(TAG, "[" + id + "] Unable to delete request data: " + file);
              }
            }
          }
        }

        // Delete directory if it is empty only (save to race conditions, when storing a file...)
        if (dir.list() == null || dir.list().length == 0) {
          dir.delete();
        }
      }
    }
  }

  /**
   * The connection is closed at the end of the try block, before the post-processor runs.
   * Cancellation is checked once before the connection is opened, then inside upload and download.
   */
  private void performRequest(
      final RequestHandle handle, final boolean resume, final ProgressMonitor monitor
  ) throws IOException, TommyException, RequestCancelledException {
    final String id = handle.getId();
    // PRE_PROCESS uses a total of 1, and upload later completes that single unit.
    sendProgressCallback(RequestStatus.PRE_PROCESS, 0, 1, monitor);

    // Uploads always start at offset 0, and only pure downloads look for a partial file.
    final boolean upload = handle.hasUploadableData();
    final long resumeAt;
    if (upload) {
      resumeAt = 0;

    } else {
      // Check resume of an earlier failed request
      resumeAt = checkResume(handle, resume);
    }

    // 1. Configure connection for upload and/or download

    handleCancelled(handle, monitor);

    try (final RemoteConnection con = new RemoteConnection(this, handle, true, upload, false, resumeAt, mConnectTimeout, mReadTimeout)){
      if (handle.isMultiPartUpload()) {
        // Multi-part upload
        con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

      } else if (handle.hasUploadableData()) {
        // Normal upload with the mime type of the upload source
        con.setRequestProperty("Content-Type", handle.getUploadSource().getMimeType());
      }

      con.connect();

      // 2. Upload data to server
      upload(handle, con, monitor);

      // Runs after the body is sent and before any response data is read.
      con.checkStatusCode();

      // 3. Download data from server
      download(handle, con, resumeAt, monitor);
    }

    // 4. Post-processing...
    sendProgressCallback(RequestStatus.POST_PROCESS, 0, 1, monitor);
    if (handle.getPostProcessor() != null) {
      handle.getPostProcessor().runProcessor(handle, monitor);
    }

    // This deletes request.dat but keeps download.dat, so afterwards the id is neither paused nor
    // loadable.
    cleanup(id, false);
    // Completes the single unit of work for the POST_PROCESS phase.
    sendProgressCallback(null, 1, -1, monitor);

    // 5. Send completed notification
    sendProgressCallback(RequestStatus.COMPLETE, 0, 0, monitor);
  }

  /**
   * Uses the size of the partial target as the offset. A value of 0 means a fresh start. Otherwise
   * the server must answer a probe with 206, or else the partial data is deleted and the download
   * restarts. For example, a 4000-byte partial file with a 206 reply yields a resumeAt of 4000.
   */
  private long checkResume(final RequestHandle handle, final boolean resume) {
    if (!resume) {
      return 0;
    }

    final String id = handle.getId();
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "[" + id + "] Check resuming earlier download");
    }

    final DownloadTarget target = handle.getDownloadTarget();
    final long resumeAt = target.getSize();
    if (resumeAt == 0) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "[" + id + "] No partial download found");
      }

      return 0;
    }

    // Any probe exception also counts as "not resumable", so a network error here discards the
    // partial file.
    if (resumeAvailable(handle, resumeAt)) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "[" + id + "] Resuming earlier download from position: " + resumeAt);
      }

      return resumeAt;

    } else {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "[" + id + "] Resuming not supported on server side");
      }

      // Resumption not available, clear partial file
      target.delete();
      return 0;
    }
  }

  /**
   * Opens a separate probe connection with fixed 10000 and 30000 timeouts instead of the
   * configured ones. The result is true only for HTTP 206.
   */
  private boolean resumeAvailable(final RequestHandle handle, final long resumeAt) {
    // 10 seconds timeout for checkout...
    try (final RemoteConnection con = new RemoteConnection(this, handle, false, false, true, resumeAt, 10000, 30000)) {
      con.connect();

      return (con.getStatusCode() == HttpURLConnection.HTTP_PARTIAL); // partial content with resume!
    } catch (Exception e) {
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "[" + handle.getId() + "] Error while checking resumable status: " + e.getMessage(), e);

      } else {
        Log.d(TAG, "[" + handle.getId() + "] Error while checking resumable status: " + e.getMessage());
      }

      return false;
    }
  }

  private void upload(
      final RequestHandle handle, final RemoteConnection con, final ProgressMonitor monitor
  ) throws IOException, TommyException, RequestCancelledException {
    // Without upload data, this completes the single PRE_PROCESS unit so the phase still finishes.
    if (!handle.hasUploadableData()) {
      sendProgressCallback(null, 1, -1, monitor);
      return;
    }

    final String id = handle.getId();

    // Closing this DataOutputStream also closes the connection's output stream, which ends the
    // request body.
    try (final DataOutputStream outputStream = new DataOutputStream(con.getOutputStream())) {
      handleCancelled(handle, monitor);

      // Send all multi-part parameters first...
      final Map<String, String> mpParams = handle.getMultipartParameters();
      if (mpParams != null && !mpParams.isEmpty()) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "[" + id + "] Uploading multipart parameters...");
        }

        for (final Map.Entry<String, String> entry : mpParams.entrySet()) {
          handleCancelled(handle, monitor);

          // Each parameter becomes one part: --BOUNDARY, a Content-Disposition line with the UTF-8
          // name, a text/plain line, a blank line, then the UTF-8 value.
          outputStream.writeBytes(TWO_HYPHENS);
          outputStream.writeBytes(BOUNDARY);
          outputStream.writeBytes(CRLF);

          // writeBytes keeps only the low byte of each char, so fixed header text, the boundary
          // and the MIME type must be ASCII. Names and values go through write with UTF-8 instead.
          outputStream.writeBytes("Content-Disposition: form-data; name=\"");
          outputStream.write(entry.getKey().getBytes(StandardCharsets.UTF_8));
          outputStream.writeBytes("\"");
          outputStream.writeBytes(CRLF);

          outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8");
          outputStream.writeBytes(CRLF);

          outputStream.writeBytes(CRLF);
          outputStream.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
          outputStream.writeBytes(CRLF);
          outputStream.flush();
        }
      }

      // Then send the data
      final UploadSource source = handle.getUploadSource();
      if (source != null) {
        if (handle.isMultiPartUpload()) {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[" + id + "] Uploading file '" + source.getName() + "'...");
          }

          outputStream.writeBytes(TWO_HYPHENS);
          outputStream.writeBytes(BOUNDARY);
          outputStream.writeBytes(CRLF);

          outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"");
          outputStream.write(source.getName().getBytes(StandardCharsets.UTF_8));
          outputStream.writeBytes("\"");
          outputStream.writeBytes(CRLF);

          outputStream.writeBytes("Content-Type: ");
          outputStream.writeBytes(source.getMimeType());
          outputStream.writeBytes(CRLF);

          outputStream.writeBytes("Content-Transfer-Encoding: binary");
          outputStream.writeBytes(CRLF);
          outputStream.writeBytes(CRLF);

        } else {
          if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[" + id + "] Uploading data...");
          }
        }

        final long total = source.getLength();
        final byte[] buf = new byte[16 * 1024]; // 16 KB

        try (final InputStream is = source.getInputStream()) {
          // This closes the PRE_PROCESS unit, then switches to UPLOAD with the source length as
          // the total.
          sendProgressCallback(null, 1, -1, monitor);
          sendProgressCallback(RequestStatus.UPLOAD, 0, total, monitor);

          // The loop ends on 0 or -1 from read. Cancellation is checked before each chunk of at
          // most 16 KB is written.
          for (int read; (read = is.read(buf)) > 0; ) {
            handleCancelled(handle, monitor);
            outputStream.write(buf, 0, read);

            sendProgressCallback(null, read, -1, monitor);
          }
        }

        if (handle.isMultiPartUpload()) {
          // Ends the file part's content before the closing delimiter.
          outputStream.writeBytes(CRLF);
        }
      } else {
        sendProgressCallback(null, 1, -1, monitor);
      }

      // Add closing boundary for multi part upload
      if (handle.isMultiPartUpload()) {
        // The trailing -- after the boundary marks the end of the multipart body.
        outputStream.writeBytes(TWO_HYPHENS);
        outputStream.writeBytes(BOUNDARY);
        outputStream.writeBytes(TWO_HYPHENS);
        outputStream.writeBytes(CRLF);
      }
    }
  }

  private void download(
      final RequestHandle handle, final RemoteConnection con, final long resumeAt, final ProgressMonitor monitor
  ) throws IOException, RequestCancelledException {
    final String id = handle.getId();
    final DownloadTarget downloadTarget = handle.getDownloadTarget();
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "[" + id + "] Downloading data...");
    }

    // With a known length the progress total is resumeAt + length. For example, resumeAt 4000 and
    // length 6000 give a total of 10000, with 4000 already counted as worked.
    final long length = con.getContentLength();
    // The MIME type is taken from the response before any body bytes are read.
    downloadTarget.setMimeType(con.getMimeType());

    // Send status update for download
    if (length > 0) {
      sendProgressCallback(RequestStatus.DOWNLOAD, resumeAt, resumeAt + length, monitor);
    } else {
      // With an unknown length the total is 1, and a single unit of work is added after the loop.
      sendProgressCallback(RequestStatus.DOWNLOAD, 0, 1, monitor);
    }

    final File dataFile = new File(getRequestDataDir(id), DOWNLOAD_DATA_FILE_NAME);
    dataFile.getParentFile().mkdirs();

    try (
      final InputStream stream = con.getInputStream();
      final OutputStream output = downloadTarget.getOutputStream(dataFile, resumeAt > 0)
    ) {
      save(handle); // also prevent deletion of the directory (save to race condition) as well as the data-file!
      handleCancelled(handle, monitor);

      int read;
      final byte[] data = new byte[16 * 1024];
      while ((read = stream.read(data)) > 0) {
        output.write(data, 0, read);

        if (length > 0) {
          sendProgressCallback(null, read, -1, monitor);
        }

        // Checked after each chunk is written, so a cancel stops the transfer within one 16 KB
        // read.
        handleCancelled(handle, monitor);
      }
    }

    if (length <= 0) {
      //When the length is known, the callbacks above had already triggered the worked() for one unit of work.
      //However, if the length is unknown (== -1), we need to trigger one unit of work here to ensure
      //progress does not freeze, thereby giving the impression that already an error occurred.
      sendProgressCallback(null, 1, -1, monitor);
    }
  }
}
