/*
 * Maps relative paths onto a root folder with java.io.File and serves reads, writes, deletes,
 * listings and size lookups there for one storage type. Each operation resolves its path against
 * the root given at construction. The storage always reports itself writable, and writes create
 * missing parent folders before opening the file.
 */
package de.zalreno.android.tommy.file;

import de.zalreno.android.commons.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Writable {@link FileStorage} on one of the application's own folders.
 */
final class AppFolderFileStorage implements FileStorage {

    /** The type this folder serves. */
    private final FileStorageType mType;

    /** The root folder of all relative paths. */
    private final File mRoot;


    /**
     * @param type
     *            The storage type.
     * @param root
     *            The root folder.
     */
    AppFolderFileStorage(final FileStorageType type, final File root) {
        mType = type;
        mRoot = root;
    }


    private File getFile(final String path) {
        return new File(mRoot, path);
    }


    @Override
    public FileStorageType getType() {
        return mType;
    }


    @Override
    public InputStream read(final String path) throws FileNotFoundException {
        return new FileInputStream(getFile(path));
    }


    @Override
    public OutputStream write(final String path) throws IOException {
        final File file = getFile(path);
        // Creates missing parent folders first, because FileOutputStream throws
        // FileNotFoundException when the parent directory does not exist.
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }


    @Override
    public void delete(final String path) throws IOException {
        FileUtils.delete(getFile(path));
    }


    @Override
    public Collection<String> listFiles(final String path, final Pattern pattern) {
        return listEntries(path, pattern, true);
    }


    @Override
    public Collection<String> listDirectories(final String path, final Pattern pattern) {
        return listEntries(path, pattern, false);
    }


    /**
     * Lists the names of the files or the directories in a directory that match the pattern.
     */
    private Collection<String> listEntries(final String path, final Pattern pattern, final boolean listFiles) {
        final Collection<String> names = new ArrayList<>();
        final File[] entries = getFile(path).listFiles(new FileFilter() {
            @Override
            public boolean accept(final File file) {
                // One filter serves both listings: with listFiles true it keeps regular files,
                // with false everything else in the folder, so directories; the pattern must match
                // the whole name, not just part of it.
                return file.isFile() == listFiles && pattern.matcher(file.getName()).matches();
            }
        });
        // File.listFiles returns null when the path is not a directory or cannot be read, which
        // gives an empty collection here.
        if (entries != null) {
            for (final File entry : entries) {
                names.add(entry.getName());
            }
        }
        return names;
    }


    @Override
    public boolean isFile(final String path) {
        return getFile(path).isFile();
    }


    @Override
    public boolean isDirectory(final String path) {
        return getFile(path).isDirectory();
    }


    @Override
    public long getFilesize(final String path) {
        final File file = getFile(path);
        // -1 marks a missing path or a directory, whose File.length value is unspecified.
        return file.isFile() ? file.length() : -1;
    }


    @Override
    public String getAbsolutePath(final String path) {
        return getFile(path).getAbsolutePath();
    }


    @Override
    public boolean isWritable() {
        return true;
    }
}
