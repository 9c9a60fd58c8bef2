package de.zalreno.android.tommy.file;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import de.zalreno.android.commons.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 *
 * Implementation of {@link FileStorage} that handles files in Assets.
 *
 */
final class AssetsFileStorage implements FileStorage {

    private static final String TAG = "AssetsFileHandler";

    /** The prefix of all assets paths (including absolute path). */
    private static final String ASSETS_BASE_PATH = "file:///android_asset/files/";

    /** The relative base directory for all asset files. */
    private static final String FILES_ROOT_DIR = "files";

    /** The name of the data files index. */
    private static final String INDEX_FILE = FILES_ROOT_DIR + ".index";




    /** The application. Held as weak reference so that the application itself is not kept. */
    private final WeakReference<Application> mApp;

    /** The index into the files in the repository. */
    private SoftReference<Map<String, Collection<String>>> mFilesIndex;




    /**
     * Constructor that uses the application for the initialisation of the directory access.
     *
     * @param application
     *            The application.
     */
    AssetsFileStorage(final Application application) {
        // Weak reference: every asset access goes through getCheckedApplication, which throws
        // IllegalStateException once the application has been collected.
        mApp = new WeakReference<Application>(application);
        // Starts with an empty soft reference so that getFilesIndex sees null and loads the index
        // on first use.
        mFilesIndex =
            new SoftReference<>(null);
    }


    // Section: Preconditions.

    /**
     * Gets the application from the reference and throws an IllegalStateException if it is temporarily not available.
     *
     * @return The application instance.
     */
    private Application getCheckedApplication() throws IllegalStateException {
        final Application application = mApp.get();
        if (application == null) {
            throw new IllegalStateException("The application is not avaialble.");
        }
        return application;
    }


    /**
     * The index of all directories and files in the assets files directory.
     * <p>
     * Identification key of a directory is its assets path (starting with the files root directory). The elements are
     * the names of all files and directories in the directory.
     * </p>
     *
     * @return The index with directories and files.
     * @throws IOException
     *             Error while reading the index file.
     */
    private synchronized Map<String, Collection<String>> getFilesIndex() throws IOException {
        // The index is held softly, so the collector may drop it under memory pressure; it is then
        // reloaded from the index file on the next call. The method is synchronized so concurrent
        // callers do not load it twice.
        Map<String, Collection<String>> index = mFilesIndex.get();
        if (index == null) {
            final Properties indexProperties = new Properties();

            try (InputStream in = getCheckedApplication().getAssets().open(INDEX_FILE)) {
                indexProperties.load(in);
            }

            index = new HashMap<>();
            mFilesIndex =
                new SoftReference<>(index);

            for (final Object key : indexProperties.keySet()) {
                final String skey = String.valueOf(key);
                // Values are comma lists with optional spaces, e.g. "a.png , img" gives ["a.png",
                // "img"]. Keys are assets paths such as "files/img".
                index.put(skey, Arrays.asList(indexProperties.getProperty(skey).split("\\s*,\\s*")));
            }
        }
        return index;
    }


    @Override
    public FileStorageType getType() {
        return FileStorageType.APPLICATION;
    }


    @Override
    public InputStream read(final String path) throws FileNotFoundException, IOException {
        return getCheckedApplication().getAssets().open(getAssetsPath(path));
    }


    @Override
    public OutputStream write(final String path) {
        throw new UnsupportedOperationException("Writing files to assets location is not supported.");
    }


    @Override
    public void delete(final String path) throws IOException {
        throw new UnsupportedOperationException("Deleting files from assets location is not supported.");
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
     * Lists all files or directories in the directory path.
     *
     * @param path
     *            The relative path of the directory to list.
     * @param pattern
     *            The pattern to limit the list.
     * @param listFiles
     *            Set to true when files shall be listed; set to false if directories shall be listed.
     * @return The set with the entry names.
     */
    private Collection<String> listEntries(final String path, final Pattern pattern, final boolean listFiles) {

        final String assetsPath = getAssetsPath(path);

        try {
            final Map<String, Collection<String>> index = getFilesIndex();
            final Collection<String> entries = index.get(assetsPath);
            if (entries == null) {
                return Collections.emptySet();
            }

            final Collection<String> filteredEntries = new HashSet<>();

            for (final String entry : entries) {
                // matches() must cover the whole entry name, not just a part of it.
                if (pattern.matcher(entry).matches()) {
                    // An entry counts as a directory only when the index has a key for its own
                    // path; everything else is treated as a file.
                    final boolean isDir = index.get(assetsPath + "/" + entry) != null;
                    if (listFiles && !isDir || !listFiles && isDir) {
                        filteredEntries.add(entry);
                    }
                }
            }
            return filteredEntries;
        }
        catch (final IOException ex) {
            // A missing or unreadable index makes every listing empty, so isFile and isDirectory
            // return false for any non-empty path.
            Log.e(TAG, "Error while listing asset entries: " + path, ex);
            return Collections.emptySet();
        }
    }


    @Override
    public boolean isFile(final String path) {
        // The empty path is the files root: never a file, always a directory.
        if (StringUtils.isEmpty(path)) {
            return false;
        }
        return isEntry(path, true);
    }


    @Override
    public boolean isDirectory(final String path) {
        if (StringUtils.isEmpty(path)) {
            return true;
        }
        return isEntry(path, false);
    }


    /**
     * Determines if the path points to an item of the expected type.
     *
     * @param path
     *            The path to check; not null and not empty.
     * @param isFile
     *            if true then a check is done on files otherwise on directories.
     * @return True if the path points to an item of the expected type.
     */
    private boolean isEntry(final String path, final boolean isFile) {
        final File filePath = new File(path);
        // For "img/a.png" the parent is "img"; for "a.png" getParent returns null, and "" lists
        // the files root.
        String parentPath = filePath.getParent();
        if (parentPath == null) {
            parentPath = "";
        }
        // Quoting makes characters such as '.' or '*' in the name match literally.
        final Pattern namePattern = Pattern.compile("^" + Pattern.quote(filePath.getName()) + "$");
        return !listEntries(parentPath, namePattern, isFile).isEmpty();
    }


    @Override
    public long getFilesize(final String path) {
        final String assetsPath = getAssetsPath(path);
        try (AssetFileDescriptor fd = getCheckedApplication().getAssets().openFd(assetsPath)) {
            return fd.getLength();
        }
        catch (IOException e) {
            // Not an openable asset file; the size is unknown.
            return -1;
        }
    }


    /**
     * Converts a path string according the location used in this handler.
     *
     * @param path
     *            The path string to convert.
     * @return The converted path.
     */
    private String getAssetsPath(final String path) {
        // Example: "img/a.png" gives "files/img/a.png"; null or "" gives "files", which is the
        // index key of the root listing.
        final StringBuilder buffer = new StringBuilder(FILES_ROOT_DIR);
        if (!StringUtils.isEmpty(path)) {
            buffer.append('/');
            buffer.append(path);
        }
        return buffer.toString();
    }


    @Override
    public String getAbsolutePath(final String path) {
        // Unlike the other methods this does not go through getAssetsPath; the base already ends
        // in "files/".
        return ASSETS_BASE_PATH + path;
    }


    @Override
    public boolean isWritable() {
        return false;
    }

}
