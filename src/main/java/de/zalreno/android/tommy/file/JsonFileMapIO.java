package de.zalreno.android.tommy.file;

import android.util.JsonReader;

import de.zalreno.android.commons.component.Component;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;

import javax.inject.Named;

/**
 *
 * A {@link FileMapIO} implementation that reads and writes a JSON file to read and write
 * {@link FileMap} instances.
 *
 * <p>
 * In this implementation the following extension for objects and properties are used:
 * <ul>
 * <li><code>$schema</code> as property in the root object defines the schema the document is compatible to. This could
 * be an URI pointing to the schema description and the version and a fragment that defines the used schema eleemnt. For
 * the JSON FileMap writer the file map part of the document is selected by the <code>#files</code> in the end.</li>
 * <li><code>ts</code> timestamp</li>
 * <li><code>files</code> array of files</li>
 * <li><code>path</code> file path</li>
 * <li><code>md5</code> checksum of file content</li>
 * <li><code>size</code> file size</li>
 * </ul>
 * </p>
 *
 */
@Component(FileMapIO.class)
@Named("JSON")
public class JsonFileMapIO implements FileMapIO {

    @Override
    public void read(final InputStream input, final FileMap.Builder builder) throws IOException {

        if (input == null) {
            throw new IllegalArgumentException("The input stream is null.");
        }
        if (builder == null) {
            throw new IllegalArgumentException("The file map builder is null.");
        }

        parse(input, new FileMapIO.FileMapParseCallback() {

            @Override
            public boolean onTimestampParsed(long timestamp) {
                builder.setTimestamp(timestamp);
                return true;
            }

            @Override
            public boolean onFileEntryParsed(final String path, final String checksum, final long size) throws ParseException {
                try {
                    builder.addFileEntry(path, checksum, size);
                    return true;
                }
                catch (final IllegalArgumentException ex) {
                    // Builder rejections become a ParseException at offset 0, which parseFileEntry
                    // rethrows as an IOException.
                    throw new ParseException(ex.getMessage(), 0);
                }
            }
        });
    }


    @Override
    public void parse(final InputStream input, final FileMapParseCallback callback) throws IOException {
        if (input == null) {
            throw new IllegalArgumentException("The input stream is null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("The callback is null.");
        }
        // Closing the JsonReader also closes the input stream passed in.
        try (JsonReader in = new JsonReader(new InputStreamReader(input))) {
            parseFileEntries(in, callback);
        }
    }


    /**
     * Parses all file entries from the provided reader and passes them to the callback.
     *
     * @param reader
     *            The JSON reader.
     * @param callback
     *            The file map parse callback.
     * @throws IOException
     *             There was an error while reading from the stream.
     */
    protected void parseFileEntries(final JsonReader reader, final FileMapParseCallback callback) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            // Only "files" and "ts" are read, in whatever order they appear; other root
            // properties, including "$schema", are skipped.
            if (name.equals("files")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // A false from the callback returns at once without reading the closing
                    // brackets, so the rest of the document is left unread.
                    if (!parseFileEntry(reader, callback)) {
                        // stop parsing on false
                        return;
                    }
                }
                reader.endArray();
            }
            else if (name.equals("ts")) {
                final boolean doContinue;
                try {
                    doContinue = callback.onTimestampParsed(reader.nextLong());
                } catch (ParseException ex) {
                    throw new IOException("The file map entry is invalid: " + ex.getMessage(), ex);
                }
                if (!doContinue) {
                    // stop parsing on false
                    return;
                }
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }


    /**
     * Parses the next file entry object.
     *
     * @param reader
     *            The JSON reader.
     * @param callback
     *            The file map parse callback.
     * @throws IOException
     *             There was an error while reading from the stream.
     * @return True if parsing shall continue; false if parsing shall stop.
     */
    protected boolean parseFileEntry(final JsonReader reader, final FileMapParseCallback callback) throws IOException {
        // Missing properties reach the callback as a null path or checksum and a size of -1.
        String path = null, checksum = null;
        long size = -1;

        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if (name.equals("path")) {
                path = reader.nextString();
            }
            else if (name.equals("md5")) {
                checksum = reader.nextString();
            }
            else if (name.equals("size")) {
                size = reader.nextLong();
            }
            else {
                reader.skipValue();
            }
        }
        reader.endObject();

