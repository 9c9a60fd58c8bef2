package de.zalreno.android.tommy.file;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A timestamped list of files with their checksum and size, as the incremental update compares them.
 */
public final class FileMap {

    /** The timestamp of the map. */
    private final long mTimestamp;

    /** The file entries. */
    private final List<FileEntry> mEntries;


    private FileMap(final long timestamp, final List<FileEntry> entries) {
        mTimestamp = timestamp;
        mEntries = Collections.unmodifiableList(entries);
    }


    public long getTimestamp() {
        return mTimestamp;
    }


    public Collection<FileEntry> getEntries() {
        return mEntries;
    }


    /**
     * One file of a map.
     */
    public static final class FileEntry {

        private final String mPath;
        private final String mChecksum;
        private final long mSize;


        FileEntry(final String path, final String checksum, final long size) {
            mPath = path;
            mChecksum = checksum;
            mSize = size;
        }


        public String getPath() {
            return mPath;
        }


        public String getChecksum() {
            return mChecksum;
        }


        public long getSize() {
            return mSize;
        }
    }


    /**
     * Collects the timestamp and the entries of a map.
     */
    public static final class Builder {

        private long mTimestamp = -1;
        private final List<FileEntry> mEntries = new ArrayList<>();


        public Builder setTimestamp(final long timestamp) {
            mTimestamp = timestamp;
            return this;
        }


        /**
         * Adds a file.
         *
         * @throws IllegalArgumentException
         *             The path or checksum is missing or the size is negative.
         */
        public Builder addFileEntry(final String path, final String checksum, final long size) {
            if (path == null || checksum == null || size < 0) {
                throw new IllegalArgumentException("Incomplete file entry: " + path);
            }
            mEntries.add(new FileEntry(path, checksum, size));
            return this;
        }


        public FileMap build() {
            return new FileMap(mTimestamp, new ArrayList<>(mEntries));
        }
    }
}
