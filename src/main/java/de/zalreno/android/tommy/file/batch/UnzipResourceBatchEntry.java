/*
 * A serializable batch step that unpacks a downloaded zip into app storage. For each file entry it
 * asks FileTarget for a storage type. Entries without one are skipped, resource entries go to the
 * resource editor, and all others are backed up and written through the file service as protected
 * files. The work count is given by the caller.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.FileStorageType;
import de.zalreno.android.tommy.file.ResourceStorageEditor;
import de.zalreno.android.tommy.file.remote.DownloadTarget;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipResourceBatchEntry extends ResourceBatchEntry {

    private static final long serialVersionUID = -6112066757511475373L;

    private static final String TAG = "ResourceUpdateBatch";

    private final DownloadTarget mZip;

    /**
     * Set by the caller. perform() reports one unit for each entry it writes, which may differ
     * from this value.
     */
    private final int mWorkingSteps;


    UnzipResourceBatchEntry(ResourceUpdateBatch.Builder rollbackBuilder, DownloadTarget inputZip, int workingSteps)
            throws IOException {

        super(rollbackBuilder);

        mZip = inputZip;

        mWorkingSteps = workingSteps;
    }


    @Override
    public int getWorkingSteps() {

        return mWorkingSteps;
    }


    @Override
    public void perform(ProgressMonitor monitor, FileService fileService, ResourceStorageEditor resources)
            throws IOException {

        final boolean isLogEnabled = Log.isLoggable(TAG, Log.DEBUG);

        if (isLogEnabled) {
            Log.d(TAG, "Unzipping " + mWorkingSteps + " downloaded files ...");
        }

        // One 16 KB buffer is reused for every entry.
        final byte[] buffer = new byte[16384];

        int read;
        String entryName;
        FileTarget fileTarget;
        FileStorageType storageType;

        try (ZipInputStream is = new ZipInputStream(new BufferedInputStream(mZip.getInputStream()))) {

            ZipEntry entry;

            while ((entry = is.getNextEntry()) != null) {

                if (entry.isDirectory()) {
                    continue;
                }

                entryName = entry.getName();

                fileTarget = FileTarget.getTarget(entryName);

                storageType = fileTarget.getFileStorageType();

                // Entries without a storage type are skipped and report no work.
                if (storageType == null) {
                    continue;
                }

                switch (storageType) {
                    case RESOURCES:
                        // Resource entries are written without a backup.
                        try (OutputStream out = resources.write(entryName)) {

                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // this loop copies exactly one entry.
                            while ((read = is.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                            }

                            out.flush();
                        }
                        break;
                    default:
                        createBackup(entryName, fileService);

                        // Written as PROTECTED, whatever non-resource type the target named.
                        try (OutputStream out = fileService.write(entryName, FileStorageType.PROTECTED)) {

                            while ((read = is.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                            }

                            out.flush();
                        }
                        break;
                }

                // One unit per written file; directories and skipped entries report none.
                monitor.worked(1).fireNotification(false);
            }
        }
    }
}
