package de.zalreno.android.tommy.file;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import de.zalreno.android.commons.database.ClassPathSqlScriptProvider;
import de.zalreno.android.commons.database.DataRuntimeException;
import de.zalreno.android.commons.database.DatabaseOpenHelper;
import de.zalreno.android.commons.database.RowMapper;
import de.zalreno.android.commons.database.SqlHelper;
import de.zalreno.android.commons.util.FileUtils;
import de.zalreno.android.commons.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * A read-only resource file storage based on SQLite.
 * <p/>
 * Resources are stored as blobs in a database, optionally compressed with deflate. Updates are written by a
 * separate editor into an update database that replaces the production database on commit.
 *
 * @see ResourceFileStorageEditor
 */
final class ResourceFileStorage implements FileStorage {
    /**
     * Tag for every log call here. Debug output is only produced when this tag is loggable at
     * DEBUG.
     */
    private static final String TAG = "ResourceFileStorage";
    private static final String DB_NAME = "resource";
    private static final int DB_VERSION = 2;

    /**
     * Static, so it is one lock for all instances and for the editor. All reads, the swap of the
     * database files and the copy of a missing update database happen under it.
     */
    static final Object SYNC_MUTEX = new Object();
    /**
     * Reads the first column as a long. The existence checks also use it on "SELECT 1", where any
     * non-null result means a row exists.
     */
    static final RowMapper<Long> SIZE_ROW_MAPPER = new RowMapper<Long>() {
        @Override
        public Long mapRow(final Cursor cursor) throws DataRuntimeException {
            return cursor.getLong(0);
        }
    };
    static final RowMapper<String> PATH_ROW_MAPPER = new RowMapper<String>() {
        @Override
        public String mapRow(final Cursor cursor) throws DataRuntimeException {
            return cursor.getString(0);
        }
    };
    /**
     * Expects exactly the columns size, compressed and data, in that order, as selected by read().
     * A compressed flag other than 1 counts as uncompressed.
     */
    private static final RowMapper<byte[]> FILE_DATA_ROW_MAPPER = new RowMapper<byte[]>() {
        @Override
        public byte[] mapRow(final Cursor cursor) throws DataRuntimeException {
            try {
                final int unpackedSize = cursor.getInt(0);
                final boolean compressed = cursor.getShort(1) == 1;
                final byte[] packedData = cursor.getBlob(2);

                if (!compressed) {
                    return packedData; // the packed data is the resource-data
                }

                // The whole blob is inflated in one call, so the output must come out at exactly
                // the stored unpacked size. For a size of 500, anything other than 500 bytes
                // raises the AssertionError, which is wrapped into a DataRuntimeException below.
                final Inflater inflater = new Inflater();
                try {
                    final byte[] unpacked = new byte[unpackedSize];
                    inflater.setInput(packedData);
                    if (inflater.inflate(unpacked) != unpackedSize) {
                        throw new AssertionError();
                    }
                    return unpacked;
                } finally {
                    // Ends the inflater on every path so its native memory is released.
                    inflater.end();
                }
            } catch (Exception e) {
                throw new DataRuntimeException(e.getMessage(), e);
            }
        }
    };
    final FileMapIO mFileMapIO;
    /**
     * Held weakly. Once the application is collected, any call that needs it throws
     * IllegalStateException.
     */
    private final WeakReference<Application> mApp;
    private DatabaseOpenHelper mDbOpenHelper;
    private SQLiteDatabase mProductionDb;

    /**
     * Creates a new ResourceFileStorage.
     *
     * @param application   {@link Application}
     * @param fileMapReader a io interface for reading and writing file map data for the app
     */
    ResourceFileStorage(final Application application, final FileMapIO fileMapReader) {
        this.mApp = new WeakReference<>(application);
        this.mFileMapIO = fileMapReader;
    }

    /**
     * Returns the managed {@link Application}.
     *
     * @return the checked {@link Application}
     * @throws IllegalStateException if the {@link Application} is not available
     */
    private Application getCheckedApplication() throws IllegalStateException {
        final Application application = mApp.get();
        if (application == null) {
            throw new IllegalStateException("The application is not avaialble.");
        }
        return application;
    }

    @Override
    public FileStorageType getType() {
        return FileStorageType.RESOURCES;
    }

