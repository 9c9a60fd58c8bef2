/*
 * Tests the caches from CacheService. The memory cache is checked for keeping within its share by
 * dropping the least recently used entry. The file cache is checked for storing, finding keys by
 * regular expression, dropping the oldest entry, keeping bytes written after an entry is cached,
 * and clearing.
 */
package de.zalreno.android.tommy.core.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.zalreno.android.commons.component.Components;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    private CacheService mService;

    @Before
    public void setUp() throws Exception {
        Components.init(RuntimeEnvironment.getApplication());
        mService = Components.getComponents().getInstance(CacheService.class);
    }

    @Test
    public void memoryCacheKeepsWithinShareDroppingLeastRecentlyUsed() {
        // about 1024 bytes
        final MemoryCache cache = mService.obtainMemoryCache(1024f / Runtime.getRuntime().maxMemory());
        final byte[] a = new byte[400];
        cache.cache("a", a);
        cache.cache("b", new byte[400]);
        // Reading "a" makes "b" the least recently used entry, so caching "c" drops "b" and not
        // "a".
        assertArrayEquals(a, cache.get("a"));
        cache.cache("c", new byte[400]);
        assertNull(cache.get("b"));
        assertArrayEquals(a, cache.get("a"));
        assertEquals(400, cache.get("c").length);
    }

    @Test
    public void fileCacheStoresFindsDropsOldestAndClears() throws Exception {
        final FileCache cache = mService.obtainFileCache("test", 1);
        // keys beyond a file name's 255 bytes, as the hex of a long source path
        final String x = String.join("", Collections.nCopies(300, "a"));
        final FileEntry first = cache.obtainFileEntry();
        try (OutputStream out = first.getOutputStream()) {
            out.write(new byte[600]);
        }
        cache.cache(x + "_1_64.png", first);
        // The pattern must match the whole key: x + "_1" finds nothing, even though the key starts
        // with it.
        assertEquals(Collections.singletonList(x + "_1_64.png"), cache.find(x + "_[0-9]+_64\\..*"));
        assertTrue(cache.find(x + "_1").isEmpty());

        // cached while still written, as TextServiceApi1.storeTextDef does; it pushes out the oldest
        final FileEntry second = cache.obtainFileEntry();
        try (OutputStream out = second.getOutputStream()) {
            out.write(new byte[600]);
            // The entry is cached before its stream is closed. The 10 bytes written afterwards are
            // still part of it, giving 610.
            cache.cache("y", second);
            out.write(new byte[10]);
        }
        // Adding "y" has pushed out the first entry.
        assertNull(cache.get(x + "_1_64.png"));
        assertEquals(Collections.singletonList("y"), cache.find(".*"));
        try (InputStream in = cache.get("y")) {
            assertEquals(610, in.readAllBytes().length);
        }

        // After clear(), even ".*" finds no keys.
        cache.clear();
        assertTrue(cache.find(".*").isEmpty());
    }
}
