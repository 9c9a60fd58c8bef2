/*
 * Keeps the resumable state of a resource update in a temp dir: the download handle, the two
 * downloaded targets, counters of downloaded files and bytes, a file map timestamp and a builder
 * of pending file operations. load() restores the object from update.dat, and save() writes it
 * back while storing the transient operations builder separately in file-ops.dat.
 * getFileOperations() reads that builder lazily on its first call, or starts an empty one, so a
 * restored object gets its pending operations only when asked. The counters are atomic so
 * addDownload() may run from several threads.
 */
package de.zalreno.android.tommy.file;

import de.zalreno.android.commons.util.CheckedObjectInputStream;
import de.zalreno.android.tommy.file.batch.ResourceBatchEntry;
import de.zalreno.android.tommy.file.batch.ResourceUpdateBatch;
import de.zalreno.android.tommy.file.remote.DownloadTarget;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class UpdateData implements Serializable {

    private static final long serialVersionUID = -8854637120026882937L;

    private static final String UPDATE_DATA_FILE = "update.dat";
    private static final String FILE_OPS_DATA_FILE = "file-ops.dat";

    /**
     * Fails with IOException if update.dat is missing. A class-not-found error while reading is
     * also wrapped in IOException, so callers handle one exception type. The temp dir lies in the
     * shared external storage, so only the classes of the update data are read.
     */
    public static UpdateData load(File tempDir) throws IOException {
        try (ObjectInputStream in = new CheckedObjectInputStream(new BufferedInputStream(
                new FileInputStream(new File(tempDir, UPDATE_DATA_FILE))),
                UpdateData.class, DownloadTarget.class, File.class, Number.class)) {
            try {
                return (UpdateData) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Directory that holds update.dat, file-ops.dat and download-files.filemap; it is fixed at
     * construction and comes back through deserialization in load().
     */
    private final File mTempDir;

    private String mDownloadHandleId;
    private DownloadTarget mDownloadedFileMap;
    private DownloadTarget mDownloadedData;
    /**
     * Transient, so update.dat never contains it; save() writes it to file-ops.dat and
     * getFileOperations() reads it back. It stays null until getFileOperations() is first called.
     */
    private transient ResourceUpdateBatch.Builder mFileUpdates;
    /**
     * Changed only by addDownload(); atomic, so concurrent downloads do not lose increments.
     */
    private final AtomicInteger mDownloadFilesCount;
    private final AtomicLong mDownloadFilesSize;
    private long mNewFileMapTs;

    UpdateData(File tempDir) {
        mTempDir = tempDir;
        mDownloadFilesCount = new AtomicInteger(0);
        mDownloadFilesSize = new AtomicLong(0);
    }

    public File getDownloadFileMapFile() {
        return new File(mTempDir, "download-files.filemap");
    }

    /**
     * Synchronized so concurrent first calls end up with a single builder. If file-ops.dat
     * exists it is restored; otherwise a new empty builder rooted at the temp dir is used.
     */
    public synchronized ResourceUpdateBatch.Builder getFileOperations()
            throws IOException {
        if (mFileUpdates == null) {
            File file = new File(mTempDir, FILE_OPS_DATA_FILE);
            if (file.isFile()) {
                try (ObjectInputStream in = new CheckedObjectInputStream(
                        new BufferedInputStream(new FileInputStream(file)), ResourceUpdateBatch.Builder.class,
                        ResourceBatchEntry.class, DownloadTarget.class, File.class)) {
                    mFileUpdates = (ResourceUpdateBatch.Builder) in.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException(e.getMessage(), e);
                }
            } else {
                mFileUpdates = ResourceUpdateBatch.Builder.newBuilder(mTempDir);
            }
        }

        return mFileUpdates;
    }

    public void setDownloadHandle(String id) {
        mDownloadHandleId = id;
    }

    public String getDownloadHandle() {
        return mDownloadHandleId;
    }

    public void setDownloadedFileMap(DownloadTarget file) {
        mDownloadedFileMap = file;
    }

    public DownloadTarget getDownloadedFileMap() {
        return mDownloadedFileMap;
    }

    public void setDownloadedData(DownloadTarget data) {
        mDownloadedData = data;
    }

    public DownloadTarget getDownloadedData() {
        return mDownloadedData;
    }

    /**
     * Counts one file and adds its size: calls with 100 and 250 leave a count of 2 and a size of
     * 350. The two updates are separate, so a concurrent reader may see the new count before the
     * new size.
     */
    public void addDownload(long bytes) {
        mDownloadFilesCount.incrementAndGet();
        mDownloadFilesSize.addAndGet(bytes);
    }

    public int getDownloadFilesCount() {
        return mDownloadFilesCount.get();
    }

    public long getDownloadFilesSize() {
        return mDownloadFilesSize.get();
    }

    public void setNewFileMapTs(long ts) {
        mNewFileMapTs = ts;
    }

    public long getNewFileMapTs() {
        return mNewFileMapTs;
    }

    /**
     * Writes update.dat first, then file-ops.dat only if the builder was loaded or created on this
     * object; otherwise an existing file-ops.dat is left as it is. An IOException from the first
     * write skips the second.
     */
    public void save() throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                new FileOutputStream(new File(mTempDir, UPDATE_DATA_FILE))))) {
            out.writeObject(this);
        }

        if (mFileUpdates != null) {
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                    new FileOutputStream(new File(mTempDir, FILE_OPS_DATA_FILE))))) {
                out.writeObject(mFileUpdates);
            }
        }
    }
}