    @Override
    public InputStream read(final String path) throws IOException {
        // The lock keeps a read from running while updateDatabase() closes and swaps the database
        // file.
        synchronized (SYNC_MUTEX) {
            final SQLiteDatabase db = getProductionDatabase();
            try {
                final byte[] data = SqlHelper.queryForObject(
                        db, "SELECT size, compressed, data FROM tbl_file WHERE path = ?",
                        FILE_DATA_ROW_MAPPER, path
                );
                // A missing path yields null rather than an exception. Query or inflate failures
                // surface as IOException.
                if (data == null) {
                    return null; // the resource does not exist
                }
                return new ByteArrayInputStream(data);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public OutputStream write(final String path) throws IOException {
        throw new UnsupportedOperationException("Writing files to production resource storage is not supported.");
    }

    @Override
    public void delete(final String path) throws IOException {
        throw new UnsupportedOperationException("Deleting files from production resource storage is not supported.");
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public Collection<String> listFiles(final String parentDir, final Pattern matchPattern) {
        return listEntries(parentDir, matchPattern, "SELECT path FROM tbl_file WHERE parent_dir = ?");
    }

    @Override
    public Collection<String> listDirectories(final String parentDir, final Pattern matchPattern) {
        return listEntries(parentDir, matchPattern, "SELECT path FROM tbl_dir WHERE parent_dir = ?");
    }

    /**
     * Returns only the last path segment of each entry, and the pattern is matched against that
     * name, not the full path. For example, "img/logo.json" yields "logo.json". Errors are logged
     * and give an empty collection.
     */
    private Collection<String> listEntries(final String parentDir, final Pattern matchPattern, final String query) {
        synchronized (SYNC_MUTEX) {
            final SQLiteDatabase db = getProductionDatabase();
            try {
                final List<String> matchedEntries = SqlHelper.queryForList(db, query, PATH_ROW_MAPPER, parentDir);
                if (matchedEntries.isEmpty()) {
                    // The empty set here is immutable, while the matched result below is a mutable
                    // LinkedList.
                    return Collections.emptySet();
                }

                final List<String> result = new LinkedList<>();
                for (final String path : matchedEntries) {
                    final String name = path.substring(path.lastIndexOf("/") + 1);
                    if (matchPattern.matcher(name).matches()) {
                        result.add(name);
                    }
                }
                return result;
            } catch (Exception e) {
                Log.e(TAG, "Error while listing resource entries: " + parentDir, e);
                return Collections.emptySet();
            }
        }
    }

    @Override
    public boolean isFile(final String path) {
        synchronized (SYNC_MUTEX) {
            final SQLiteDatabase db = getProductionDatabase();
            try {
                final Long exists = SqlHelper.queryForObject(db, "SELECT 1 FROM tbl_file WHERE path = ?",
                        SIZE_ROW_MAPPER, path);
                return exists != null;
            } catch (Exception e) {
                Log.e(TAG, "Error while resolving resource file: " + path, e);
                return false;
            }
        }
    }

    @Override
    public long getFilesize(final String path) {
        synchronized (SYNC_MUTEX) {
            final SQLiteDatabase db = getProductionDatabase();
            try {
                final Long fileSize = SqlHelper.queryForObject(db, "SELECT size FROM tbl_file WHERE path = ?",
                        SIZE_ROW_MAPPER, path);
                if (fileSize == null) {
                    return -1;
                }
                return fileSize;
            } catch (Exception e) {
                Log.e(TAG, "Error while resolving resource file: " + path, e);
                return -1;
            }
        }
    }

    @Override
    public boolean isDirectory(final String path) {
        synchronized (SYNC_MUTEX) {
            final SQLiteDatabase db = getProductionDatabase();
            try {
                final Long exists = SqlHelper.queryForObject(db, "SELECT 1 FROM tbl_dir WHERE path = ?",
                        SIZE_ROW_MAPPER, path);
                return exists != null;
            } catch (Exception e) {
                Log.e(TAG, "Error while resolving resource directory: " + path, e);
                return false;
            }
        }
    }

    @Override
    public String getAbsolutePath(final String path) {
        throw new UnsupportedOperationException("Absolute paths for DB location is not supported.");
    }

    /**
     * Creates a new resource storage handler for writing data.
     *
     * @return an instance
     */
    ResourceStorageEditor createEditor() {
        return new ResourceFileStorageEditor();
    }

    /**
     * Returns <code>TRUE</code>, if the given <code>path</code> can be compressed with deflate.
     *
     * @param path the path to test for a compressible content
     * @return <code>TRUE</code> for a compressible path, otherwise <code>FALSE</code>
     */
    boolean isCompressibleData(final String path) {
        // In effect only paths ending in ".json" are compressed. The flag depends on nothing but
        // the path, so every rewrite of the same path gets the same flag.
        return path.endsWith(".json") && !path.endsWith(".txt");
    }

    /**
     * Returns the read only production database, opening it if needed.
     *
     * @return a database instance
     */
    private SQLiteDatabase getProductionDatabase() {
        synchronized (SYNC_MUTEX) {
            if (mProductionDb == null) {
                final File dbFile = getDatabaseFile(true, false);
                mDbOpenHelper = getDatabase(dbFile.getAbsolutePath());
                mProductionDb = mDbOpenHelper.getReadableDatabase();
            }
            return mProductionDb;
        }
    }

    /**
     * Tries to close a possible opened read only database connection and replaces the current database
     * with a new one from the editor.
     * <p/>
     * Using the read only database must be possible after this method was called.
     *
     * @throws IOException if replacing the database or file map files fails
     */
    void updateDatabase() throws IOException {
        // The production connection must be closed before its file is deleted. The next read
        // reopens it lazily from the new file.
        synchronized (SYNC_MUTEX) {
            if (mProductionDb != null) {
                mProductionDb.close();
                mDbOpenHelper.close();
                mProductionDb = null;
                mDbOpenHelper = null;
                SQLiteDatabase.releaseMemory(); // release all cached resources
            }

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Replace production database");
            }

            final File dbFile = getDatabaseFile(true, false);
            final File dbUpdateFile = getDatabaseFile(false, false);

            // The production file is deleted even when no update file exists, so storage can end
            // up with no production database. The file map is handled the same way below.
            FileUtils.delete(dbFile);
            if (dbUpdateFile.isFile()) {
                dbFile.getParentFile().mkdirs();
                FileUtils.move(dbUpdateFile, dbFile);
            }

            final File fileMapFile = getFileMapFile(true);
            final File fileMapUpdateFile = getFileMapFile(false);

            FileUtils.delete(fileMapFile);
            if (fileMapUpdateFile.isFile()) {
                fileMapFile.getParentFile().mkdirs();
                FileUtils.move(fileMapUpdateFile, fileMapFile);
            }
        }
    }

    /**
     * Returns a database open helper for the database at the given path.
     *
     * @param dbPath the path to the database to connect
     * @return a {@link DatabaseOpenHelper}
     */
    DatabaseOpenHelper getDatabase(final String dbPath) {
        synchronized (SYNC_MUTEX) {
            return DatabaseOpenHelper.getInstance(getCheckedApplication(), DB_NAME, DB_VERSION,
                    ClassPathSqlScriptProvider.getDefaultClassPathSqlScriptProvider(),
                    dbPath);
        }
    }

    /**
     * Returns the database file from two different sources(eg. read only or update).
     *
     * @param production    <code>TRUE</code> for the production database, <code>FALSE</code> for the update database
     * @param copyIfMissing <code>TRUE</code> to create a missing update database as copy of the production database
     * @return the database file
     */
    File getDatabaseFile(final boolean production, final boolean copyIfMissing) {
        if (production) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                // Workaround for SDK 21
                return getCheckedApplication().getDatabasePath(DB_NAME + "-production");
            }
            // On all versions except SDK 21, production lives under the external files dir "db".
            // The update file lives in the external cache dir.
            return new File(getCheckedApplication().getExternalFilesDir("db"), DB_NAME + "-production");
        }

        final File dbFile;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            // Workaround for SDK 21
            dbFile = getCheckedApplication().getDatabasePath(DB_NAME + "-update");
        } else {
            dbFile = new File(getCheckedApplication().getExternalCacheDir(), "db/" + DB_NAME + "-update");
        }

        // Copying production into a missing update database lets edits start from the current
        // content. If there is no production file either, nothing is copied. Copy failures are
        // rethrown as SQLiteException.
        synchronized (SYNC_MUTEX) {
            if (!dbFile.isFile() && copyIfMissing) {
                final File productionDbFile = getDatabaseFile(true, false);
                if (productionDbFile.isFile()) {
                    try {
                        dbFile.getParentFile().mkdirs();
                        FileUtils.copy(productionDbFile, dbFile);
                    } catch (IOException e) {
                        throw new SQLiteException("Error while creating update database from production database", e);
                    }
                }
            }
        }

        return dbFile;
    }

