/*
 * Keeps a task's progress state behind the monitor's own lock and, on fireNotification, turns it
 * into a ProgressMessage for the receiver. Setters change fields only and notify no one; a caller
 * must fire a notification for the receiver to see anything.
 */
package de.zalreno.android.commons.progress;

import android.os.Bundle;

import java.io.Serializable;

/**
 * A {@link ProgressMonitor} which hands every notification directly to its receiver, on the firing thread.
 * All state changes are synchronized, so a monitor may be shared between threads (e.g. a request's worker
 * and a thread cancelling it).
 */
public class DefaultProgressMonitor implements ProgressMonitor {

	private final ProgressMessageReceiver mReceiver;

	/**
	 * Extras accumulate across notifications; a key is replaced only by another putExtra with the
	 * same key.
	 */
	private final Bundle mExtras = new Bundle();

	private String mTask;

	private long mTotal;

	private long mWorked;

	/**
	 * Null until setFinished, which ProgressMessage reports as a task still running.
	 */
	private String mFinishedStatus;

	private Exception mException;

	/**
	 * Stays 0 until errorCode is called.
	 */
	private int mExceptionCode;

	public DefaultProgressMonitor(final ProgressMessageReceiver receiver) {
		mReceiver = receiver;
	}

	@Override
	public synchronized ProgressMonitor putExtra(final String key, final Serializable value) {
		mExtras.putSerializable(key, value);
		return this;
	}

	@Override
	public synchronized Serializable getSerializableExtra(final String key) {
		return mExtras.getSerializable(key);
	}

	@Override
	public synchronized String getStringExtra(final String key) {
		return mExtras.getString(key);
	}

	@Override
	public synchronized ProgressMonitor setTotal(final long total) {
		mTotal = total;
		// Resets the worked steps: worked(30) followed by setTotal(100) leaves 0 of 100.
		mWorked = 0;
		return this;
	}

	@Override
	public synchronized long getTotal() {
		return mTotal;
	}

	@Override
	public synchronized ProgressMonitor worked(final long steps) {
		// Adds without a bound, so worked(60) twice against a total of 100 gives 120.
		mWorked += steps;
		return this;
	}

	@Override
	public synchronized long getWorked() {
		return mWorked;
	}

	@Override
	public synchronized ProgressMonitor working(final String task) {
		mTask = task;
		return this;
	}

	@Override
	public synchronized ProgressMonitor error(final Exception exception) {
		mException = exception;
		return this;
	}

	@Override
	public synchronized ProgressMonitor errorCode(final int code) {
		mExceptionCode = code;
		return this;
	}

	@Override
	public synchronized ProgressMonitor setFinished(final String status) {
		mFinishedStatus = status;
		return this;
	}

	@Override
	public void fireNotification(final boolean stateChanged) {
		final ProgressMessage message;
		// The snapshot and the Bundle copy are taken under the lock, so a later putExtra cannot
		// change a message already handed out.
		synchronized (this) {
			message = new ProgressMessage(new Bundle(mExtras), mTask, mTotal, mWorked, mFinishedStatus,
					mException, mExceptionCode, stateChanged);
		}
		// The receiver is called outside the lock, so other threads' setters are not blocked while
		// it runs.
		mReceiver.onProgressMessage(this, message);
	}
}
