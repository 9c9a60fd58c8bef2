/*
 * A serializable batch step that extracts a zip file into directories chosen entry by entry. The
 * constructor opens the zip once to count its entries as the step's work. For each file entry,
 * perform() streams the zip and picks the first regular expression that matches the whole name. It
 * checks that the resolved path stays inside that target directory, calls the backup hook, and
 * then copies the entry.
 */
package de.zalreno.android.tommy.file.batch;

import android.util.Log;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.commons.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnzipBatchEntry extends FileBatchEntry {

    private static final long serialVersionUID = 5791493801115357485L;

    private static final String TAG = "FileBatch";

    private final String mZipPath;

    /**
     * Maps a regular expression on entry names to a target directory path. Insertion order decides
     * which pattern wins when several match.
     */
    private final LinkedHashMap<String, String> mTargetPaths;

    private final int mWorkingSteps;


    UnzipBatchEntry(String inputZipPath, LinkedHashMap<String, String> targetPaths, FileUpdateBatch.Builder rollbackBuilder)
            throws IOException {

        super(rollbackBuilder);

        mZipPath = inputZipPath;

        mTargetPaths = targetPaths;

        try (
                ZipFile zipFile = new ZipFile(inputZipPath)
        ) {
            // ZipFile.size() counts every entry, directories included.
            mWorkingSteps = zipFile.size();

        }
    }


    @Override
    public int getWorkingSteps() {

        return mWorkingSteps;
    }


    @Override
    public void perform(ProgressMonitor monitor)
            throws IOException {

        final boolean isLogEnabled = Log.isLoggable(TAG, Log.DEBUG);

        if (isLogEnabled) {
            Log.d(TAG, "Unzipping file '" + mZipPath + "'...");
        }

        // Patterns are compiled again on each perform() call, and the LinkedHashMap keeps their
        // original order.
        final LinkedHashMap<Pattern, File> targetPaths = new LinkedHashMap<>();

        for (Map.Entry<String, String> target : mTargetPaths.entrySet()) {
            targetPaths.put(Pattern.compile(target.getKey()), new File(target
                    .getValue()));
        }

        String entryName;
        String pathname;
        File targetDir;

        try (ZipInputStream is = new ZipInputStream(new BufferedInputStream(
                new FileInputStream(mZipPath)))) {
            ZipEntry entry;

            ENTRY_LOOP:
            while ((entry = is.getNextEntry()) != null) {

                entryName = entry.getName();

                if (entry.isDirectory()) {
                    continue ENTRY_LOOP;
                }

                targetDir = null;

                TARGET_MATCH_LOOP:
                for (Map.Entry<Pattern, File> target : targetPaths
                        .entrySet()) {
                    // matches() needs the whole name to match. Example: with "img/.*" mapped to /a
                    // before ".*" mapped to /b, "img/x.png" goes to /a and "doc.txt" goes to /b.
                    if (target.getKey().matcher(entryName).matches()) {
                        targetDir = target.getValue();
                        break TARGET_MATCH_LOOP;
                    }
                }

                if (targetDir == null) {
                    // An unmatched entry stops the whole unzip, and files already written stay in
                    // place.
                    throw new IOException(
                            "No target directory defined for zip entry: " + entryName);
                }

                // The full entry name, folders included, is kept under the target directory:
                // "img/x.png" with /a gives /a/img/x.png.
                File out = new File(targetDir, entryName);

                if (!isInsideDir(targetDir, out)) {
                    throw new IOException(
                            "Zip entry is outside of the target directory: " + entryName);
                }

                pathname = out.getAbsolutePath();

                if (isLogEnabled) {
                    Log.d(TAG, "Unzipping '" + entryName + "' to '" + pathname + "'...");
                }

                monitor.fireNotification(true);

                // The backup hook runs before the copy overwrites the target.
                createBackup(pathname);

                // Reads from the stream positioned at the current entry; ZipInputStream ends each
                // read at that entry's end.
                FileUtils.copy(is, out);

                if (isLogEnabled) {
                    Log.d(TAG, "Entry '" + entryName + "' unzipped.");
                }

                monitor.worked(1);
                monitor.fireNotification(false);
            }
        }
    }


    private static boolean isInsideDir(File dir, File file)
            throws IOException {

        // Compares canonical paths, which resolve ".." segments and symbolic links. Example: with
        // dir /d/t, the entry "../x" becomes /d/x, which lacks the prefix /d/t/ and is rejected.
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();

        if (!dirPath.endsWith(File.separator)) {
            // The trailing separator stops a sibling such as /d/t2/x from passing as inside /d/t.
            dirPath = dirPath + File.separator;
        }

        return filePath.startsWith(dirPath);
    }
}