    /**
     * Returns the file map file of this storage.
     *
     * @param production <code>TRUE</code> for a production file, otherwise <code>FALSE</code> for any update file.
     * @return the file
     */
    File getFileMapFile(final boolean production) {
        // Each file map sits next to its own database file. On SDK 21 both databases share one
        // directory, and only the distinct names "res.filemap" and "update.filemap" keep the two
        // maps apart.
        if (production) {
            return new File(getDatabaseFile(true, false).getParentFile(), "res.filemap");
        }
        return new File(getDatabaseFile(false, false).getParentFile(), "update.filemap");
    }

    public class ResourceFileStorageEditor implements ResourceStorageEditor {

        private SQLiteDatabase mUpdateDb;
        private DatabaseOpenHelper mUpdateDbOpenHelper;
        private SQLiteStatement mInsertDirStmt;
        private SQLiteStatement mCheckFileStmt;
        private SQLiteStatement mInsertFileStmt;
        private SQLiteStatement mUpdateFileStmt;
        private Deflater mDeflater;
        private byte[] mDeflateBuffer;
        private byte[] mDataBuffer;

        /**
         * Default constructor of ResourceFileStorageEditor.
         */
        ResourceFileStorageEditor() {
            // nothing to do
        }

        /**
         * The first call opens the update database, creating it as a copy of production when
         * missing, and begins one transaction. That transaction stays open until releaseDb(), so
         * all edits commit or roll back together.
         */
        private synchronized SQLiteDatabase getDatabase() {
            if (mUpdateDb == null) {
                final File dbFile = getDatabaseFile(false, true);
                mUpdateDbOpenHelper = ResourceFileStorage.this.getDatabase(dbFile.getAbsolutePath());
                mUpdateDb = mUpdateDbOpenHelper.getWritableDatabase();
                mUpdateDb.beginTransaction();
            }
            return mUpdateDb;
        }

