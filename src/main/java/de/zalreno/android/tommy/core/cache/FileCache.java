package de.zalreno.android.tommy.core.cache;

import de.zalreno.android.commons.util.EncryptionUtils;
import de.zalreno.android.commons.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Files by key in one folder. A key of any length is kept in a file of its own beside the entry,
 * both named by the key's MD5 hex. Entries are written into a temporary
 * file ({@link #obtainFileEntry()}) and then moved in ({@link #cache(String, FileEntry)}); the
 * oldest entries are deleted when the folder grows beyond its maximum size.
 */
public class FileCache {

    private static final String KEY_SUFFIX = ".key";

    private final File mFolder;
    private final File mTempFolder;
    private final long mMaxSize;

    FileCache(final File folder, final long maxSize) {
        mFolder = folder;
        mTempFolder = new File(folder.getParentFile(), folder.getName() + ".tmp");
        mMaxSize = maxSize;
        mFolder.mkdirs();
        mTempFolder.mkdirs();
    }

    /**
     * @param key the key.
     * @return a stream of the cached file or {@code null} if none is cached under the key.
     * @throws FileNotFoundException if the file cannot be opened.
     */
    public synchronized InputStream get(final String key) throws FileNotFoundException {
        final File file = fileOf(key);
        return file.isFile() ? new FileInputStream(file) : null;
    }

    /**
     * @param regex the regular expression the whole key has to match.
     * @return the matching keys.
     */
    public synchronized Collection<String> find(final String regex) {
        final Pattern pattern = Pattern.compile(regex);
        final List<String> keys = new ArrayList<>();
        for (final String name : list()) {
            if (name.endsWith(KEY_SUFFIX)) {
                final String key = readKey(new File(mFolder, name));
                if (key != null && pattern.matcher(key).matches()) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * @return a new entry to write; it is cached by {@link #cache(String, FileEntry)}.
     */
    public FileEntry obtainFileEntry() {
        return new FileEntry(new File(mTempFolder, UUID.randomUUID().toString()));
    }

    /**
     * Moves the entry's file into the cache under the key, then deletes the oldest files beyond
     * the maximum size.
     *
     * @param key the key.
     * @param entry the written entry.
     * @throws IOException if the file cannot be moved.
     */
    public synchronized void cache(final String key, final FileEntry entry) throws IOException {
        final File target = fileOf(key);
        if (!entry.getFile().renameTo(target)) {
            throw new IOException("Unable to move cache entry to " + target);
        }
        target.setLastModified(System.currentTimeMillis());
        try (final OutputStream out = new FileOutputStream(keyFileOf(target))) {
            out.write(key.getBytes(StandardCharsets.UTF_8));
        }

        // The oldest go first; the new entry stays even if it alone exceeds the size
        final List<File> files = new ArrayList<>(Arrays.asList(
                mFolder.listFiles(file -> !file.getName().endsWith(KEY_SUFFIX))));
        long size = 0;
        for (final File file : files) {
            size += file.length();
        }
        files.remove(target);
        Collections.sort(files, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
        for (int i = 0; size > mMaxSize && i < files.size(); i++) {
            size -= files.get(i).length();
            files.get(i).delete();
            keyFileOf(files.get(i)).delete();
        }
    }

    public synchronized void remove(final String key) {
        final File file = fileOf(key);
        file.delete();
        keyFileOf(file).delete();
    }

    public synchronized void clear() {
        for (final String name : list()) {
            new File(mFolder, name).delete();
        }
    }

    /**
     * Nothing to free: the cached files stay for the next run.
     */
    public void close() {
    }

    private File fileOf(final String key) {
        return new File(mFolder, EncryptionUtils.getMd5Hex(key));
    }

    private static File keyFileOf(final File file) {
        return new File(file.getPath() + KEY_SUFFIX);
    }

    /** @return the key kept in the file, or {@code null} if it cannot be read. */
    private static String readKey(final File keyFile) {
        try (final InputStream in = new FileInputStream(keyFile);
             final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            StreamUtils.copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            return null;
        }
    }

    private String[] list() {
        final String[] names = mFolder.list();
        return names == null ? new String[0] : names;
    }
}
