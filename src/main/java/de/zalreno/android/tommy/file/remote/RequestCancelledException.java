package de.zalreno.android.tommy.file.remote;

/**
 * Thrown inside the {@link RemoteManager} to leave the processing of a paused or aborted request.
 */
public class RequestCancelledException extends Exception {

  private static final long serialVersionUID = 2610430951372316187L;
}
