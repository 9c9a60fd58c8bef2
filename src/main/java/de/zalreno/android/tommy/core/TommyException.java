package de.zalreno.android.tommy.core;

/**
 * Checked exception of the tommy services. It carries an error code (0 when none is given) that
 * names the kind of failure, e.g. 200 for a missing picture or 320 for a failed text rendering.
 */
public class TommyException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public TommyException(final int errorCode, final String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public TommyException(final int errorCode, final String message, final Throwable cause) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    public TommyException(final String message) {
        this(0, message);
    }

    public TommyException(final String message, final Throwable cause) {
        this(0, message, cause);
    }

    public TommyException(final Throwable cause) {
        super(cause);
        mErrorCode = 0;
    }

    /**
     * @return the error code, 0 when none was given.
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
