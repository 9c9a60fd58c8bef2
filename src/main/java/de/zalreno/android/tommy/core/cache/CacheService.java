package de.zalreno.android.tommy.core.cache;

import android.app.Application;

import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.core.MemoryManager;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out the caches of the services: memory caches holding a share of the VM's maximum memory
 * and file caches, each a folder of the application's cache dir.
 */
@Component
@Singleton
public class CacheService {

    private final File mCacheDir;
    private final MemoryManager mMemoryManager;

    @Inject
    CacheService(final Application app, final MemoryManager memoryManager) {
        mCacheDir = app.getCacheDir();
        mMemoryManager = memoryManager;
    }

    /**
     * Creates a memory cache holding at most the given share of the VM's maximum memory.
     *
     * @param share the share, e.g. 0.1 for 10%.
     * @return the memory cache.
     */
    public MemoryCache obtainMemoryCache(final float share) {
        return new MemoryCache((long) (share * mMemoryManager.getTotalMaxMemory()));
    }

    /**
     * Creates a file cache in the folder of the given name of the application's cache dir.
     *
     * @param name the folder name.
     * @param size the maximum size in KB; the oldest entries go beyond it.
     * @return the file cache.
     */
    public FileCache obtainFileCache(final String name, final int size) {
        return new FileCache(new File(mCacheDir, name), size * 1024L);
    }
}