        private synchronized SQLiteStatement getInsertDirStatement() {
            if (mInsertDirStmt == null) {
                mInsertDirStmt = getDatabase().compileStatement("INSERT INTO tbl_dir VALUES (?, ?)");
            }
            return mInsertDirStmt;
        }

        private synchronized SQLiteStatement getCheckFileStatement() {
            if (mCheckFileStmt == null) {
                mCheckFileStmt = getDatabase().compileStatement("SELECT count(1) FROM tbl_file WHERE path = ?");
            }
            return mCheckFileStmt;
        }

        private synchronized SQLiteStatement getInsertFileStatement() {
            if (mInsertFileStmt == null) {
                // Positional insert: path, parent_dir, compressed, size, data. The order must
                // match the column order of tbl_file.
                mInsertFileStmt = getDatabase().compileStatement("INSERT INTO tbl_file VALUES (?, ?, ?, ?, ?)");
            }
            return mInsertFileStmt;
        }

        private synchronized SQLiteStatement getUpdateFileStatement() {
            if (mUpdateFileStmt == null) {
                // The compressed flag is not updated. It is derived from the path, so it already
                // matches the existing row.
                mUpdateFileStmt = getDatabase().compileStatement(
                        "UPDATE tbl_file SET size = ?, data = ? WHERE path = ?"
                );
            }
            return mUpdateFileStmt;
        }

        @Override
        public InputStream readFileMap() throws FileNotFoundException {
            return new FileInputStream(getFileMapFile(true));
        }

        @Override
        public OutputStream write(final String path) throws IOException {
            return new ResourceOutputstream(path);
        }

        @Override
        public OutputStream writeFileMap() throws IOException {
            final File fileMap = getFileMapFile(false);
            fileMap.getParentFile().mkdirs();
            return new FileOutputStream(fileMap);
        }

