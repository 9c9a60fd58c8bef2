/*
 * Uploads a file. The name, length and content are read from the file on each call, while the mime
 * type is the one the caller gave.
 */
package de.zalreno.android.tommy.file.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link UploadSource} sending a file.
 */
public class FileSource implements UploadSource {

  private static final long serialVersionUID = -3005626125402307785L;

  private final File mFile;
  private final String mMimeType;

  public FileSource(final File file, final String mimeType) {
    mFile = file;
    mMimeType = mimeType;
  }

  @Override
  public String getName() {
    return mFile.getName();
  }

  @Override
  public String getMimeType() {
    return mMimeType;
  }

  @Override
  public long getLength() {
    // The length is read at call time, so a file that changed after construction reports its new
    // length; a missing file gives 0.
    return mFile.length();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    // Each call opens a new stream, which the caller must close.
    return new FileInputStream(mFile);
  }
}
