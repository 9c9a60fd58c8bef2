package de.zalreno.android.tommy.file.batch;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.ResourceStorageEditor;

import java.io.File;
import java.io.IOException;

/**
 * Moves a file back to the path it was backed up from (the rollback of a backup), backing up the target first.
 */
public class MoveResourceFileBatchEntry extends ResourceBatchEntry {

    private static final long serialVersionUID = 1L;

    private final String mSourcePath;

    private final String mTargetPath;


    MoveResourceFileBatchEntry(ResourceUpdateBatch.Builder rollbackBuilder, String sourcePath, String targetPath) {
        super(rollbackBuilder);
        mSourcePath = sourcePath;
        mTargetPath = targetPath;
    }


    @Override
    public void perform(ProgressMonitor monitor, FileService fileService,
                        ResourceStorageEditor resourceStorageEditor) throws IOException {
        createBackup(mTargetPath);

        FileUtils.move(new File(mSourcePath), new File(mTargetPath));

        monitor.worked(1).fireNotification(false);
    }
}
