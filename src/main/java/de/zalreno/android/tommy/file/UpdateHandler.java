package de.zalreno.android.tommy.file;

import android.app.Application;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.component.Components;
import de.zalreno.android.commons.progress.DefaultProgressMonitor;
import de.zalreno.android.commons.progress.ProgressMessage;
import de.zalreno.android.commons.progress.ProgressMessageReceiver;
import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.CheckedObjectInputStream;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.commons.util.StreamUtils;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.file.batch.ResourceUpdateBatch;
import de.zalreno.android.tommy.file.remote.DownloadTarget;
import de.zalreno.android.tommy.file.remote.FileSource;
import de.zalreno.android.tommy.file.remote.PostProcessor;
import de.zalreno.android.tommy.file.remote.RemoteManager;
import de.zalreno.android.tommy.file.remote.RequestHandle;
import de.zalreno.android.tommy.file.remote.RequestMethod;
import de.zalreno.android.tommy.file.remote.RequestStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Handler for the incremental update of the application resources.
 */
@Component
@Singleton
public class UpdateHandler implements ProgressMessageReceiver {

	private static final String TAG = "UpdateHandler";

	private static final String TASK_PREPARE = "PREPARE";
	private static final String TASK_REQUEST = "REQUEST";
	private static final String TASK_PROCESS = "PROCESS";

	private static final String STATUS_FINISHED = "COMPLETE";
	private static final String STATUS_CANCELLED = "CANCELLED";
	private static final String STATUS_CONNECTION_ERROR = RequestStatus.ERROR_CONNECTION.name();
	private static final String STATUS_ERROR = RequestStatus.ERROR.name();

	public static final String KEY_UPDATE_AVAILABLE = "updateAvailable";
	public static final String KEY_UPDATE_TS = "updateTs";
	public static final String KEY_UPDATE_CANCELLABLE = "cancellable";

	public static final String KEY_DOWNLOAD_SIZE = "downloadSize";
	public static final String KEY_NOT_ENOUGH_STORAGE_SPACE = "notEnoughStorageSpace";
	private static final String KEY_UPDATE_DATA = "updateData";

    /**
     * The same number as the HTTP status Insufficient Storage; it is sent as the error code when
     * the database runs full.
     */
    public static final int ERROR_CODE_NOT_ENOUGH_STORAGE_SPACE = 507;

    private static final String STATUS_FILE = "status.dat";
	private static final String UPDATE_BASE_DIR = "update";

	static final String MSG_KEY_STATUS = "status";
	static final String KEY_CONTEXT = "context";

	static final String CONTEXT_PREPARE  = "prepare";
	static final String CONTEXT_PERFORM  = "perform";

	/** Update status */
	public static enum Status {
		/** All resources are up to date, no update data has to be applied. */
		OK,
		/** A preparation is currently running. */
		PREPARING,
		/** A prepared update is ready to be applied. */
		PREPARED,
		/** The incremental update is currently applying changes. */
		APPLYING,
		/** The handler has a critical state, an unfinished update has to be rollbacked. */
		CRITICAL
	}

    /** Listeners which has to be notified of a finished update */
    private final Set<UpdateFinishedListener> mUpdateFinishedListeners;

	/** Local file service */
	private final FileService mFileService;

	/** Current FileMapIO service */
	private final FileMapIO mFileMapIO;

	/** Remote manager for loading update data path */
	private final RemoteManager mRemoteManager;

	/** Main directory for update data files */
	private final File mUpdateDir;

	/**
	 * Constructor.
	 *
	 * @param application The application instance.
	 * @param fileService Local file service.
	 * @param fileMapIO Local file store i/o.
	 * @param remoteManager Remote manager for managing download.
	 */
	@Inject
	UpdateHandler(Application application,
				  FileService fileService,
				  @Named("JSON") FileMapIO fileMapIO,
				  RemoteManager remoteManager) {
		mFileService = fileService;
		mFileMapIO = fileMapIO;
		mRemoteManager = remoteManager;

		mUpdateDir = application.getExternalFilesDir(UPDATE_BASE_DIR);

        mUpdateFinishedListeners = new CopyOnWriteArraySet<>();
	}

