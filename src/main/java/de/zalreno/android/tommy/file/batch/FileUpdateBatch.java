/*
 * Runs an ordered list of file operations (copy, move, remove, unzip) with persistent progress and
 * undo. The Builder collects entries and owns a second Builder for the rollback; each entry gets
 * that rollback builder and adds inverse steps to it while it runs. build() creates the batch,
 * which saves itself to .fileupdate.batch in the backup dir; perform() removes each finished entry
 * and saves again, so Builder.load() resumes with the unfinished ones. rollback() runs the
 * recorded inverse steps in reverse order and cleanup() deletes the backup dir.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public final class FileUpdateBatch implements Serializable {

    private static final long serialVersionUID = -4855429587511064677L;

    private static final String TAG = "FileBatch";

    public static final class Builder implements Serializable {

        private static final long serialVersionUID = 6211214494439940630L;

        public static Builder newBuilder(File backupDir) {
            if (backupDir == null) {
                throw new IllegalArgumentException("The backup dir is null.");
            }

            return new Builder(backupDir, false);
        }

        /**
         * Reads the batch written by save(); the rollback builder and the entries' references to
         * it come back as one shared object, since they were written in a single writeObject call.
         * Any failure, including a missing file or a wrong class, becomes an IOException.
         */
        public static FileUpdateBatch load(File backupDir) throws IOException {
            try (ObjectInputStream in = new ObjectInputStream(
                    new FileInputStream(new File(backupDir, ".fileupdate.batch")))) {
                return (FileUpdateBatch) in.readObject();
            } catch (Exception e) {
                throw new IOException("Error while loading file batch.", e);
            }
        }

        /**
         * Null exactly when this builder is itself the rollback builder, which stops undo steps
         * from creating further undo steps.
         */
        private final Builder mRollbackBuilder;
        private final File mBackupDir;
        private final LinkedList<FileBatchEntry> mEntries;

        /**
         * A forward builder creates its rollback builder over the same backup dir, so backups and
         * the saved batch share one directory.
         */
        Builder(File backupDir, boolean isRollback) {
            mBackupDir = backupDir;
            if (isRollback) {
                mRollbackBuilder = null;
            } else {
                mRollbackBuilder = new Builder(backupDir, true);
            }

            mEntries = new LinkedList<>();
        }

        /**
         * The list is copied, so later calls on this builder leave the built batch unchanged; for
         * a rollback builder that recorded undo steps for a then b, the built batch restores b
         * first, then a.
         */
        public FileUpdateBatch build() {
            LinkedList<FileBatchEntry> entries = new LinkedList<>(mEntries);
            if (mRollbackBuilder == null) {
                // This builder is for creating the rollback, in proper
                // order it needs to be reverted.
                Collections.reverse(entries);
            }

            return new FileUpdateBatch(entries, mRollbackBuilder);
        }

        public void reset() {
            mEntries.clear();
        }

        public int getSize() {
            return mEntries.size();
        }

        public File getBackupDir() {
            return mBackupDir;
        }

        /**
         * Each add method rejects a null path and passes the rollback builder to the new entry, so
         * the entry can record its undo step when performed.
         */
        public Builder copyFile(String sourcePath, String targetPath) {
            if (sourcePath == null) {
                throw new IllegalArgumentException("The source path is null.");
            }

            if (targetPath == null) {
                throw new IllegalArgumentException("The target path is null.");
            }

            mEntries.add(new CopyBatchEntry(sourcePath, targetPath, mRollbackBuilder));
            return this;
        }

        public Builder moveFile(String sourcePath, String targetPath) {
            if (sourcePath == null) {
                throw new IllegalArgumentException("The source path is null.");
            }

            if (targetPath == null) {
                throw new IllegalArgumentException("The target path is null.");
            }

            mEntries.add(new MoveBatchEntry(sourcePath, targetPath, mRollbackBuilder));
            return this;
        }

        public Builder removeFile(String targetPath) {
            if (targetPath == null) {
                throw new IllegalArgumentException("The path is null.");
            }

            mEntries.add(new RemoveBatchEntry(targetPath, mRollbackBuilder));
            return this;
        }

        public Builder unzip(String zipFilePath, LinkedHashMap<String, String> targetPaths)
                throws IOException {
            if (zipFilePath == null) {
                throw new IllegalArgumentException("The zip path is null.");
            }

            if (targetPaths == null || targetPaths.isEmpty()) {
                throw new IllegalArgumentException("The target paths are null or empty.");
            }

            mEntries.add(new UnzipBatchEntry(zipFilePath, targetPaths, mRollbackBuilder));
            return this;
        }

    }

    /**
     * Entries still to run; perform() removes each one once it succeeds.
     */
    private final List<FileBatchEntry> mEntries;
    private Builder mRollbackBuilder;
    /**
     * Set by rollback(); from then on getRollback() returns it and save() stops writing.
     */
    private FileUpdateBatch mRollbackBatch;

    FileUpdateBatch(List<FileBatchEntry> entries, Builder rollbackBuilder) {
        mEntries = entries;
        mRollbackBuilder = rollbackBuilder;
        mRollbackBatch = null;
        // Saved on creation, so the full plan is on disk before any entry runs; for a rollback
        // batch the call returns at once.
        save();
    }

    /**
     * Before rollback() the batch is built afresh from the rollback builder on each call, so sizes
     * reflect the undo steps recorded so far; null for a rollback batch itself.
     */
    private FileUpdateBatch getRollback() {
        if (mRollbackBatch != null) {
            return mRollbackBatch;
        } else if (mRollbackBuilder == null) {
            return null;
        } else {
            return mRollbackBuilder.build();
        }
    }

    public synchronized int getSize() {
        return mEntries.size();
    }

    /**
     * Sums the entries' steps: three entries keeping the default of 1 give 3.
     */
    public synchronized int getWorkingSteps() {
        int steps = 0;
        for (FileBatchEntry entry : mEntries) {
            steps += entry.getWorkingSteps();
        }

        return steps;
    }

    public synchronized int getRollbackSize() {
        FileUpdateBatch rollback = getRollback();
        if (rollback == null) {
            return 0;
        } else {
            return rollback.getSize();
        }
    }

    public synchronized int getRollbackWorkingSteps() {
        FileUpdateBatch rollback = getRollback();
        if (rollback == null) {
            return 0;
        } else {
            return rollback.getWorkingSteps();
        }
    }

    /**
     * An entry that throws stays first in the list and the exception propagates; the save in
     * finally records the remaining entries either way, so a resumed run starts at the first
     * unfinished entry.
     */
    public synchronized void perform(ProgressMonitor progressMonitor) throws IOException {
        if (progressMonitor == null) {
            throw new IllegalArgumentException("The monitor is null.");
        }

        Iterator<FileBatchEntry> entries = mEntries.listIterator();
        while (entries.hasNext()) {
            FileBatchEntry entry = entries.next();
            try {
                entry.perform(progressMonitor);
                entries.remove();
            } finally {
                save();
            }
        }
    }

    public synchronized boolean isRollbackPerformed() {
        return mRollbackBatch != null;
    }

    /**
     * The rollback batch is pinned before running. isRollbackPerformed() is then true even if the
     * rollback throws, and later save() calls do nothing. The builder is kept, so that cleanup()
     * finds the backup dir. The forward entries are cleared only after the rollback succeeds.
     */
    public synchronized void rollback(ProgressMonitor progressMonitor) throws IOException {
        if (progressMonitor == null) {
            throw new IllegalArgumentException("The monitor is null.");
        }

        mRollbackBatch = getRollback();

        if (mRollbackBatch != null) {
            mRollbackBatch.perform(progressMonitor);
        }

        mEntries.clear();
    }

    /**
     * Exceptions are only logged at debug level, so cleanup never throws.
     */
    public synchronized void cleanup() {
        try {
            mEntries.clear();
            mRollbackBuilder.reset();
            FileUtils.delete(mRollbackBuilder.getBackupDir());
        } catch (Exception e) {
            Log.d(TAG, "Error while cleaning backup directory.", e);
        }
    }

    /**
     * Rollback batches, which have no rollback builder, and any batch after rollback() are never
     * persisted. Write errors are only logged, so a failed save does not abort an operation.
     */
    private void save() {
        if (mRollbackBuilder == null || mRollbackBatch != null) {
            return;
        }

        final File backupDir = mRollbackBuilder.getBackupDir();
        backupDir.mkdirs();

        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                new FileOutputStream(new File(backupDir, ".fileupdate.batch"))))) {
            out.writeObject(this);
        } catch (Exception e) {
            Log.e(TAG, "Error while saving state of file batch.", e);
        }
    }
}