        try {
            return callback.onFileEntryParsed(path, checksum, size);
        } catch (ParseException ex) {
            throw new IOException("The file map entry is invalid: " + ex.getMessage(), ex);
        }
    }


    @Override
    public void write(final OutputStream output, final FileMap map) throws IOException {
        if (output == null) {
            throw new IllegalArgumentException("The output stream is null.");
        }
        if (map == null) {
            throw new IllegalArgumentException("The file map is null.");
        }

        // Attribute flags 3 make the writer emit both md5 and size for each entry.
        try (FileMapWriter out = getFileMapWriter(output, 3)) {
            out.write(map.getTimestamp());
            for (final FileMap.FileEntry entry : map.getEntries()) {
                out.write(entry);
            }
        }
    }


    @Override
    public FileMapWriter getFileMapWriter(final OutputStream output, final int attrs) throws IOException {
        if (output == null) {
            throw new IllegalArgumentException("The output stream is null.");
        }
        return new JsonFileMapWriter(output, attrs);
    }



    /**
     * The JSON FileMap writer.
     *
     */
    public class JsonFileMapWriter implements FileMapWriter {

        /** The buffered writer. */
        private final BufferedWriter mWriter;
        /** The attributes of files to be written. */
        private final int mFields;

        /** True if this is the first file (and so the start of the files array shall be written). */
        private boolean mFirstFile;
        /** The optional timestamp. */
        private Long mTs;


        /**
         * Constructor that initializes the data fields.
         *
         * @param output The output stream to wirte to.
         * @param attrs The bitset with the flags for the attributes that shall be written.
         */
        JsonFileMapWriter(final OutputStream output, final int attrs) throws IOException {
            // Without an explicit charset, OutputStreamWriter uses the platform default encoding.
            mWriter = new BufferedWriter(new OutputStreamWriter(output));
            mFields = attrs;
            mFirstFile = true;
            // The root object is opened here and closed only in close(), so the output is complete
            // JSON only after close.
            mWriter.write("{ " +
                    "\"$schema\": \"http://schemas.example/pgx/incremental-update/v1#files\"");
        }


        @Override
        public void write(final long timestamp) throws IOException {
            // A timestamp given before any file goes right after "$schema". Once files have
            // started, it is held and written after the files array in close().
            if(mFirstFile) {
                writeTs(timestamp);
            } else {
                mTs = timestamp;
            }
        }


        private void writeTs(long timestamp) throws IOException {
            mWriter.write(",\n\"ts\":");
            mWriter.write(String.valueOf(timestamp));
        }


        @Override
        public void write(final FileMap.FileEntry entry) throws IOException {
            write(entry.getPath(), entry.getChecksum(), entry.getSize());
        }


        @Override
        public void write(final String path, final String checksum, final long size) throws IOException {
            if (path == null) {
                throw new IllegalArgumentException("The path is null.");
            }

            // The first entry opens the "files" array; later entries are separated by commas.
            if (mFirstFile) {
                mFirstFile = false;
                mWriter.write(",\n\"files\":[\n");
            } else {
                mWriter.write(",\n");
            }

            mWriter.write("{\"path\":\"");
            // The path and checksum are written escaped, inside quotes.
            writeEscaped(path);
            mWriter.write("\"");

            // md5 is written when bit 1 is set and the size when bit 2 is set, e.g. both with
            // attrs 3. With attrs 2 the size is written but no md5; with attrs 1 only the md5.
            if ((mFields & 1) == 1) {
                mWriter.write(",\"md5\":\"");
                writeEscaped(checksum);
                mWriter.write("\"");
            }

            if ((mFields & 2) == 2) {
                mWriter.write(",\"size\":");
                mWriter.write(String.valueOf(size));
            }

            mWriter.write("}");
        }


        /**
         * Writes the string with its quotes, backslashes and control characters escaped, so that it
         * stays one JSON string.
         */
        private void writeEscaped(final String value) throws IOException {
            for (int i = 0; i < value.length(); i++) {
                final char c = value.charAt(i);
                if (c == '"' || c == '\\') {
                    mWriter.write('\\');
                    mWriter.write(c);
                } else if (c < 0x20) {
                    mWriter.write(String.format("\\u%04x", (int) c));
                } else {
                    mWriter.write(c);
                }
            }
        }


        @Override
        public void close() throws IOException {
            // The array is closed only if an entry opened it, so a map with no files has no
            // "files" property.
            if (!mFirstFile) {
                mWriter.write("]");
            }
            if (mTs != null) {
                writeTs(mTs);
            }
            mWriter.write("}");
            // Closing the writer also closes the underlying output stream.
            mWriter.close();
        }
    }

}
