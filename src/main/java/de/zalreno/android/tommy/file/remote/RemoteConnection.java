package de.zalreno.android.tommy.file.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The HTTP connection of one request of the {@link RemoteManager}. The URL carries the request's
 * parameters as its query string; the request's headers, the manager's user agent and, for a
 * resumed download, a {@code Range} header from the resume offset are sent. A registered connection
 * is known to the manager until it is closed, so that a cancel can abort it.
 */
final class RemoteConnection implements AutoCloseable {

  private final RemoteManager mManager;
  private final RequestHandle mHandle;
  private final boolean mRegister;
  private final HttpURLConnection mConnection;

  /**
   * @param manager The manager the connection is registered with.
   * @param handle The request.
   * @param register True to register the connection with the manager until it is closed.
   * @param upload True to send the request's upload data (POST).
   * @param probe True to ask only for the headers (HEAD), e.g. whether a resume is possible.
   * @param resumeAt The offset to continue a download from; 0 for the whole data.
   * @param connectTimeout The connect timeout in milliseconds.
   * @param readTimeout The read timeout in milliseconds.
   */
  RemoteConnection(
      final RemoteManager manager, final RequestHandle handle, final boolean register,
      final boolean upload, final boolean probe, final long resumeAt, final int connectTimeout,
      final int readTimeout
  ) throws IOException {
    mManager = manager;
    mHandle = handle;
    mRegister = register;

    final StringBuilder url = new StringBuilder(handle.getUrl());
    final Map<String, String> params = handle.getParameters();
    if (params != null) {
      char separator = (url.indexOf("?") < 0 ? '?' : '&');
      for (final Map.Entry<String, String> entry : params.entrySet()) {
        url.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
            .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        separator = '&';
      }
    }

    mConnection = (HttpURLConnection) new URL(url.toString()).openConnection();
    mConnection.setConnectTimeout(connectTimeout);
    mConnection.setReadTimeout(readTimeout);
    if (probe) {
      mConnection.setRequestMethod("HEAD");
    } else if (upload) {
      mConnection.setRequestMethod(RequestMethod.POST.name());
      mConnection.setDoOutput(true);
      mConnection.setChunkedStreamingMode(0);
    } else {
      mConnection.setRequestMethod(handle.getRequestMethod().name());
    }

    final Map<String, String> headers = handle.getHeaders();
    if (headers != null) {
      for (final Map.Entry<String, String> entry : headers.entrySet()) {
        mConnection.setRequestProperty(entry.getKey(), entry.getValue());
      }
    }
    mConnection.setRequestProperty("User-Agent", manager.getUserAgentStr());
    if (resumeAt > 0) {
      mConnection.setRequestProperty("Range", "bytes=" + resumeAt + "-");
    }

    if (register) {
      manager.registerConnection(handle.getId(), this);
    }
  }

  void setRequestProperty(final String key, final String value) {
    mConnection.setRequestProperty(key, value);
  }

  void connect() throws IOException {
    mConnection.connect();
  }

  int getStatusCode() throws IOException {
    return mConnection.getResponseCode();
  }

  /**
   * @throws IOException The server answered with an HTTP error status (400 or above).
   */
  void checkStatusCode() throws IOException {
    final int code = getStatusCode();
    if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
      throw new IOException("HTTP error " + code + " " + mConnection.getResponseMessage()
          + " for " + mConnection.getURL());
    }
  }

  /** @return The length of the answer in bytes, or -1 if unknown. */
  long getContentLength() {
    return mConnection.getContentLength();
  }

  /** @return The mime type of the answer without its parameters, or null. */
  String getMimeType() {
    final String type = mConnection.getContentType();
    return (type != null ? type.split(";")[0].trim() : null);
  }

  OutputStream getOutputStream() throws IOException {
    return mConnection.getOutputStream();
  }

  InputStream getInputStream() throws IOException {
    return mConnection.getInputStream();
  }

  /**
   * Breaks the connection from another thread, so that a blocked connect, read or write fails at
   * once.
   */
  void abort() {
    mConnection.disconnect();
  }

  @Override
  public void close() {
    mConnection.disconnect();
    if (mRegister) {
      mManager.releaseConnection(mHandle.getId(), this);
    }
  }
}
