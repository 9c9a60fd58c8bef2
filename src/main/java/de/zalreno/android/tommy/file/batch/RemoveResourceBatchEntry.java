/*
 * Deletes one updated file as a batch step. It backs the file up through the file service, then
 * removes it by the storage that FileTarget picks for the path, and reports one unit of progress.
 */
package de.zalreno.android.tommy.file.batch;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.FileStorageType;
import de.zalreno.android.tommy.file.ResourceStorageEditor;

import java.io.IOException;

/**
 * Removes a file of the update: a resource through the editor, a file {@link FileTarget} sends elsewhere
 * through the file service.
 */
public class RemoveResourceBatchEntry extends ResourceBatchEntry {

    private static final long serialVersionUID = 1L;

    private final String mPath;


    RemoveResourceBatchEntry(ResourceUpdateBatch.Builder rollbackBuilder, String path) {
        super(rollbackBuilder);
        mPath = path;
    }


    @Override
    public void perform(ProgressMonitor monitor, FileService fileService,
                        ResourceStorageEditor resourceStorageEditor) throws IOException {
        createBackup(mPath, fileService);

        // Font paths (.ttf, .otf) map to PROTECTED and go to fileService.delete, which removes
        // them from every writable storage. All other paths are deleted through the editor and
        // take effect on its commit.
        if (FileTarget.getTarget(mPath).getFileStorageType() == FileStorageType.RESOURCES) {
            resourceStorageEditor.delete(mPath);
        } else {
            fileService.delete(mPath);
        }

        monitor.worked(1).fireNotification(false);
    }
}
