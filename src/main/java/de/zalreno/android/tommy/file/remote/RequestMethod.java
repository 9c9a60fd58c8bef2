package de.zalreno.android.tommy.file.remote;

/**
 * The HTTP method of a download request. Uploads are always sent with POST.
 */
public enum RequestMethod {
  GET,
  POST
}
