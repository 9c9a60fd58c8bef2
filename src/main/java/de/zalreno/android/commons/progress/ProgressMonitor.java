package de.zalreno.android.commons.progress;

import java.io.Serializable;

/**
 * Collects the progress of a task (total and worked steps, the current task name, extras, an error and the
 * finished status) and hands snapshots of it to a receiver. The setters return the monitor for chaining.
 */
public interface ProgressMonitor {

	/**
	 * Stores an extra value, which every following message carries.
	 */
	ProgressMonitor putExtra(String key, Serializable value);

	/**
	 * @return The extra value stored under the key or null.
	 */
	Serializable getSerializableExtra(String key);

	/**
	 * @return The extra string stored under the key or null.
	 */
	String getStringExtra(String key);

	/**
	 * Sets the total of steps and starts the worked steps again at 0.
	 */
	ProgressMonitor setTotal(long total);

	long getTotal();

	/**
	 * Adds the given steps to the worked steps.
	 */
	ProgressMonitor worked(long steps);

	long getWorked();

	/**
	 * Names the task that is running now.
	 */
	ProgressMonitor working(String task);

	/**
	 * Records the error which ended the task.
	 */
	ProgressMonitor error(Exception exception);

	/**
	 * Records a code describing the error.
	 */
	ProgressMonitor errorCode(int code);

	/**
	 * Marks the task as finished with the given status.
	 */
	ProgressMonitor setFinished(String status);

	/**
	 * Hands a snapshot of the current state to the receiver.
	 *
	 * @param stateChanged True if the state changed (new task, total, status), false for a plain step.
	 */
	void fireNotification(boolean stateChanged);
}
