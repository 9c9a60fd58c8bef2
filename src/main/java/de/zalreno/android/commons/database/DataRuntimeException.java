package de.zalreno.android.commons.database;

import android.util.AndroidRuntimeException;

/**
 * Thrown for any SQL or data related error of the database helpers.
 */
public class DataRuntimeException extends AndroidRuntimeException {

	private static final long serialVersionUID = 1L;

	public DataRuntimeException(final String message) {
		super(message);
	}

	public DataRuntimeException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
