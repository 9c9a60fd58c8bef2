package de.zalreno.android.tommy.core;

import de.zalreno.android.commons.component.Component;

import javax.inject.Singleton;

/**
 * Shares the memory of the VM between memory hungry jobs (scaling pictures, rendering text). A job
 * acquires a share of the total maximum memory and waits until that share is free beside the locks
 * held by the other jobs. A job asking while no lock is held gets its share at once.
 */
@Component
@Singleton
public class MemoryManager {

    private long mLocked;

    /**
     * Returns the maximum memory the VM may use, in bytes.
     *
     * @return the maximum memory in bytes.
     */
    public long getTotalMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Acquires the given share of the total maximum memory, waiting until it is free.
     *
     * @param share the share of {@link #getTotalMaxMemory()}, e.g. 0.35 for 35%.
     * @return the lock holding the share; release it when the job is done.
     * @throws InterruptedException if the thread is interrupted while waiting.
     */
    public synchronized MemoryLock acquire(final float share) throws InterruptedException {
        final long size = (long) (share * getTotalMaxMemory());
        while (mLocked > 0 && mLocked + size > getTotalMaxMemory()) {
            wait();
        }
        mLocked += size;
        return new MemoryLock(size);
    }

    private synchronized void release(final long size) {
        mLocked -= size;
        notifyAll();
    }

    /**
     * A share of memory held by a job.
     */
    public final class MemoryLock {

        private final long mSize;

        private MemoryLock(final long size) {
            mSize = size;
        }

        /**
         * @return the number of bytes held.
         */
        public long getSize() {
            return mSize;
        }

        /**
         * Frees the held memory.
         */
        public void release() {
            MemoryManager.this.release(mSize);
        }
    }
}