	/**
	 * Get the current update status.
	 *
	 * @return Returns {@link Status.OK} if no status has been stored, otherwise the stored
	 * status. If the stored status cannot be read {@link Status.CRITICAL} is returned.
	 */
	public synchronized Status getStatus() {
		// No status file means no update is in progress. clean() deletes the whole update
		// directory, which returns the status to OK.
		File statusFile = new File(mUpdateDir, STATUS_FILE);
		if (!statusFile.exists()) {
			return Status.OK;
		}

		Status status;
		// The update directory lies in the shared external storage: only a status is read.
		try (ObjectInputStream input = new CheckedObjectInputStream(new BufferedInputStream(
				new FileInputStream(statusFile)), Status.class, Enum.class)) {
			status = (Status)input.readObject();
		} catch (Exception e) {
			Log.e(TAG, "Unknown update status", e);
			status = Status.CRITICAL;
		}

		return status;
	}

    public void addUpdateFinishedListener(UpdateFinishedListener updateFinishedListener) {
        mUpdateFinishedListeners.add(updateFinishedListener);
    }

    public boolean removeUpdateFinishedListener(UpdateFinishedListener updateFinishedListener) {
        return mUpdateFinishedListeners.remove(updateFinishedListener);
    }

	/**
	 * Get the file map timestamp of a resumable update.
	 *
	 * @return if the current process is a update resuming process {@code not null} is returned. If
	 * a resuming is not possible {@code null} is returned.
	 */
	public synchronized Long getResumableStatus() {
		// Only PREPARED and APPLYING have stored update data that can be resumed. The value
		// returned is the timestamp of the new file map.
		switch (getStatus()) {
			case PREPARED:
			case APPLYING:
				try {
					UpdateData data = UpdateData.load(mUpdateDir);
					return data.getNewFileMapTs();
				} catch (Exception e) {
					Log.e(TAG, "Unknown update status", e);
					return null;
				}
			default:
				return null;
		}
	}

	/**
	 * The modification timestamp of the current resources.
	 *
	 * @return Returns the timestamp or {@code -1} if no valid resources are available.
	 */
	public long getTimestamp() {
		long timestamp;
		try (ResourceStorageEditor editor = mFileService.createResourceStorageEditor()) {
			try (InputStream input = editor.readFileMap()) {
				AtomicReference<Long> timestampRef = new AtomicReference<>((long)-1);
				// Only the timestamp is wanted here; file entries are ignored. If no timestamp is
				// parsed, the result stays at -1.
				mFileMapIO.parse(input, new FileMapIO.FileMapParseCallback() {

					@Override
					public boolean onTimestampParsed(long value) throws ParseException {
						timestampRef.set(value);
						return false;
					}

					@Override
					public boolean onFileEntryParsed(String path, String hash, long size)
							throws ParseException {
						return true;
					}
				});

				timestamp = timestampRef.get();
			}
		} catch (FileNotFoundException e) {
			timestamp = -1;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			timestamp = -1;
		}

		return timestamp;
	}

	/**
	 * Prepares an incremental update of a locally installed application. This method does not
	 * perform a real update, but load the required update data from an update server.
	 *
	 * The preparation has two steps. First, the update file map will be downloaded. Based on this
	 * file map, the required update actions are computed: download new or changed files and
	 * remove files which are no longer part of the file map.
	 *
	 * After the preparation has finished the {@link perform} method can be called for starting
	 * the real update. The progress monitor of the prepare progress can be used for download or
	 * update status indication.
	 *
	 * @param updateUrl URL of the update server.
	 * @param headers Headers which is send at the download request.
	 * @param postData Post data which is send at the download request.
	 * @param progressMonitor Progress monitor, which can be used for download indication or state
	 *                        information about the update process.
	 */
	public synchronized void prepare(String updateUrl,
									 Map<String, String> headers,
									 Map<String, String> postData,
									 ProgressMonitor progressMonitor) {

		if (updateUrl == null) {
			throw new IllegalArgumentException("The URL is null.");
		}
		if (progressMonitor == null) {
			throw new IllegalArgumentException("The progress monitor is null.");
		}

		// Only one update at a time: any stored status other than OK rejects a new preparation.
		if (getStatus() != Status.OK) {
			throw new IllegalStateException("The handler is already in updating.");
		}

		RequestHandle requestHandle;
		progressMonitor.putExtra(KEY_UPDATE_CANCELLABLE, true)
				.setTotal(2)
				.working(TASK_PREPARE)
				.fireNotification(true);

		Log.i(TAG, "Preparing incremental update...");
		try {
			// cleanup of old preparation
			FileUtils.delete(mUpdateDir);
			mUpdateDir.mkdirs();

			// prepare update data
			UpdateData data = new UpdateData(mUpdateDir);
			data.save();

			// PREPARING is written only after the empty UpdateData exists on disk, so cancel() and
			// clean() can always load it while preparing.
			setStatus(Status.PREPARING);

			progressMonitor.putExtra(KEY_UPDATE_DATA, data)
					.worked(1)
					.fireNotification(false);

			// prepare download of the file map
			requestHandle = mRemoteManager.createDownloadHandle(RequestMethod.GET, updateUrl,
					headers, postData, new UpdatePostProcessor());
			// The handle id is saved before the request starts, so cancel() and clean() can abort
			// a download that is still running.
			data.setDownloadHandle(requestHandle.getId());
			data.save();

			// start download
			ProgressMonitor requestMonitor = new UpdateProgressMonitor(this, progressMonitor);
			requestMonitor.putExtra(KEY_CONTEXT, CONTEXT_PREPARE);
			progressMonitor.worked(1).fireNotification(true);
			progressMonitor.working(TASK_REQUEST)
					.setTotal(1)
					.fireNotification(true);
			mRemoteManager.start(requestHandle.getId(), requestMonitor);
		} catch (Exception e) {
			Log.e(TAG, "Error while incremental update preparation.", e);

			progressMonitor.error(e).setFinished(STATUS_ERROR).fireNotification(true);
		}
	}

