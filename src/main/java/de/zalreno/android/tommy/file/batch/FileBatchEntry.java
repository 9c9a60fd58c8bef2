/*
 * Base of one step in a FileUpdateBatch that can record how to undo itself: before a subclass
 * changes a path it calls createBackup(), which adds an inverse entry to the rollback builder
 * passed at construction. Subclasses implement perform() and may report more than one working
 * step.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

public abstract class FileBatchEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "FileBatch";

    /**
     * Null for entries of a rollback batch, so undo steps record no backups of their own.
     */
    private final FileUpdateBatch.Builder mRollbackBuilder;

    FileBatchEntry(FileUpdateBatch.Builder rollbackBuilder) {
        mRollbackBuilder = rollbackBuilder;
    }

    private File getBackupFile() {
        return new File(mRollbackBuilder.getBackupDir(),
                UUID.randomUUID().toString());
    }

    /**
     * An existing file is copied to the backup dir and a move back is queued; a missing path is
     * queued for removal, so the rollback deletes what the update creates. Directories are
     * skipped.
     */
    protected void createBackup(String sourceFilePath) throws IOException {
        if (sourceFilePath == null) {
            return;
        }

        if (mRollbackBuilder == null) {
            return;
        }

        File sourceFile = new File(sourceFilePath);
        if (sourceFile.isDirectory()) {
            return;
        }

        if (sourceFile.isFile()) {
            File target = getBackupFile();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Backup: Copy original file '" + sourceFilePath
                        + "' to backup location '" + target + "'.");
            }

            FileUtils.copy(sourceFile, target);
            mRollbackBuilder.moveFile(target.getAbsolutePath(), sourceFilePath);
        } else {
            mRollbackBuilder.removeFile(sourceFilePath);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Backup: Mark '" + sourceFilePath + "' as none-existing.");
            }
        }
    }

    public int getWorkingSteps() {
        return 1;
    }

    public abstract void perform(ProgressMonitor progressMonitor) throws IOException;
}
