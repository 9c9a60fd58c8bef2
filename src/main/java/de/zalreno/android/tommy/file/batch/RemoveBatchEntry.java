/*
 * Deletes one file or directory as a step of a file batch. It saves the file through createBackup
 * first and reports one unit of progress.
 */
package de.zalreno.android.tommy.file.batch;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Removes a file, backing it up first.
 */
public class RemoveBatchEntry extends FileBatchEntry {

    private static final long serialVersionUID = 1L;

    private final String mTargetPath;


    RemoveBatchEntry(String targetPath, FileUpdateBatch.Builder rollbackBuilder) {
        super(rollbackBuilder);
        mTargetPath = targetPath;
    }


    @Override
    public void perform(ProgressMonitor progressMonitor) throws IOException {
        // The backup must run before the delete, or nothing would be left to save.
        createBackup(mTargetPath);

        FileUtils.delete(new File(mTargetPath));

        progressMonitor.worked(1).fireNotification(false);
    }
}
