package de.zalreno.android.tommy.file;

import de.zalreno.android.tommy.core.LocalFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Access to the application's files across all {@link FileStorageType storages}. Lookups try the storages an
 * update writes before the files shipped with the application.
 */
public interface FileService {

    /**
     * Opens a file of the first storage that holds it.
     *
     * @throws FileNotFoundException
     *             No storage holds the file.
     */
    LocalFile read(String path) throws FileNotFoundException, IOException;

    /**
     * @param dir
     *            The relative path of the directory.
     * @param regex
     *            The regular expression the file names must match.
     * @return The names of the matching files in the directory of all storages.
     */
    Collection<String> listFiles(String dir, String regex);

    /**
     * @return The type of the first storage that holds the file, or null if none does.
     */
    FileStorageType isFile(String path);

    /**
     * Opens a file of a writable storage for writing.
     */
    OutputStream write(String path, FileStorageType type) throws IOException;

    /**
     * Deletes a file or directory from every writable storage.
     */
    void delete(String path) throws IOException;

    /**
     * @return The absolute path of the file in the first storage that holds it.
     * @throws FileNotFoundException
     *             No storage holds the file.
     */
    String getAbsolutePath(String path) throws FileNotFoundException;

    /**
     * @return A new editor of the resource storage.
     */
    ResourceStorageEditor createResourceStorageEditor();
}
