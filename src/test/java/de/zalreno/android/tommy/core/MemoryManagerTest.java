/*
 * Checks that MemoryManager blocks an acquire that does not fit. While a lock for 0.75 of the
 * total is held, a second thread's acquire of 0.5 has to wait. It gets its lock only after the
 * first lock is released, and that lock's size is 0.5 times getTotalMaxMemory.
 */
package de.zalreno.android.tommy.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.zalreno.android.commons.component.Components;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoryManagerTest {

    @Test
    public void secondLockWaitsUntilFirstIsReleased() throws Exception {
        Components.init(RuntimeEnvironment.getApplication());
        final MemoryManager manager = Components.getComponents().getInstance(MemoryManager.class);
        final MemoryManager.MemoryLock first = manager.acquire(0.75f);
        final BlockingQueue<MemoryManager.MemoryLock> second = new ArrayBlockingQueue<>(1);
        // The blocking acquire runs on its own thread and hands its lock back through a queue of
        // capacity 1.
        final Thread thread = new Thread(() -> {
            try {
                second.add(manager.acquire(0.5f));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        thread.start();
        try {
            // Getting nothing within 300 ms is taken to mean that the second acquire is waiting,
            // since 0.75 + 0.5 is more than the whole.
            assertNull(second.poll(300, TimeUnit.MILLISECONDS));
            first.release();
            final MemoryManager.MemoryLock lock = second.poll(10, TimeUnit.SECONDS);
            // For example, a total of 1000 bytes gives a lock of 500.
            assertEquals((long) (0.5f * manager.getTotalMaxMemory()), lock.getSize());
            lock.release();
        } finally {
            // Interrupting the thread ends a blocked acquire if an assertion fails. The thread's
            // catch block sets its interrupt flag again.
            thread.interrupt();
        }
    }
}
