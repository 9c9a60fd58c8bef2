package de.zalreno.android.tommy.file.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Where a request stores the data it receives: the file handed to
 * {@link #getOutputStream(File, boolean)}, remembered with the mime type of the answer. It is
 * stored with its {@link RequestHandle}, so a paused download knows its partial data.
 */
public class DownloadTarget implements Serializable {

  private static final long serialVersionUID = 4736119810327763425L;

  private File mFile;
  private String mMimeType;

  /**
   * Opens the file to write the received data to and remembers it.
   *
   * @param file The file.
   * @param append True to continue a partial download.
   */
  public OutputStream getOutputStream(final File file, final boolean append) throws IOException {
    mFile = file;
    return new FileOutputStream(file, append);
  }

  public String getMimeType() {
    return mMimeType;
  }

  public void setMimeType(final String mimeType) {
    mMimeType = mimeType;
  }

  /** @return The number of bytes received so far; 0 without data. */
  public long getSize() {
    return (mFile != null ? mFile.length() : 0);
  }

  /** @return A stream of the received data. */
  public InputStream getInputStream() throws IOException {
    return new FileInputStream(mFile);
  }

  /** Deletes the received data. */
  public void delete() {
    if (mFile != null) {
      mFile.delete();
    }
  }
}
