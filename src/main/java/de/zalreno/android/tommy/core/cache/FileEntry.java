package de.zalreno.android.tommy.core.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * A temporary file to write a cache entry into; {@link FileCache#cache(String, FileEntry)} moves
 * it into the cache.
 */
public class FileEntry {

    private final File mFile;

    FileEntry(final File file) {
        mFile = file;
    }

    File getFile() {
        return mFile;
    }

    /**
     * @return a new stream writing the entry's file.
     * @throws FileNotFoundException if the file cannot be created.
     */
    public OutputStream getOutputStream() throws FileNotFoundException {
        return new FileOutputStream(mFile);
    }
}
