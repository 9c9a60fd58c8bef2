/*
 * Exercises FileService lookups across its storages: the shipped application assets, the writable
 * PROTECTED and UNPROTECTED storages, and the RESOURCES storage written through
 * ResourceStorageEditor. The tests expect a file written to a writable storage to hide the shipped
 * copy until it is deleted, and an updated resource to hide the shipped file. They also expect an
 * editor commit to persist files and directory rows in a SQLite database under the external db
 * directory, which the tests query directly. The read and write helpers are reused by
 * UpdateHandlerTest.
 */
package de.zalreno.android.tommy.file;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.tommy.core.LocalFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FileServiceTest {

    private Application mApp;
    private FileService mFiles;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Components.init(mApp);
        mFiles = Components.getComponents().getInstance(FileService.class);
    }

    /**
     * Copies the stream byte by byte into memory and decodes it as UTF-8; the try-with-resources
     * closes both the stream and the LocalFile.
     */
    static String read(FileService files, String path) throws Exception {
        try (LocalFile file = files.read(path); InputStream in = file.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Closes the given stream after writing, so callers pass a fresh stream and must not use it
     * afterwards.
     */
    static void write(OutputStream out, String content) throws Exception {
        try (OutputStream o = out) {
            o.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void readsListsLocatesWritesAndDeletesAcrossStorages() throws Exception {
        assertEquals("shipped", read(mFiles, "data/hello.txt"));
        // isFile names the storage that holds the path; at this point only the shipped asset
        // exists, located under the android_asset files prefix.
        assertEquals(FileStorageType.APPLICATION, mFiles.isFile("data/hello.txt"));
        assertEquals("file:///android_asset/files/data/hello.txt", mFiles.getAbsolutePath("data/hello.txt"));

        write(mFiles.write("data/hello.txt", FileStorageType.PROTECTED), "updated");
        write(mFiles.write("data/more/other.txt", FileStorageType.UNPROTECTED), "other");
        assertEquals("updated", read(mFiles, "data/hello.txt"));
        assertEquals(FileStorageType.PROTECTED, mFiles.isFile("data/hello.txt"));
        assertEquals(new File(mApp.getFilesDir(), "data/hello.txt").getAbsolutePath(),
                mFiles.getAbsolutePath("data/hello.txt"));
        assertEquals(FileStorageType.UNPROTECTED, mFiles.isFile("data/more/other.txt"));
        // Compared as sets so the test does not depend on listing order; the second argument is a
        // regular expression on file names.
        assertEquals(new HashSet<>(Arrays.asList("other.txt")),
                new HashSet<>(mFiles.listFiles("data/more", ".*\\.txt")));
        // hello.txt exists both as a shipped asset and in PROTECTED, and the HashSet would
        // collapse duplicates, so this checks which names appear, not how often.
        assertEquals(new HashSet<>(Arrays.asList("hello.txt")),
                new HashSet<>(mFiles.listFiles("data", ".*\\.txt")));

        // Deleting hello.txt removes only the PROTECTED copy, so the shipped asset is found again;
        // deleting the directory more also removes the file inside it.
        mFiles.delete("data/hello.txt");
        mFiles.delete("data/more");
        assertEquals("shipped", read(mFiles, "data/hello.txt"));
        assertNull(mFiles.isFile("data/more/other.txt"));
        try {
            mFiles.read("data/more/other.txt");
            fail();
        } catch (FileNotFoundException expected) {
            // no storage holds it
        }
        try {
            mFiles.getAbsolutePath("data/more/other.txt");
            fail();
        } catch (FileNotFoundException expected) {
            // no storage holds it
        }
    }

    @Test
    public void resourcesWrittenThroughTheEditorAreReadAfterCommit() throws Exception {
        // A run of 500 x characters makes the JSON large and repetitive, and the database check
        // below expects it to be stored compressed and shorter than its size.
        String json = "{\"a\": \"" + new String(new char[500]).replace('\0', 'x') + "\"}";
        // Two editor sessions: the second must keep the first session's files while it deletes one
        // and adds another.
        try (ResourceStorageEditor editor = mFiles.createResourceStorageEditor()) {
            write(editor.write("data/hello.txt"), "resource");
            write(editor.write("data/res/a.json"), json);
            write(editor.write("data/res/gone.txt"), "gone");
            write(editor.writeFileMap(), "{\"ts\":1}");
            editor.commit();
        }
        try (ResourceStorageEditor editor = mFiles.createResourceStorageEditor()) {
            editor.delete("data/res/gone.txt");
            write(editor.write("data/res/b.txt"), "b");
            editor.commit();
        }

        // an updated resource is found before the shipped file
        assertEquals(FileStorageType.RESOURCES, mFiles.isFile("data/hello.txt"));
        assertEquals("resource", read(mFiles, "data/hello.txt"));
        assertEquals(json, read(mFiles, "data/res/a.json"));
        assertNull(mFiles.isFile("data/res/gone.txt"));
        assertEquals(new HashSet<>(Arrays.asList("a.json", "b.txt")),
                new HashSet<>(mFiles.listFiles("data/res", ".*")));

        File db = new File(mApp.getExternalFilesDir("db"), "resource-production");
        // Reads the committed rows for data/res ordered by path. a.json must be marked compressed,
        // with stored data shorter than its size. b.txt must be the only other row and
        // uncompressed, so gone.txt has no row left.
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = sql.rawQuery("SELECT path, compressed, length(data) < size FROM tbl_file "
                     + "WHERE parent_dir = ? ORDER BY path", new String[] {"data/res"})) {
            assertTrue(c.moveToNext());
            assertEquals("data/res/a.json", c.getString(0));
            assertEquals(1, c.getInt(1));
            assertEquals(1, c.getInt(2));
            assertTrue(c.moveToNext());
            assertEquals(0, c.getInt(1));
            assertFalse(c.moveToNext());
        }
    }

    @Test
    public void commitListsEachDirectoryOnceBesideASiblingWithADash() throws Exception {
        // The names d, d-e and d/f are chosen because '-' sorts before '/' in ASCII, which puts
        // d-e between d and d/f in path order; the expected rows list each directory exactly once.
        try (ResourceStorageEditor editor = mFiles.createResourceStorageEditor()) {
            write(editor.write("d/x.txt"), "x");
            write(editor.write("d-e/y.txt"), "y");
            write(editor.write("d/f/z.txt"), "z");
            editor.commit();
        }

        File db = new File(mApp.getExternalFilesDir("db"), "resource-production");
        List<String> dirs = new ArrayList<>();
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = sql.rawQuery("SELECT path FROM tbl_dir ORDER BY path", null)) {
            while (c.moveToNext()) {
                dirs.add(c.getString(0));
            }
        }
        assertEquals(Arrays.asList("d", "d-e", "d/f"), dirs);
    }
}
