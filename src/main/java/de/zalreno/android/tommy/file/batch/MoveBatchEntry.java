/*
 * Moves a source file to a target path as one step of a file batch. Both paths are saved through
 * createBackup first, and one unit of progress is reported.
 */
package de.zalreno.android.tommy.file.batch;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Moves a file, backing up the target and the source first.
 */
public class MoveBatchEntry extends FileBatchEntry {

    private static final long serialVersionUID = 1L;

    private final String mSourcePath;

    private final String mTargetPath;


    MoveBatchEntry(String sourcePath, String targetPath, FileUpdateBatch.Builder rollbackBuilder) {
        super(rollbackBuilder);
        mSourcePath = sourcePath;
        mTargetPath = targetPath;
    }


    @Override
    public void perform(ProgressMonitor progressMonitor) throws IOException {
        createBackup(mTargetPath);
        // The source is backed up too, because the move takes it away from its path, so both paths
        // need saving.
        createBackup(mSourcePath);

        FileUtils.move(new File(mSourcePath), new File(mTargetPath));

        progressMonitor.worked(1).fireNotification(false);
    }
}
