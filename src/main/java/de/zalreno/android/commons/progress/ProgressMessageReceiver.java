package de.zalreno.android.commons.progress;

/**
 * Receives the notifications a {@link ProgressMonitor} fires.
 */
public interface ProgressMessageReceiver {

	/**
	 * Called on the thread that fired the notification.
	 *
	 * @param monitor The monitor which fired the notification.
	 * @param msg The snapshot of the monitor's state at the time of firing.
	 */
	void onProgressMessage(ProgressMonitor monitor, ProgressMessage msg);
}