        @Override
        public void delete(final String path) throws IOException {
            final SQLiteDatabase db = getDatabase();
            try {
                db.delete("tbl_dir", "path = ?", new String[]{path});
                db.delete("tbl_file", "path = ?", new String[]{path});
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * Directories are rebuilt from scratch from the parent_dir values of tbl_file. A directory
         * without files therefore does not survive a commit.
         */
        @Override
        public void commit() throws IOException {
            try {
                final SQLiteDatabase db = getDatabase();
                try {
                    // update directory list
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Synchronizing directories...");
                    }
                    db.delete("tbl_dir", null, null);
                    final SQLiteStatement insertDir = getInsertDirStatement();

                    final Stack<String> pathBuffer = new Stack<>();
                    pathBuffer.push(""); // push the root for mutual comparison

                    // synchronize directories, sorted with their separator, so that each directory
                    // comes right before its subdirectories, e.g. "a-b" before "a" and "a/c"
                    final Cursor cursor = db.rawQuery(
                            "SELECT DISTINCT parent_dir FROM tbl_file ORDER BY parent_dir || '/'", new String[0]
                    );
                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                synchronizeDirs(cursor.getString(0), insertDir, pathBuffer);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }

                    // releaseDb() ends the transaction, which commits only if this line was
                    // reached. On an exception it rolls back.
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    throw new IOException("Error while finalizing update database", e);
                } finally {
                    releaseDb();
                }

                // Runs only after releaseDb() has closed the update database, so the file that is
                // moved is no longer open.
                updateDatabase();
            } catch (Throwable throwable) {
                // Rethrows the original throwable unwrapped, including checked ones. An
                // IOException from updateDatabase() reaches the caller as-is.
                throw rethrow(throwable);
            }
        }

        /**
         * The parent dirs arrive sorted with a trailing separator, and the stack holds the chain of
         * directories just inserted, each ending in a separator. Ancestors found on top of the
         * stack are not inserted again. For "a/b/c", this inserts "a/b/c", "a/b" and "a", each with
         * its parent, then pushes "a/", "a/b/" and "a/b/c/". A following "a/b/d" pops "a/b/c/",
         * inserts only "a/b/d", and stops at "a/b".
         */
        private void synchronizeDirs(final String path, final SQLiteStatement insertStatement, final Stack<String
                > pathBuffer) {
            final String currentDirPath = path + File.separatorChar; // must end with a '/'
            if (pathBuffer.peek().equals(currentDirPath)) {
                return;
            }

            // pop until the top of the buffer is a prefix of the current path
            while (!currentDirPath.startsWith(pathBuffer.peek())) {
                pathBuffer.pop();
            }

            String parentDir = new File(path).getParent(); // use relative paths, thus no '/' is expected
            // For a top-level directory, the parent is stored as "". The root itself, a blank
            // path, is never inserted.
            if (parentDir == null) {
                if (StringUtils.isBlank(path)) {
                    return;
                }
                parentDir = "";
            }

            insertStatement.bindString(1, path);
            insertStatement.bindString(2, parentDir);
            insertStatement.execute();
            insertStatement.clearBindings();

            synchronizeDirs(parentDir, insertStatement, pathBuffer);

            pathBuffer.push(currentDirPath);
        }

        private void releaseDb() {
            // Statements are closed before their database. The transaction is ended before the
            // database is closed.
            if (mInsertDirStmt != null) {
                mInsertDirStmt.close();
                mInsertDirStmt = null;
            }
            if (mCheckFileStmt != null) {
                mCheckFileStmt.close();
                mCheckFileStmt = null;
            }
            if (mInsertFileStmt != null) {
                mInsertFileStmt.close();
                mInsertFileStmt = null;
            }
            if (mUpdateFileStmt != null) {
                mUpdateFileStmt.close();
                mUpdateFileStmt = null;
            }
            if (mUpdateDb != null) {
                mUpdateDb.endTransaction();
                mUpdateDb.close();
                mUpdateDb = null;
            }
            if (mUpdateDbOpenHelper != null) {
                mUpdateDbOpenHelper.close();
                mUpdateDbOpenHelper = null;
            }
        }

        @Override
        public void close() throws Exception {
            releaseDb();

            SQLiteDatabase.releaseMemory(); // release all cached resources

            // Ends the deflater to free its native memory and drops the 15 MB buffer, so the
            // editor holds nothing large after close.
            if (mDeflater != null) {
                mDeflater.end();
                mDeflater = null;
            }

            mDataBuffer = null;
            mDeflateBuffer = null;
        }

        /**
         * Removes the update database and the update file map. Failures are only logged.
         */
        @Override
        public void cleanup() {
            final File editorDBFile = getDatabaseFile(false, false);
            try {
                FileUtils.delete(editorDBFile);
            } catch (Exception e) {
                Log.e(TAG, "Error while deleting temporary database files", e);
            }
            final File fileMapFile = getFileMapFile(false);
            try {
                FileUtils.delete(fileMapFile);
            } catch (Exception e) {
                Log.e(TAG, "Error while deleting temporary file map data", e);
            }
        }

