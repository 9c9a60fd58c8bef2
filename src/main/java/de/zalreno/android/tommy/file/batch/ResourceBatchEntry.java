/*
 * Base of one step in a resource update batch, with the same backup scheme as FileBatchEntry but
 * recording undo steps in a ResourceUpdateBatch.Builder. createBackup() turns a file about to be
 * changed into a queued move back from a copy, or a missing one into a queued removal. perform()
 * receives the FileService and ResourceStorageEditor in addition to the progress monitor.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.FileStorageType;
import de.zalreno.android.tommy.file.ResourceStorageEditor;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

public abstract class ResourceBatchEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "ResourceUpdateBatch";

    /**
     * Null when the entry belongs to a rollback batch; createBackup() then does nothing.
     */
    private final ResourceUpdateBatch.Builder mRollbackBuilder;

    protected ResourceBatchEntry(ResourceUpdateBatch.Builder rollbackBuilder) {
        mRollbackBuilder = rollbackBuilder;
    }

    /**
     * Only regular files are copied, each under a random UUID name in the backup dir so repeated
     * backups do not collide; a path that is neither file nor directory gets a removal queued.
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

    /**
     * Backs up the file that the update changes at the relative path: a PROTECTED file by its real
     * path, so that the rollback moves it back; any other path as for {@link #createBackup(String)}.
     */
    protected void createBackup(String path, FileService fileService) throws IOException {
        createBackup(fileService.isFile(path) == FileStorageType.PROTECTED
                ? fileService.getAbsolutePath(path) : path);
    }

    private File getBackupFile() {
        return new File(mRollbackBuilder.getBackupDir(),
                UUID.randomUUID().toString());
    }

    /**
     * Default weight for progress; entries doing more work can return more.
     */
    public int getWorkingSteps() {
        return 1;
    }

    public abstract void perform(ProgressMonitor monitor, FileService fileService,
                                 ResourceStorageEditor resourceStorageEditor) throws IOException;
}
