package de.zalreno.android.tommy.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * One storage of files addressed by relative paths.
 */
interface FileStorage {

    /**
     * @return The type of this storage.
     */
    FileStorageType getType();

    /**
     * Opens a file for reading.
     *
     * @param path
     *            The relative path of the file.
     * @return The stream of the file content.
     * @throws FileNotFoundException
     *             The file does not exist.
     * @throws IOException
     *             Error while opening the file.
     */
    InputStream read(String path) throws FileNotFoundException, IOException;

    /**
     * Opens a file for writing, replacing its content.
     *
     * @param path
     *            The relative path of the file.
     * @return The stream to write the content to.
     * @throws IOException
     *             Error while opening the file.
     */
    OutputStream write(String path) throws IOException;

    /**
     * Deletes a file or directory.
     *
     * @param path
     *            The relative path.
     * @throws IOException
     *             Error while deleting.
     */
    void delete(String path) throws IOException;

    /**
     * @return The names of the files in the directory that match the pattern.
     */
    Collection<String> listFiles(String path, Pattern pattern);

    /**
     * @return The names of the directories in the directory that match the pattern.
     */
    Collection<String> listDirectories(String path, Pattern pattern);

    /**
     * @return True if the path is a file of this storage.
     */
    boolean isFile(String path);

    /**
     * @return True if the path is a directory of this storage.
     */
    boolean isDirectory(String path);

    /**
     * @return The size of the file in bytes, or -1 if unknown.
     */
    long getFilesize(String path);

    /**
     * @return The absolute path (or URL) of the file.
     */
    String getAbsolutePath(String path);

    /**
     * @return True if files can be written to and deleted from this storage.
     */
    boolean isWritable();
}
