package de.zalreno.android.tommy.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Editor of the resource storage: writes and deletes resources and the file map, which take effect on
 * {@link #commit()}.
 */
public interface ResourceStorageEditor extends AutoCloseable {

    /**
     * @return The stream of the current (committed) file map.
     * @throws FileNotFoundException
     *             No file map has been committed yet.
     */
    InputStream readFileMap() throws FileNotFoundException;

    /**
     * @param path
     *            The relative path of the resource.
     * @return The stream to write the resource to; the resource is stored on close.
     * @throws IOException
     *             Error while opening the resource.
     */
    OutputStream write(String path) throws IOException;

    /**
     * @return The stream to write the new file map to.
     * @throws IOException
     *             Error while opening the file map.
     */
    OutputStream writeFileMap() throws IOException;

    /**
     * @param path
     *            The relative path of the resource to delete.
     * @throws IOException
     *             Error while deleting.
     */
    void delete(String path) throws IOException;

    /**
     * Makes all changes the current resources.
     *
     * @throws IOException
     *             Error while committing.
     */
    void commit() throws IOException;

    /**
     * Drops all uncommitted changes.
     */
    void cleanup();
}
