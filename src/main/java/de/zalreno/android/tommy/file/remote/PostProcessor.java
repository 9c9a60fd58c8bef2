package de.zalreno.android.tommy.file.remote;

import de.zalreno.android.commons.progress.ProgressMonitor;
import de.zalreno.android.tommy.core.TommyException;

import java.io.Serializable;

/**
 * Processes the downloaded data of a request once the download is done. It is stored with its
 * {@link RequestHandle}, so it must be serializable.
 */
public interface PostProcessor extends Serializable {

  /**
   * @param handle The finished request; its download target holds the received data.
   * @param monitor The monitor of the request.
   * @throws TommyException The processing failed.
   */
  void runProcessor(RequestHandle handle, ProgressMonitor monitor) throws TommyException;
}
