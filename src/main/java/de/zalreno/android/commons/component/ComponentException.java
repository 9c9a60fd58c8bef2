package de.zalreno.android.commons.component;

/**
 * Thrown when the container cannot bind or create a component, e.g. for a missing binding or a cycle.
 */
public class ComponentException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ComponentException(final String message) {
		super(message);
	}

	public ComponentException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
