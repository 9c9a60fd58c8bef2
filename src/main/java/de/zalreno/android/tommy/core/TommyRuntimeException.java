/*
 * Unchecked counterpart of TommyException for failures callers need not declare; it carries only a
 * message and/or cause, with no error code.
 */
package de.zalreno.android.tommy.core;

/**
 * Unchecked exception of the tommy services.
 */
public class TommyRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TommyRuntimeException(final String message) {
        super(message);
    }

    public TommyRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public TommyRuntimeException(final Throwable cause) {
        super(cause);
    }
}
