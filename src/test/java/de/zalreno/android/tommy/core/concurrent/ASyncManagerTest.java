/*
 * Checks that an ASyncManager processor takes queued messages by priority: it fills every worker
 * thread with a message that blocks on its own latch, queues a LOW and then a HIGH message while
 * all threads are busy, and frees one thread. The processor tells blocker messages from named ones
 * by the type of their data. It signals each blocker that starts through a semaphore and appends
 * each name to a synchronized list that the test thread compares at the end.
 */
package de.zalreno.android.tommy.core.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zalreno.android.commons.component.Components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ASyncManagerTest {

    @Test
    public void queuedMessagesRunOnTheirProcessorHighBeforeLow() throws Exception {
        Components.init(RuntimeEnvironment.getApplication());
        final ASyncManager manager = Components.getComponents().getInstance(ASyncManager.class);
        // Synchronized because worker threads append to it while the test thread reads it at the
        // end.
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        final Semaphore started = new Semaphore(0);
        // Counts the two named messages; awaiting it ensures both names are recorded before the
        // order is compared.
        final CountDownLatch done = new CountDownLatch(2);
        manager.addProcessor("test", message -> {
            final Object data = message.getData();
            if (data instanceof CountDownLatch) {
                started.release();
                try {
                    ((CountDownLatch) data).await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            } else {
                order.add(message.getBundle().getString("name"));
                done.countDown();
            }
        });

        // every thread is kept busy so that the next two messages wait in the queue
        final List<CountDownLatch> blockers = new ArrayList<>();
        for (int i = 0; i < ASyncManager.THREADS; i++) {
            final CountDownLatch blocker = new CountDownLatch(1);
            blockers.add(blocker);
            final ProcessMessage message = manager.obtainMessage("test");
            message.setData(blocker);
            manager.queue(message, ASyncManager.Priority.NORMAL);
        }
        try {
            // Waits until all THREADS blockers are running, so no idle thread can take a named
            // message and both must wait in the queue.
            assertTrue(started.tryAcquire(ASyncManager.THREADS, 10, TimeUnit.SECONDS));
            for (String name : new String[] {"low", "high"}) {
                final ProcessMessage message = manager.obtainMessage("test");
                final android.os.Bundle bundle = new android.os.Bundle();
                bundle.putString("name", name);
                message.setBundle(bundle);
                manager.queue(message, name.equals("low") ? ASyncManager.Priority.LOW : ASyncManager.Priority.HIGH);
            }
            // one thread becomes free and takes the waiting messages by priority
            blockers.get(0).countDown();
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(Arrays.asList("high", "low"), order);
        } finally {
            // Releases every blocker even when an assertion fails, so no worker thread stays
            // parked after the test.
            for (CountDownLatch blocker : blockers) {
                blocker.countDown();
            }
        }
    }
}