	/**
	 * Performs an incremental update of a locally installed application.
	 *
	 * The download set contains all files, which are new or updated.
	 *
	 * @param updateUrl URL of the update server.
	 * @param headers HTTP headers.
	 * @param progressMonitor Progess monitor for download and status messages.
	 */
	public void perform(String updateUrl,
						Map<String, String> headers,
						Map<String, String> postData,
						ProgressMonitor progressMonitor) {
		perform(updateUrl, headers, postData, true, progressMonitor);
	}

	/**
	 * Performs an incremental update of a locally installed application.
	 *
	 * The download set contains all files, which are new or updated. A previously started
	 * download is resumed if possible.
	 *
	 * @param updateUrl URL of the update server.
	 * @param headers HTTP headers.
	 * @param upload Indicates that the handle should start a upload request (of the download file
	 *               map) or a GET request.
	 * @param progressMonitor Progess monitor for download and status messages.
	 */
	public synchronized void perform(String updateUrl,
									 Map<String, String> headers,
									 Map<String, String> postData,
									 boolean upload,
									 ProgressMonitor progressMonitor)
	{
		if (updateUrl == null) {
			throw new IllegalArgumentException("The URL is null.");
		}
		if (progressMonitor == null) {
			throw new IllegalArgumentException("The progress monitor is null.");
		}

		Status status = getStatus();
		// APPLYING is accepted as well, so an interrupted apply can be started again without a new
		// download.
		if (status != Status.PREPARED && status != Status.APPLYING) {
			throw new IllegalStateException("The handler is not prepared for performing an update.");
		}

		RequestHandle handle;
		progressMonitor.putExtra(KEY_UPDATE_CANCELLABLE, true)
				.setTotal(2)
				.working(TASK_PREPARE)
				.fireNotification(true);

		Log.i(TAG, "Applying incremental application update...");
		try {
			UpdateData data = UpdateData.load(mUpdateDir);
			progressMonitor.putExtra(KEY_UPDATE_DATA, data)
					.worked(1)
					.fireNotification(false);

			// Download only from PREPARED with files to fetch. An APPLYING status, or a prepared
			// update with nothing to download, goes straight to applying with a null zip source.
			if (status == Status.PREPARED && data.getDownloadFilesCount() > 0) {
				ProgressMonitor requestMonitor = new UpdateProgressMonitor(this, progressMonitor);
				requestMonitor.putExtra(KEY_CONTEXT, CONTEXT_PERFORM);

				if (data.getDownloadHandle() != null) {
					if (Log.isLoggable(TAG, Log.DEBUG)) {
						Log.d(TAG, "Resuming files from update server...");
					}

					try {
						// resume download
						progressMonitor.worked(1).fireNotification(true);
						progressMonitor.working(TASK_REQUEST)
								.setTotal(1)
								.fireNotification(true);
						mRemoteManager.resume(data.getDownloadHandle(), requestMonitor);
						return;
					} catch (IllegalArgumentException e) {
						Log.d(TAG, "Resume failed", e);

						progressMonitor.setTotal(2)
								.working(TASK_PREPARE)
								.fireNotification(true);
					}
				}

				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "Downloading files from update server...");
				}

				if (upload) {
					FileSource source = new FileSource(data.getDownloadFileMapFile(),
							"application/json");

					handle = mRemoteManager.createUploadHandle(updateUrl, headers, postData, source,
							new UpdatePostProcessor());
				} else {
					handle = mRemoteManager.createDownloadHandle(RequestMethod.GET, updateUrl,
							headers, postData, new UpdatePostProcessor());
				}

				data.setDownloadHandle(handle.getId());
				data.save();

				// start download
				progressMonitor.worked(1).fireNotification(true);
				progressMonitor.working(TASK_REQUEST)
						.setTotal(1)
						.fireNotification(true);
				mRemoteManager.start(handle.getId(), requestMonitor);
			} else { // no download necessary
				progressMonitor.worked(1).fireNotification(true);
				performUpdateTodos(null, progressMonitor);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error while performing the incremental update.", e);

			progressMonitor.error(e).setFinished(STATUS_ERROR).fireNotification(true);
		}
	}

	/**
	 * Rollback an unfinished update.
	 *
	 * @param progressMonitor Progress monitor for status messages.
	 */
	public synchronized void rollback(ProgressMonitor progressMonitor) {
		if (progressMonitor == null) {
			throw new IllegalArgumentException("The progress monitor is null.");
		}

		Log.i(TAG, "Performing rollback of incremental application update...");

		Status status = getStatus();
		try {
			// PREPARING, PREPARED and CRITICAL changed no resources yet, so discarding temporary
			// data is enough. Only APPLYING needs the file batch undone.
			switch (status) {
				case PREPARING:
				case PREPARED:
				case CRITICAL:
					clean();
					break;
				case APPLYING:
					progressMonitor.setTotal(1)
							.working(TASK_PROCESS)
							.fireNotification(true);

					UpdateData data = UpdateData.load(mUpdateDir);
					ResourceUpdateBatch batch = null;
					try {
						batch = ResourceUpdateBatch.Builder.load(data.getFileOperations().getBackupDir());
					} catch (IOException e) {
						// continue without undo if no backup can be loaded
					}

					if (batch != null) {
						if (Log.isLoggable(TAG, Log.DEBUG)) {
							Log.d(TAG, "Undo file updates...");
						}

						// Two steps besides the undo: this worked(1) and the one after clean().
						// With 5 rollback steps the total is 7.
						progressMonitor.setTotal(batch.getRollbackWorkingSteps() + 2)
								.worked(1)
								.fireNotification(true);
						// The resources were never committed: only the files need undoing.
						try (ResourceStorageEditor editor = mFileService.createResourceStorageEditor()) {
							batch.rollback(progressMonitor, mFileService, editor);
						}
					} else { // nothing to undo
						progressMonitor.setTotal(2)
								.worked(1)
								.fireNotification(true);
					}

					try {
						clean();
					} catch (TommyException e) {
						Log.e(TAG, "Error while update cleanup.", e);
					}

					progressMonitor.worked(1).fireNotification(true);

					Log.i(TAG, "Rollback of incremental application update succeeded.");
					break;
				// Nothing to roll back; no finished notification is fired in this case.
				case OK:
					return;
			}

			Log.i(TAG, "Rollback of incremental application succeeded.");

			progressMonitor.setFinished(STATUS_FINISHED).fireNotification(true);
		} catch (Exception e) {
			Log.e(TAG, "Error while performing the rollback of the incremental update.", e);
			progressMonitor.error(e).setFinished(STATUS_ERROR).fireNotification(true);
		}
	}

	/**
	 * Cancel updating process prematurely.
	 *
	 * @return Returns {@code true} if the cancel was successful.
	 */
	public synchronized boolean cancel() {
		Status status = getStatus();
		switch (status) {
			case OK:
			case CRITICAL:
				return false;
			case APPLYING:
				// the update is already being applied, it can no longer be cancelled
				return false;
		}

		try {
			// During preparation the request is aborted and its handle forgotten. In the prepared
			// state it is only paused, so the kept handle lets perform() resume the download.
			if (status == Status.PREPARING) {
				// preparation is running, abort the request

				UpdateData data = UpdateData.load(mUpdateDir);
				String handle = data.getDownloadHandle();
				if (handle != null) {
					mRemoteManager.abort(handle);
				}

				data.setDownloadHandle(null);
				data.save();
			} else {
				String handle = UpdateData.load(mUpdateDir).getDownloadHandle();
				if (handle != null) {
					// the update is pausable
					mRemoteManager.pause(handle);
				}
			}

			return true;
		} catch (Exception e) {
			Log.e(TAG, "Unable to cancel update process", e);
			return false;
		}
	}

	/**
	 * Cleanup all temporary data, which is created during an update preparation or update.
	 */
	public synchronized void clean() throws TommyException {

		Log.i(TAG, "Cleaning temporary incremental application update data");

		try {

			// Failures while loading or deleting the update data are only logged, so the editor
			// cleanup and directory deletion below still run.
			try {
				UpdateData data = UpdateData.load(mUpdateDir);

				String handle = data.getDownloadHandle();
				if (handle != null) {
					mRemoteManager.abort(handle);
				}

				DownloadTarget downloadedData = data.getDownloadedData();
				if (downloadedData != null) {
					downloadedData.delete();
				}

				DownloadTarget filemap = data.getDownloadedFileMap();
				if (filemap != null) {
					filemap.delete();
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}

			try (ResourceStorageEditor editor = mFileService.createResourceStorageEditor()) {
                editor.cleanup();
			}
			FileUtils.delete(mUpdateDir);

		} catch (Exception e) {
			throw new TommyException("Error while cleaning temporary update data.", e);
		}
	}

    /**
     * Logs the error, then runs clean(); a failing cleanup is logged, not thrown. It is used
     * before error notifications so that a failed step leaves no temporary data behind. An update
     * that failed while applying keeps its status and backups instead, so rollback() can undo it.
     */
    public void caughtCleanExecution(String logString, Exception e) {
        Log.e(TAG, logString != null ? logString : "", e);

        if (getStatus() == Status.APPLYING) {
            return;
        }
        try {
            this.clean();
        } catch (TommyException cleanupException) {
            Log.e(TAG, "Error while update cleanup.", cleanupException);
        }
    }

    /**
	 * Post processing of the {@link prepare} method. The provided file map will be parsed and
	 * compared with the local file map. From the comparison results only files will be downloaded,
	 * that are not in the current file map or the checksum does not equals.
	 *
	 * @param updateFileMap Downloaded update file map.
	 * @param callbackMonitor Callback progress monitor for status messages.
	 */
	synchronized void postProcessPrepareUpdate(DownloadTarget updateFileMap,
											   ProgressMonitor callbackMonitor) {
		callbackMonitor.working(TASK_PROCESS)
				.setTotal(1)
				.fireNotification(true);

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Computing update operations...");
		}

		try {
			// This is the UpdateData instance that prepare() put into the callback monitor.
			UpdateData data = (UpdateData)callbackMonitor.getSerializableExtra(KEY_UPDATE_DATA);
			// The handle is cleared and the downloaded map saved before computing. If computing
			// fails, clean() can still find and delete the downloaded map.
			data.setDownloadHandle(null);
			data.setDownloadedFileMap(updateFileMap);
            data.save();

			computeUpdateTodos(updateFileMap, data);

			int downloadCount = data.getDownloadFilesCount();
			long downloadSize = data.getDownloadFilesSize();

			data.save();

			// PREPARED is stored even when no update is available; callers read
			// KEY_UPDATE_AVAILABLE to tell the two apart.
			setStatus(Status.PREPARED);

			int fileOperationsCount = data.getFileOperations().getSize();
			// Removals alone count as an update, even with zero downloads.
			boolean updateAvailable = downloadCount > 0 || fileOperationsCount > 0;
			boolean isEnoughStorageSpace = isEnoughSpaceAvailable(downloadSize);

			callbackMonitor.putExtra(KEY_UPDATE_AVAILABLE, updateAvailable)
					.putExtra(KEY_DOWNLOAD_SIZE, downloadSize)
					.putExtra(KEY_UPDATE_TS, data.getNewFileMapTs())
					.putExtra(KEY_NOT_ENOUGH_STORAGE_SPACE, !isEnoughStorageSpace);

			Log.i(TAG, "Update preparation finished (download files: " + downloadCount + " ("
					+ downloadSize + " bytes); file operations: "  + fileOperationsCount + "; "
					+ "enough storage space on device: " + isEnoughStorageSpace +")");

			callbackMonitor.worked(1)
					.setFinished(STATUS_FINISHED)
					.fireNotification(true);
		} catch (Exception e) {
            caughtCleanExecution("Error while update preparation.", e);
			callbackMonitor.error(e).setFinished(STATUS_ERROR).fireNotification(true);
		}
	}

	/**
	 * Build update operations for downloading and updating the application resources.
	 *
	 * @param fileMapSource Downloaded FileMap of the update server.
	 * @param data Storage for the update operations.
	 */
	private void computeUpdateTodos(DownloadTarget fileMapSource, final UpdateData data)
			throws IOException {

		final Map<String, String> currentFileMap = new HashMap<>();
		try (ResourceStorageEditor editor = mFileService.createResourceStorageEditor();
			 InputStream input = editor.readFileMap()) {
			mFileMapIO.parse(input, new FileMapIO.FileMapParseCallback() {

				@Override
				public boolean onTimestampParsed(long value) throws ParseException {
					return true;
				}

				@Override
				public boolean onFileEntryParsed(String path, String hash, long size)
						throws ParseException {
					currentFileMap.put(path, hash);
					return true;
				}
			});
		} catch (Exception e) {
			// continue with the entries read so far
		}

		try (FileMapSyncHandler handler = new FileMapSyncHandler(
					currentFileMap, mFileMapIO, data);
			 InputStream input = fileMapSource.getInputStream()) {

			mFileMapIO.parse(input, handler);
		}
	}

	/**
	 * Performs the real file update. The provided zipped file of updated resources will be unpacked
	 * and all update operations will be executed.
	 *
	 * The method requires an update preparation provided by {@link prepare}. After the update
	 * the temporary update data is cleaned up.
	 *
	 * @param zipSource Zipped resources with file updates.
	 * @param callbackMonitor Callback progress monitor for status messages.
	 */
	synchronized void performUpdateTodos(DownloadTarget zipSource,
										 ProgressMonitor callbackMonitor) {
		// Cleared before the status becomes APPLYING, so the UI stops offering cancel while files
		// are changed.
		callbackMonitor.putExtra(KEY_UPDATE_CANCELLABLE, false)
					.working(TASK_PROCESS)
					.setTotal(1)
					.fireNotification(true);

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Performing file update...");
		}

		try {
			UpdateData data = (UpdateData)callbackMonitor.getSerializableExtra(KEY_UPDATE_DATA);
			data.setDownloadHandle(null);
			data.save();

			ResourceUpdateBatch.Builder fileOperations = data.getFileOperations();
			// zipSource is null on the no-download path from perform(); the unzip step is skipped
			// then.
			if (data.getDownloadFilesCount() > 0 && zipSource != null) {
				data.setDownloadedData(zipSource);
				fileOperations.unzip(zipSource, data.getDownloadFilesCount());
				data.save();
			}

			// APPLYING is written only after the unzip and its save, so an interruption before
			// this point still leaves PREPARED and the download can be retried. From here on,
			// cancel() refuses and rollback() undoes the file batch.
			setStatus(Status.APPLYING);

			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Updating files...");
			}

			ResourceUpdateBatch operations = fileOperations.build();

			// Four steps besides the batch: the worked(1) here, the editor opening, the file map
			// commit and the final finish. With 10 batch steps the total is 14.
			callbackMonitor.setTotal(operations.getWorkingSteps() + 4)
					.worked(1)
					.fireNotification(true);
			try (ResourceStorageEditor editor = mFileService.createResourceStorageEditor()) {
				callbackMonitor.worked(1).fireNotification(false);
				operations.perform(callbackMonitor, mFileService, editor);
				callbackMonitor.fireNotification(true);

				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "Processing update batch finished");
					Log.d(TAG, "Finalizing local resource update");
				}

				// The new file map is written only after all operations succeed, and commit()
				// comes last. A failure before this point keeps the old map in the editor.
				try (InputStream input = data.getDownloadedFileMap().getInputStream();
					 OutputStream output = editor.writeFileMap()) {
					StreamUtils.copy(input, output);
				}
				editor.commit();
				callbackMonitor.worked(1).fireNotification(false);
			}

            try {
                clean();
            } catch (TommyException e) {
                Log.e(TAG, "Error while update cleanup.", e);
            }

			Log.i(TAG, "Incremental update finished");

            // Each listener's failure is caught, so one listener cannot stop the others or the
            // final finished notification.
            for (UpdateFinishedListener listener : mUpdateFinishedListeners) {
                try {
                    listener.onUpdateFinished();
                } catch (Throwable e) {
                    Log.e(TAG, "An error occured while calling an UpdateFinishedListener", e);
                }
            }

			callbackMonitor.worked(1)
					.setFinished(STATUS_FINISHED)
					.fireNotification(true);
		} catch (SQLiteFullException e) {
            // A full database is reported with ERROR_CODE_NOT_ENOUGH_STORAGE_SPACE. Cleanup runs
            // before the error is fired.
            caughtCleanExecution("Error while applying incremental update.", e);
			callbackMonitor.error(e)
                    .errorCode(ERROR_CODE_NOT_ENOUGH_STORAGE_SPACE)
                    .setFinished(STATUS_ERROR)
                    .fireNotification(true);
		} catch (FileNotFoundException e) {
            caughtCleanExecution("Error while applying incremental update.", e);
			callbackMonitor.error(e).setFinished(STATUS_ERROR).fireNotification(true);
		} catch (Exception e) {
            caughtCleanExecution("Error while applying incremental update.", e);
                // Only a direct cause of exactly SQLiteFullException is matched here; subclasses
                // and deeper causes are not.
                if (e.getCause() != null && e.getCause().getClass().equals(SQLiteFullException.class)) {
            callbackMonitor.error(e).errorCode(ERROR_CODE_NOT_ENOUGH_STORAGE_SPACE)
                    .setFinished(STATUS_ERROR)
                    .fireNotification(true);
                } else
                    callbackMonitor.error(e)
                            .setFinished(STATUS_ERROR)
                            .fireNotification(true);
		}
	}

	/**
	 * Set the incremental update status.
	 *
	 * @param status Current update status.
	 */
	private void setStatus(Status status) throws IOException {
		// The directory may have been deleted by clean(), so it is created again before writing.
		mUpdateDir.mkdirs();

		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
				new FileOutputStream(new File(mUpdateDir, STATUS_FILE))))) {
			out.writeObject(status);
		}
	}

	@Override
	public void onProgressMessage(ProgressMonitor monitor, ProgressMessage msg) {
		// The cast assumes every request monitor sent to this receiver is an UpdateProgressMonitor
		// created in this class.
		ProgressMonitor callbackMonitor = ((UpdateProgressMonitor)monitor).getCallbackMonitor();

		RequestStatus status = RemoteManager.obtainStatus(msg);
		switch (status) {
			case DOWNLOAD:
				callbackMonitor.setTotal(msg.getTotal())
						.worked(msg.getWorked())
						.fireNotification(false);
				break;
			case ABORTED:
			// A pause is reported to the caller as cancellation, the same as an abort.
			case PAUSED:
				callbackMonitor.setFinished(STATUS_CANCELLED).fireNotification(true);
				break;
			case ERROR_CONNECTION:
				callbackMonitor.error(new IOException("Error while requesting update data."))
						.setFinished(STATUS_CONNECTION_ERROR)
						.fireNotification(true);
				break;
			case ERROR:
				callbackMonitor.error(new IOException("Error while requesting update data."))
                        .errorCode(msg.getExceptionCode())
						.setFinished(STATUS_ERROR)
						.fireNotification(true);
				break;
			default:
				try {
					msg.checkException();
				} catch (Exception e) {
					callbackMonitor.error(e).setFinished(STATUS_ERROR).fireNotification(true);
				}
		}
	}

    /**
     * Returns false whenever the storage editor cannot be opened or queried, so such errors are
     * reported as not enough space. The cast assumes the file service returns a
     * ResourceFileStorageEditor.
     */
    private boolean isEnoughSpaceAvailable(long updateFileSize) {
        boolean isEnoughSpace = false;

        try (ResourceFileStorage.ResourceFileStorageEditor editor
                     = (ResourceFileStorage.ResourceFileStorageEditor) this.mFileService.createResourceStorageEditor()) {
            isEnoughSpace = editor.isEnoughStorageSpaceForUpdate(updateFileSize);
        } catch (IOException e) {
            Log.e(TAG, "Error accessing resourceFileStorage: ", e);
        } catch (Exception e) {
            Log.e(TAG, "Error on auto-closable: ", e);
        }

        return isEnoughSpace;
    }

	/**
	 * Parse callback of the {@link FileMapIO}, which merges the current and the provided FileMap.
	 * For every new, changed or deleted file an update operation is recorded.
	 */
	private static class FileMapSyncHandler implements FileMapIO.FileMapParseCallback, AutoCloseable {

		/** Remaining files of the current local file map */
		private final Map<String, String> mCurrentFileMap;

		/** Update storage for cached update operations */
		private final UpdateData mUpdateData;

		/** Writer for the copy of the update file map */
		private final FileMapIO.FileMapWriter mFileMapWriter;

		private final boolean mDebugLog;

		FileMapSyncHandler(Map<String, String> currentFileMap, FileMapIO fileMapIO,
				UpdateData updateData)
				throws IOException {
			mCurrentFileMap = currentFileMap;
			mUpdateData = updateData;

			// The parent directory is created because prepare() starts from an empty update
			// directory.
			File downloadFileMap = mUpdateData.getDownloadFileMapFile();
			downloadFileMap.getParentFile().mkdirs();
			mFileMapWriter = fileMapIO.getFileMapWriter(new FileOutputStream(downloadFileMap), 0);

			mDebugLog = Log.isLoggable(TAG, Log.DEBUG);
		}

		@Override
		public boolean onTimestampParsed(long value) throws ParseException {
			try {
				mUpdateData.setNewFileMapTs(value);
				mFileMapWriter.write(value);
			} catch (IOException e) {
				throw new ParseException("Error while creating download FileMap: " + e.getMessage(), 0);
			}
			return true;
		}

		@Override
		public boolean onFileEntryParsed(String fileId, String hash, long size)
				throws ParseException {
			// Removing each matched entry leaves only local files that are absent from the update
			// map; close() turns those leftovers into removals. Unchanged files (same hash) are
			// neither written to the download map nor counted.
			String currentHash = mCurrentFileMap.remove(fileId);
			if (currentHash == null) { // new
				try {
					mFileMapWriter.write(fileId, hash, size);
				} catch (IOException e) {
					throw new ParseException("Error while creating download FileMap: " + e.getMessage(), 0);
				}
				mUpdateData.addDownload(size);
			} else if (!hash.equals(currentHash)) {
				if (mDebugLog) {
					Log.d(TAG, "Update TODO: download update: " + fileId);
				}
				try {
					mFileMapWriter.write(fileId, hash, size);
				} catch (IOException e) {
					throw new ParseException("Error while creating download FileMap: " + e.getMessage(), 0);
				}
				mUpdateData.addDownload(size);
			}

			return true;
		}

		/**
		 * Removals are recorded only on close, after all update entries have been matched.
		 * Remaining entries are removed only if the parse reached close with a complete map.
		 */
		@Override
		public void close() throws IOException {
			ResourceUpdateBatch.Builder builder = mUpdateData.getFileOperations();

			// remove every file of the current file map which is not part of the update file map
			for (String path : mCurrentFileMap.keySet()) {
				builder.removeFile(path);
			}
			if (mFileMapWriter != null) {
				mFileMapWriter.close();
			}
		}
	}

	/**
	 * Post processor for handling the post processing of {@link RequestHandle} of the update
	 * handler.
	 */
	static final class UpdatePostProcessor implements PostProcessor {

		private static final long serialVersionUID = -9174670718472986353L;

		@Override
		public void runProcessor(RequestHandle handle, ProgressMonitor monitor)
				throws TommyException {
			// The handler is looked up at run time, so this serializable processor does not store
			// a reference to it.
			UpdateHandler handler = Components.getComponents().getInstance(UpdateHandler.class);
			String context = monitor.getStringExtra(KEY_CONTEXT);

			// The context set on the request monitor decides the next step: compute the operations
			// after the map download, or apply them after the data download. Any other context
			// does nothing.
			switch (context) {
				case CONTEXT_PREPARE:
					handler.postProcessPrepareUpdate(handle.getDownloadTarget(),
							((UpdateProgressMonitor)monitor).getCallbackMonitor());
					break;
				case CONTEXT_PERFORM:
					handler.performUpdateTodos(handle.getDownloadTarget(),
							((UpdateProgressMonitor)monitor).getCallbackMonitor());
					break;
			}
		}
	}

	/**
	 * Progress monitor for the requests of the {@link RemoteManager}, which keeps the callback
	 * monitor of the update process.
	 */
	static final class UpdateProgressMonitor extends DefaultProgressMonitor {

		/**
		 * The monitor of the caller, which gets every progress and finish notification of the
		 * update.
		 */
		private final ProgressMonitor mMonitor;

		public UpdateProgressMonitor(ProgressMessageReceiver progressMessageReceiver,
				ProgressMonitor callbackMonitor) {
			super(progressMessageReceiver);

			this.mMonitor = callbackMonitor;
		}

		public ProgressMonitor getCallbackMonitor() {
			return mMonitor;
		}
	}
}
