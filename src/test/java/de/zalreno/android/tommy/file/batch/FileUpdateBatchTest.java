/*
 * Runs a FileUpdateBatch of copy, move, remove and unzip steps over files in a temporary folder,
 * then loads the batch again from its backup directory and rolls it back. The assertions expect
 * perform to change the files and rollback from the saved batch to restore every original and
 * remove what the batch created. They also expect cleanup to delete the backup directory.
 */
package de.zalreno.android.tommy.file.batch;

import de.zalreno.android.commons.progress.DefaultProgressMonitor;
import de.zalreno.android.commons.progress.ProgressMessage;
import de.zalreno.android.commons.progress.ProgressMessageReceiver;
import de.zalreno.android.commons.progress.ProgressMonitor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FileUpdateBatchTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * A monitor whose messages are ignored; perform and rollback only need somewhere to report.
     */
    private final ProgressMonitor mMonitor = new DefaultProgressMonitor(new ProgressMessageReceiver() {
        @Override
        public void onProgressMessage(ProgressMonitor monitor, ProgressMessage msg) {
            // not observed
        }
    });

    private File file(String name, String content) throws IOException {
        File file = new File(mTmp.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String content(String name) throws IOException {
        return new String(Files.readAllBytes(new File(mTmp.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    private boolean exists(String name) {
        return new File(mTmp.getRoot(), name).exists();
    }

    @Test
    public void performsCopyMoveRemoveUnzipAndRollsBackFromTheSavedBatch() throws Exception {
        File a = file("a.txt", "a");
        File b = file("b.txt", "b");
        File c = file("c.txt", "c");
        File d = file("d.txt", "d");
        File zip = new File(mTmp.getRoot(), "u.zip");
        // The zip holds a new file in a new directory and a replacement for a.txt, so unzip both
        // creates and overwrites.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("z/new.txt"));
            out.write("new".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("zipped".getBytes(StandardCharsets.UTF_8));
        }
        LinkedHashMap<String, String> targets = new LinkedHashMap<>();
        // The single pattern .* sends every zip entry to the temporary root, which is where the
        // assertions below look for them.
        targets.put(".*", mTmp.getRoot().getPath());
        File backup = new File(mTmp.getRoot(), "backup");

        FileUpdateBatch batch = FileUpdateBatch.Builder.newBuilder(backup)
                .copyFile(a.getPath(), b.getPath())
                .moveFile(c.getPath(), new File(mTmp.getRoot(), "moved/c.txt").getPath())
                .removeFile(d.getPath())
                .unzip(zip.getPath(), targets)
                .build();
        // Four operations give five working steps, so the count is not the number of builder
        // calls.
        assertEquals(5, batch.getWorkingSteps());
        batch.perform(mMonitor);

        assertEquals("a", content("b.txt"));
        assertFalse(exists("c.txt"));
        assertEquals("c", content("moved/c.txt"));
        assertFalse(exists("d.txt"));
        assertEquals("new", content("z/new.txt"));
        assertEquals("zipped", content("a.txt"));

        // The batch is loaded from the backup directory instead of being reused, so rollback can
        // rely only on what perform saved there.
        FileUpdateBatch saved = FileUpdateBatch.Builder.load(backup);
        saved.rollback(mMonitor);

        // a.txt was overwritten by the zip and b.txt by the copy; both must return to their first
        // contents.
        assertEquals("a", content("a.txt"));
        assertEquals("b", content("b.txt"));
        assertEquals("c", content("c.txt"));
        assertFalse(exists("moved/c.txt"));
        assertEquals("d", content("d.txt"));
        assertFalse(exists("z/new.txt"));

        saved.cleanup();
        assertFalse(backup.exists());
    }
}