        /**
         * Returns a shared deflater instance for resource compression.
         *
         * @return a deflater instance
         */
        private Deflater getDeflater() {
            if (mDeflater == null) {
                mDeflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
            }
            return mDeflater;
        }

        /**
         * Returns a shared buffer for the deflate algorithm.
         *
         * @return a shared buffer instance
         */
        private byte[] getDeflateBuffer() {
            if (mDeflateBuffer == null) {
                mDeflateBuffer = new byte[8 * 1024]; // 8KB
            }
            return mDeflateBuffer;
        }

        /**
         * Returns a shared buffer of 15MB for resource data.
         *
         * @return the shared resource data buffer
         */
        byte[] getDataBuffer() {
            if (mDataBuffer == null) {
                // One buffer of 15,000,000 bytes is shared by all streams of this editor. A single
                // resource larger than that overflows it with an index exception. Only one stream
                // may be filled at a time, because each one writes from offset 0.
                mDataBuffer = new byte[15000000];
            }
            return mDataBuffer;
        }

        /**
         * Writes the resource data held in the shared data buffer to the storage.
         *
         * @param path         the path of the resource
         * @param unpackedSize the number of bytes of resource data in the shared data buffer
         * @throws IOException if writing fails
         */
        void writeFileEntry(String path, final int unpackedSize) throws IOException {
            final boolean compressed = isCompressibleData(path);
            final byte[] data;

            if (compressed) {
                final Deflater deflater = getDeflater();
                // The deflater is reused across entries, so it must be reset before each new
                // input.
                deflater.reset();
                deflater.setInput(getDataBuffer(), 0, unpackedSize);
                deflater.finish();

                // compress the data portion of the resource
                try (SharedByteArrayOutputstream buffer = new SharedByteArrayOutputstream()) {
                    final byte[] deflateBuffer = getDeflateBuffer();
                    while (!deflater.finished()) {
                        int count = deflater.deflate(deflateBuffer);
                        buffer.write(deflateBuffer, 0, count);
                    }

                    data = Arrays.copyOf(getDataBuffer(), buffer.getLength());
                }
            } else {
                // no compression
                data = Arrays.copyOf(getDataBuffer(), unpackedSize);
            }

            try {
                // check for existing file datasets
                final SQLiteStatement selectFile = getCheckFileStatement();
                selectFile.bindString(1, path);
                final long fileEntryCount = selectFile.simpleQueryForLong();

                if (fileEntryCount == 0) {
                    // no existing entry
                    final String parentDir = new File(path).getParent(); // use relative paths, thus no '/' is expected
                    final SQLiteStatement insertFile = getInsertFileStatement();
                    insertFile.bindString(1, path);
                    insertFile.bindString(2, parentDir == null ? "" : parentDir);
                    insertFile.bindLong(3, compressed ? 1 : 0);
                    insertFile.bindLong(4, unpackedSize);
                    insertFile.bindBlob(5, data);
                    insertFile.execute();
                    insertFile.clearBindings();
                } else {
                    // existing entry
                    final SQLiteStatement updateFile = getUpdateFileStatement();
                    updateFile.bindLong(1, unpackedSize);
                    updateFile.bindBlob(2, data);
                    updateFile.bindString(3, path);
                    updateFile.execute();
                    updateFile.clearBindings();
                }
                // Clears the bindings of the reused statements so no value carries over to the
                // next entry.
                selectFile.clearBindings();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * Returns <code>TRUE</code>, if the storages have enough free space for an update of the given size.
         *
         * @param neededSpace the size of the update data
         * @return <code>TRUE</code> if enough space is available, otherwise <code>FALSE</code>
         */
        public boolean isEnoughStorageSpaceForUpdate(final long neededSpace) {
            final File productionDbFile = getDatabaseFile(true, false);
            final List<String> deviceStorages = createDeviceStorageList();
            final String storageProductionDb = getStoragePathOfFile(productionDbFile, deviceStorages);
            final long availableProductionStorageSize = getFreeSpaceOfStorage(storageProductionDb);
            final String storageCacheDir = getStoragePathOfFile(getExternalCacheDir(), deviceStorages);
            final long availableCacheSize = getFreeSpaceOfStorage(storageCacheDir);

            // The production file size is included because the update database starts as a copy of
            // production.
            return calcNeededSpaceForUpdateAll(storageProductionDb, storageCacheDir, availableProductionStorageSize,
                    availableCacheSize, neededSpace,
                    productionDbFile.length());
        }

        private long getFreeSpaceOfStorage(final String storage) {
            final StatFs stat = new StatFs(storage);

            // The free space is the available blocks times the block size. For example, 1000
            // blocks of 4096 bytes give 4,096,000 bytes.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        }

        /**
         * Returns the canonical path of the given file. Be aware of not using the absolute path!
         *
         * @param file the file to use
         * @return the canonical file path
         */
        private String getCanonicalPath(File file) {
            String canonicalPath = null;

            try {
                canonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                Log.e(TAG, "Error while getting canonical path of file: " + file, e);
            }
            return canonicalPath;
        }

        private boolean calcNeededSpaceForUpdateAll(String productionStorage, String cacheStorage,
                long availableProductionStorageSize,
                long availableCacheSize, long neededSpace, long productionDbFileSize) {

            boolean result;

            if (productionStorage.equals(cacheStorage)) {
                // calculate space is only needed for the files in one storage
                result = availableProductionStorageSize > productionDbFileSize + neededSpace * 2;
            } else {
                // production files and cache files are on different storages
                result =
                        availableProductionStorageSize > productionDbFileSize + neededSpace &&
                                availableCacheSize > neededSpace; // the cache storage must hold the update data
            }

            return result;
        }

        /**
         * The order sets priority, because the first storage whose path is a prefix of a file's
         * path wins. SECONDARY_STORAGE is added as given, without canonicalising it.
         */
        private List<String> createDeviceStorageList() {
            final List<String> external = new ArrayList<>();

            final String primary = getCanonicalPath(Environment.getExternalStorageDirectory());

            if (!StringUtils.isBlank(primary)) {
                external.add(primary);
            }

            final String secondary = System.getenv("SECONDARY_STORAGE");

            if (!StringUtils.isBlank(secondary)) {
                external.add(secondary);
            }

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                // SDK 21 stores the databases in the app data directory
                external.add(getCheckedApplication().getApplicationInfo().dataDir);
            }

            return external;
        }

        private String getStoragePathOfFile(File file, List<String> storagePaths) {
            final String canonicalPath = getCanonicalPath(file);
            if (!StringUtils.isBlank(canonicalPath)) {
                // Returns the first storage root that prefixes the canonical path. The warning
                // below is also logged when the path is non-blank but no root matched.
                for (String storage : storagePaths) {
                    if (!StringUtils.isBlank(storage) && canonicalPath.startsWith(storage)) {
                        return storage;
                    }
                }
            }

            Log.w(TAG, "The given file-path is blank, which normally  never should happen. Filepath : " +
                    canonicalPath);
            return null;
        }

        private File getDatabaseFile(final boolean production, final boolean copyIfMissing) {
            return ResourceFileStorage.this.getDatabaseFile(production, copyIfMissing);
        }

        private File getExternalCacheDir() {
            return getCheckedApplication().getExternalCacheDir();
        }

        private <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * A commit able output stream.
         */
        final class ResourceOutputstream extends SharedByteArrayOutputstream {

            private final String mPath;

            /**
             * Creates a new output stream.
             */
            ResourceOutputstream(final String path) {
                mPath = path;
            }

            /**
             * Nothing reaches the database until the stream is closed. Closing stores the buffered
             * bytes under this stream's path.
             */
            @Override
            public void close() throws IOException {
                writeFileEntry(mPath, getLength());
                super.close(); // nothing to do after close
            }
        }

        /**
         * An optimized output stream for the data buffer.
         */
        private class SharedByteArrayOutputstream extends OutputStream {
            /**
             * Every stream starts at index 0 of the shared data buffer and writes with no bounds
             * check beyond the array itself.
             */
            private int mIndex = 0;

            /**
             * Creates a new shared byte array output stream.
             */
            SharedByteArrayOutputstream() {
                // no initialization needed
            }

            @Override
            public void write(final int oneByte) throws IOException {
                getDataBuffer()[mIndex++] = (byte) oneByte;
            }

            @Override
            public void write(final byte[] bytes) throws IOException {
                write(bytes, 0, bytes.length);
            }

            @Override
            public void write(final byte[] bytes, final int off, final int len) throws IOException {
                System.arraycopy(bytes, off, getDataBuffer(), mIndex, len);
                mIndex += len;
            }

            public int getLength() {
                return mIndex;
            }
        }
    }
}
