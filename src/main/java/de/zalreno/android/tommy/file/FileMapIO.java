package de.zalreno.android.tommy.file;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Reads and writes {@link FileMap}s in one format.
 */
public interface FileMapIO {

    /**
     * Reads a file map into the builder.
     */
    void read(InputStream input, FileMap.Builder builder) throws IOException;

    /**
     * Parses a file map, handing its parts to the callback.
     */
    void parse(InputStream input, FileMapParseCallback callback) throws IOException;

    /**
     * Writes a file map.
     */
    void write(OutputStream output, FileMap map) throws IOException;

    /**
     * Creates a writer that writes a file map piece by piece.
     *
     * @param attrs
     *            The flags of the file attributes to write.
     */
    FileMapWriter getFileMapWriter(OutputStream output, int attrs) throws IOException;


    /**
     * Receives the parts of a parsed file map; returning false stops the parsing.
     */
    interface FileMapParseCallback {

        boolean onTimestampParsed(long timestamp) throws ParseException;

        boolean onFileEntryParsed(String path, String checksum, long size) throws ParseException;
    }


    /**
     * Writes a file map piece by piece; the map is complete on close.
     */
    interface FileMapWriter extends Closeable {

        void write(long timestamp) throws IOException;

        void write(FileMap.FileEntry entry) throws IOException;

        void write(String path, String checksum, long size) throws IOException;
    }
}
