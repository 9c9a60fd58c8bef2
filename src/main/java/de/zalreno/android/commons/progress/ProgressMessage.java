package de.zalreno.android.commons.progress;

import android.os.Bundle;

/**
 * An unchangeable snapshot of a {@link ProgressMonitor}'s state, handed to its {@link ProgressMessageReceiver}.
 */
public final class ProgressMessage {

	private final Bundle mExtras;

	private final String mTask;

	private final long mTotal;

	private final long mWorked;

	private final String mFinishedStatus;

	private final Exception mException;

	private final int mExceptionCode;

	private final boolean mStateChanged;

	ProgressMessage(final Bundle extras, final String task, final long total, final long worked,
			final String finishedStatus, final Exception exception, final int exceptionCode, final boolean stateChanged) {
		mExtras = extras;
		mTask = task;
		mTotal = total;
		mWorked = worked;
		mFinishedStatus = finishedStatus;
		mException = exception;
		mExceptionCode = exceptionCode;
		mStateChanged = stateChanged;
	}

	/**
	 * @return A copy of the monitor's extras.
	 */
	public Bundle getExtras() {
		return mExtras;
	}

	public String getTask() {
		return mTask;
	}

	public long getTotal() {
		return mTotal;
	}

	public long getWorked() {
		return mWorked;
	}

	/**
	 * @return The status given to {@link ProgressMonitor#setFinished(String)}, or null while the task runs.
	 */
	public String getFinishedStatus() {
		return mFinishedStatus;
	}

	public int getExceptionCode() {
		return mExceptionCode;
	}

	public boolean isStateChanged() {
		return mStateChanged;
	}

	/**
	 * Throws the error recorded by the monitor, if any.
	 */
	public void checkException() throws Exception {
		if (mException != null) {
			throw mException;
		}
	}
}
