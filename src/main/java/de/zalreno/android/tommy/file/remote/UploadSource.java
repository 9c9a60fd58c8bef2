package de.zalreno.android.tommy.file.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * The data an upload request sends. It is stored with its {@link RequestHandle}, so it must be
 * serializable.
 */
public interface UploadSource extends Serializable {

  /** @return The name sent as the file name of a multipart upload. */
  String getName();

  /** @return The mime type of the data. */
  String getMimeType();

  /** @return The length of the data in bytes. */
  long getLength();

  /** @return A new stream of the data. */
  InputStream getInputStream() throws IOException;
}
