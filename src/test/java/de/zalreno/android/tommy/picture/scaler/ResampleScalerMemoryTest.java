/*
 * Checks, with the container-built ResampleScalerApi1, that reserving memory to scale 1000x1000
 * down to 100x100 returns a lock whose size lies above the 4 MB that the source takes at four
 * bytes a pixel and below 20 MB. The lock is released in finally, so it is not left held after the
 * test.
 */
package de.zalreno.android.tommy.picture.scaler;

import static org.junit.Assert.assertTrue;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.tommy.core.MemoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResampleScalerMemoryTest {

    @Test
    public void reservesAboutTheBytesTheScalingNeeds() throws Exception {
        Components.init(RuntimeEnvironment.getApplication());
        final ResampleScalerApi1 scaler = Components.getComponents().getInstance(ResampleScalerApi1.class);
        // source 4 MB and target 40 KB, plus the intermediate frames
        final MemoryManager.MemoryLock lock = scaler.reserveMemory(1000, 1000, 100, 100);
        try {
            assertTrue(String.valueOf(lock.getSize()), lock.getSize() > 4000000 && lock.getSize() < 20000000);
        } finally {
            lock.release();
        }
    }
}
