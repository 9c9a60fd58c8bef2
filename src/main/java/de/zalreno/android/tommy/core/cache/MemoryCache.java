package de.zalreno.android.tommy.core.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Byte arrays by key within a maximum number of bytes; the least recently used go first.
 */
public class MemoryCache {

    private final long mMaxSize;
    private final LinkedHashMap<String, byte[]> mEntries = new LinkedHashMap<>(16, 0.75f, true);
    private long mSize;

    MemoryCache(final long maxSize) {
        mMaxSize = maxSize;
    }

    /**
     * @param key the key.
     * @return the cached data or {@code null}.
     */
    public synchronized byte[] get(final String key) {
        return mEntries.get(key);
    }

    /**
     * Caches the data under the key, dropping the least recently used entries beyond the maximum
     * size.
     *
     * @param key the key.
     * @param data the data.
     */
    public synchronized void cache(final String key, final byte[] data) {
        remove(key);
        mEntries.put(key, data);
        mSize += data.length;
        final Iterator<byte[]> it = mEntries.values().iterator();
        while (mSize > mMaxSize && it.hasNext()) {
            mSize -= it.next().length;
            it.remove();
        }
    }

    public synchronized void remove(final String key) {
        final byte[] data = mEntries.remove(key);
        if (data != null) {
            mSize -= data.length;
        }
    }

    public synchronized void clear() {
        mEntries.clear();
        mSize = 0;
    }

    /**
     * Frees the cached data.
     */
    public void close() {
        clear();
    }
}
