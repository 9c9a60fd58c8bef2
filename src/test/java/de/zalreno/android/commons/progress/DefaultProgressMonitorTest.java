/*
 * Drives a DefaultProgressMonitor through three notifications and collects each ProgressMessage
 * through the listener. Each message is then checked for its own total, worked count, extras,
 * finished status and error.
 */
package de.zalreno.android.commons.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultProgressMonitorTest {

	@Test
	public void notificationsCarryProgressExtrasAndError() throws Exception {
		final List<ProgressMessage> messages = new ArrayList<>();
		// The listener receives the monitor and the message; only the message is kept.
		final ProgressMonitor monitor = new DefaultProgressMonitor((m, msg) -> messages.add(msg));

		// Worked steps add up, so 3 + 4 gives 7 out of a total of 10.
		monitor.putExtra("status", "START").setTotal(10).worked(3).worked(4).fireNotification(false);
		// A new total starts the worked steps again; the first message keeps its snapshot.
		monitor.putExtra("status", "DOWNLOAD").setTotal(5).worked(2).fireNotification(true);
		final IOException error = new IOException("broken");
		// The error, its code and the finished status are chained before the last notification.
		monitor.error(error).errorCode(507).setFinished("ERROR").fireNotification(true);

		final ProgressMessage first = messages.get(0);
		assertEquals(10, first.getTotal());
		assertEquals(7, first.getWorked());
		assertEquals("START", first.getExtras().getString("status"));
		assertNull(first.getFinishedStatus());
		// The first message carries no error, so checkException returns normally.
		first.checkException();

		assertEquals(5, messages.get(1).getTotal());
		assertEquals(2, messages.get(1).getWorked());
		assertEquals("DOWNLOAD", messages.get(1).getExtras().getString("status"));

		final ProgressMessage last = messages.get(2);
		assertEquals("ERROR", last.getFinishedStatus());
		assertEquals(507, last.getExceptionCode());
		try {
			// checkException rethrows the same exception object that was passed to error().
			last.checkException();
			fail();
		}
		catch (final IOException e) {
			assertSame(error, e);
		}
		// The last notification was fired with true, and it reports a state change.
		assertTrue(last.isStateChanged());
	}
}
