/*
 * Runs an ordered list of resource update steps and keeps its progress on disk, so an interrupted
 * update can be resumed or undone. A Builder collects the steps and owns a second, nested Builder
 * that each step receives as its rollback builder. build() copies the steps into a batch, and the
 * batch serializes itself into the backup directory. perform() runs the steps one by one, dropping
 * and saving after each. rollback() builds a batch from the rollback builder and runs it.
 * cleanup() clears everything and deletes the backup directory.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.CheckedObjectInputStream;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.ResourceStorageEditor;
import de.zalreno.android.tommy.file.remote.DownloadTarget;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ResourceUpdateBatch implements Serializable {

    private static final long serialVersionUID = -4503425094343449376L;

    private static final String TAG = "ResourceUpdateBatch";

    /**
     * Steps still to run, in order. perform() removes each one after it succeeds, so a batch read
     * back by load() holds only the unfinished steps.
     */
    private final List<ResourceBatchEntry> mEntries;

    /**
     * The nested rollback builder of the Builder that built this batch, or null for a batch built
     * from a rollback builder. It also supplies the backup directory used by save() and cleanup().
     */
    private Builder mRollbackBuilder;

    /**
     * Set only by rollback(). Once non-null, getRollback() returns it instead of building anew,
     * and save() stops writing.
     */
    private ResourceUpdateBatch mRollbackBatch;


    ResourceUpdateBatch(List<ResourceBatchEntry> entries, Builder rollbackBuilder) {

        // Copies the list, so a later reset() or further calls on the builder do not change this
        // batch.
        mEntries = new LinkedList<>(entries);
        mRollbackBuilder = rollbackBuilder;
        mRollbackBatch = null;

        // Writes the initial state at once. A batch built from a rollback builder has no builder
        // here, so it saves nothing.
        save();
    }


    /**
     * Without a pinned rollback, each call builds a new batch from the builder's current steps.
     * That build writes no file, because the rollback builder has no builder of its own.
     */
    private ResourceUpdateBatch getRollback() {

        if (mRollbackBatch != null) {
            return mRollbackBatch;
        }

        if (mRollbackBuilder == null) {
            return null;
        }

        return mRollbackBuilder.build();
    }


    public synchronized int getSize() {

        return mEntries.size();
    }


    public synchronized int getWorkingSteps() {

        int workingSteps = 0;

        // Sums each step's own estimate. An empty batch gives 0, for example after perform() has
        // finished or rollback() has cleared the list.
        for (ResourceBatchEntry entry : mEntries) {
            workingSteps += entry.getWorkingSteps();
        }

        return workingSteps;
    }


    public synchronized int getRollbackSize() {

        // Builds a throwaway rollback batch only to count its steps, so the result follows the
        // rollback builder as it stands now.
        ResourceUpdateBatch rollback = getRollback();

        if (rollback == null) {
            return 0;
        } else {
            return rollback.getSize();
        }
    }


    public synchronized int getRollbackWorkingSteps() {

        ResourceUpdateBatch rollback = getRollback();

        if (rollback == null) {
            return 0;
        } else {
            return rollback.getWorkingSteps();
        }
    }


    public synchronized void perform(final ProgressMonitor monitor, final FileService fileService, final ResourceStorageEditor resources)
            throws IOException {

        if (monitor == null) {
            throw new IllegalArgumentException("The monitor is null.");
        }
        if (fileService == null) {
            throw new IllegalArgumentException("The file service is null.");
        }
        if (resources == null) {
            throw new IllegalArgumentException("The editor is null.");
        }

        Iterator<ResourceBatchEntry> i = mEntries.listIterator();

        ResourceBatchEntry entry;

        while (i.hasNext()) {

            entry = i.next();

            try {
                entry.perform(monitor, fileService, resources);
                // Only a step that returned normally is removed. If a step throws, it stays at the
                // head of the list and the exception leaves the loop.
                i.remove();
            } finally {
                // This runs in finally, so after every success and after a failure the stored file
                // holds the remaining steps, and load() can resume from the failed step. Example:
                // with three steps where the second throws, the file keeps steps two and three.
                save();
            }
        }
    }


    public synchronized boolean isRollbackPerformed() {

        // This is true as soon as rollback() found a rollback batch, even if that batch then
        // threw. It is false if no rollback builder existed.
        return mRollbackBatch != null;
    }


    public synchronized void rollback(ProgressMonitor monitor, FileService fileService, ResourceStorageEditor resources)
            throws IOException {

        if (monitor == null) {
            throw new IllegalArgumentException("The monitor is null.");
        }
        if (fileService == null) {
            throw new IllegalArgumentException("The file service is null.");
        }
        if (resources == null) {
            throw new IllegalArgumentException("The editor is null.");
        }

        // The builder is kept for cleanup(); save() does nothing once the rollback is pinned.
        mRollbackBatch = getRollback();

        // With no rollback builder nothing is undone, but the steps are still cleared below.
        if (mRollbackBatch != null) {
            mRollbackBatch.perform(monitor, fileService, resources);
        }

        // This is reached only when the rollback batch did not throw. The forward steps are
        // dropped and nothing is saved, because save() does nothing in either case by now.
        mEntries.clear();
    }


    public synchronized void cleanup() {

        try {
            mEntries.clear();

            // Clears the recorded undo steps, so a later getRollback() builds an empty batch.
            mRollbackBuilder.reset();

            // Deleting the backup directory also removes the saved batch file, which lives inside
            // it.
            FileUtils.delete(mRollbackBuilder.getBackupDir());
        } catch (Exception e) {
            // Any failure is only logged at debug level; cleanup() never throws.
            Log.d(TAG, "Error while cleaning backup directory.", e);
        }
    }


    private void save() {

        if (mRollbackBuilder == null || mRollbackBatch != null) {
            return;
        }

        File backupDir = mRollbackBuilder.getBackupDir();

        // The result of mkdirs() is not checked. If the directory cannot be made, opening the file
        // fails and is logged below.
        backupDir.mkdirs();

        try (
                ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                        new FileOutputStream(new File(backupDir, ".fileupdate.batch"))))
        ) {
            // Serializes the whole batch, including the rollback builder and the steps it holds,
            // so load() restores both.
            out.writeObject(this);
        } catch (Exception ex) {
            // Errors are logged and swallowed, so a failed save never interrupts perform() or
            // construction.
            Log.e(TAG, "Error while saving state of file batch.", ex);
        }
    }

    /**
     * Collects steps in call order. A top-level builder owns a nested rollback builder that shares
     * its backup directory. The nested builder has none of its own, so the nesting is one level
     * deep.
     */
    public static final class Builder implements Serializable {

        private static final long serialVersionUID = -2939891042885228710L;

        private final File mBackupDir;

        private final Builder mRollbackBuilder;

        private final LinkedList<ResourceBatchEntry> mEntries;


        public static Builder newBuilder(File backupDir) {

            if (backupDir == null) {
                throw new IllegalArgumentException("The backup dir is null.");
            }

            return new Builder(backupDir, false);
        }


        /**
         * Reads the file that save() writes. Any failure, including a wrong object type, is
         * wrapped in IOException. Only the classes of a batch are read, as the backup dir may lie
         * in the shared external storage.
         */
        public static ResourceUpdateBatch load(File backupDir) throws IOException {

            try (ObjectInputStream in = new CheckedObjectInputStream(
                    new FileInputStream(new File(backupDir, ".fileupdate.batch")), ResourceUpdateBatch.class,
                    Builder.class, ResourceBatchEntry.class, DownloadTarget.class, File.class)) {
                return (ResourceUpdateBatch) in.readObject();
            } catch (Exception e) {
                throw new IOException("Error while loading file batch.", e);
            }
        }


        Builder(final File backupDir, boolean isRollback) {

            mBackupDir = backupDir;

            if (isRollback) {
                mRollbackBuilder = null;
            } else {
                mRollbackBuilder = new Builder(backupDir, true);
            }

            mEntries = new LinkedList<>();
        }


        public ResourceUpdateBatch build() {

            // Each call makes a new batch from a copy of the current steps. For a top-level
            // builder, the batch file in the backup directory is written again, replacing any
            // earlier one.
            return new ResourceUpdateBatch(mEntries, mRollbackBuilder);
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


        public Builder removeFile(String path) {

            if (path == null) {
                throw new IllegalArgumentException("The path is null.");
            }

            // Every step gets the rollback builder, which is null when this builder is itself a
            // rollback builder.
            mEntries.add(new RemoveResourceBatchEntry(mRollbackBuilder, path));

            return this;
        }


        public Builder moveFile(String sourcePath, String targetPath) {

            if (sourcePath == null) {
                throw new IllegalArgumentException("The source path is null.");
            }
            if (targetPath == null) {
                throw new IllegalArgumentException("The target path is null.");
            }

            mEntries.add(new MoveResourceFileBatchEntry(mRollbackBuilder, sourcePath, targetPath));

            return this;
        }


        public Builder unzip(DownloadTarget inputFile, int workingSteps)
                throws IOException {

            if (inputFile == null) {
                throw new IllegalArgumentException("The zip is null.");
            }

            // The step count comes from the caller, not from the zip.
            mEntries.add(new UnzipResourceBatchEntry(mRollbackBuilder, inputFile, workingSteps));

            return this;
        }
    }
}
