package de.zalreno.android.tommy.file.remote;

/**
 * The status of a request, handed to its monitor by the {@link RemoteManager} with every progress
 * message (see {@link RemoteManager#obtainStatus}).
 */
public enum RequestStatus {
  /** The request is taken up by the worker. */
  START,
  /** The connection is being prepared. */
  PRE_PROCESS,
  /** The upload data is being sent. */
  UPLOAD,
  /** The answer is being received. */
  DOWNLOAD,
  /** The post processor of the request runs. */
  POST_PROCESS,
  /** The request ended successfully. */
  COMPLETE,
  /** The request was paused; its data is kept for a resume. */
  PAUSED,
  /** The request was aborted; its data is deleted. */
  ABORTED,
  /** The request failed, e.g. on an HTTP error status. */
  ERROR,
  /** The request failed on the connection (refused, timeout, unknown host...). */
  ERROR_CONNECTION
}
