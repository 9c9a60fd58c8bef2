package de.zalreno.android.tommy.file.remote;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * A request of the {@link RemoteManager}: a download, an upload or a multipart upload. It is
 * stored on disk under its id, so that the request can be started, paused and resumed by the id.
 */
public class RequestHandle implements Serializable {

  private static final long serialVersionUID = -1385467260918297745L;

  private final String mId;
  private final RequestMethod mMethod;
  private final String mUrl;
  private final Map<String, String> mParams;
  private final Map<String, String> mHeaders;
  private final Map<String, String> mMultipartParams;
  private final boolean mMultiPart;
  private final UploadSource mUploadSource;
  private final PostProcessor mPostProcessor;
  private final DownloadTarget mDownloadTarget;

  private RequestHandle(
      final RequestMethod method, final String url, final Map<String, String> params,
      final Map<String, String> headers, final boolean multiPart,
      final Map<String, String> multipartParams, final UploadSource source,
      final PostProcessor postProcessor
  ) {
    mId = UUID.randomUUID().toString();
    mMethod = method;
    mUrl = url;
    mParams = params;
    mHeaders = headers;
    mMultiPart = multiPart;
    mMultipartParams = multipartParams;
    mUploadSource = source;
    mPostProcessor = postProcessor;
    mDownloadTarget = new DownloadTarget();
  }

  /** A download with the given method. */
  public RequestHandle(
      final RequestMethod method, final String url, final Map<String, String> params,
      final Map<String, String> headers, final PostProcessor postProcessor
  ) {
    this(method, url, params, headers, false, null, null, postProcessor);
  }

  /** A raw upload of the source, sent with POST. */
  public RequestHandle(
      final String url, final Map<String, String> params, final Map<String, String> headers,
      final UploadSource source, final PostProcessor postProcessor
  ) {
    this(RequestMethod.POST, url, params, headers, false, null, source, postProcessor);
  }

  /** A multipart upload of the parameters and the source, sent with POST. */
  public RequestHandle(
      final String url, final Map<String, String> params, final Map<String, String> headers,
      final Map<String, String> multipartParams, final UploadSource source,
      final PostProcessor postProcessor
  ) {
    this(RequestMethod.POST, url, params, headers, true, multipartParams, source, postProcessor);
  }

  public String getId() {
    return mId;
  }

  public RequestMethod getRequestMethod() {
    return mMethod;
  }

  public String getUrl() {
    return mUrl;
  }

  /** @return The parameters sent as the URL's query string, or null. */
  public Map<String, String> getParameters() {
    return mParams;
  }

  /** @return The HTTP headers, or null. */
  public Map<String, String> getHeaders() {
    return mHeaders;
  }

  public Map<String, String> getMultipartParameters() {
    return mMultipartParams;
  }

  public UploadSource getUploadSource() {
    return mUploadSource;
  }

  public PostProcessor getPostProcessor() {
    return mPostProcessor;
  }

  public DownloadTarget getDownloadTarget() {
    return mDownloadTarget;
  }

  public boolean isMultiPartUpload() {
    return mMultiPart;
  }

  public boolean hasUploadableData() {
    return (mMultiPart || mUploadSource != null);
  }
}
