/*
 * Stand-in for the remote side of the library: the update server that UpdateHandler asks for its
 * file map and its zip of files, and the target of RemoteManager's downloads and uploads. It is a
 * JDK HttpServer on 127.0.0.1 serving one folder. Run it by hand with
 * `java stubs/host/java/stubs/remote/RemoteServer.java <folder> [port]`.
 */
package stubs.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small HTTP server on 127.0.0.1 serving one folder:
 * <ul>
 * <li>{@code GET /files/<path>} a file of the folder ({@code Range: bytes=N-} answered 206, HEAD
 * answers the headers only);</li>
 * <li>{@code GET /update} the folder's file map as JSON ({@code ts}, {@code files} with
 * {@code path}, {@code md5}, {@code size}), without the uploads folder;</li>
 * <li>{@code POST /update} with a download file map: a zip of the files it lists;</li>
 * <li>{@code POST /upload} a raw or multipart/form-data body, stored under {@code uploads/} and
 * recorded as an {@link Upload};</li>
 * <li>anything else, or a missing file: 404.</li>
 * </ul>
 */
public final class RemoteServer {

  /** The folder (below the served one) where uploads are stored. */
  public static final String UPLOADS = "uploads";

  private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
  private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
  private static final Pattern FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

  /** One request that arrived at {@code POST /upload}. */
  public static final class Upload {
    /** The request headers, names in lower case, several values joined by commas. */
    public final Map<String, String> headers = new LinkedHashMap<>();
    /** The decoded query parameters. */
    public final Map<String, String> query = new LinkedHashMap<>();
    /** The multipart parts by name, or the raw body under "body". */
    public final Map<String, byte[]> parts = new LinkedHashMap<>();
  }

  private final File mFolder;
  private final List<Upload> mUploads = new CopyOnWriteArrayList<>();
  private HttpServer mServer;
  private ExecutorService mExecutor;

  public RemoteServer(final File folder) {
    mFolder = folder;
  }

  /** Binds to a free port of 127.0.0.1 and starts serving. */
  public void start() throws IOException {
    start(0);
  }

  private void start(final int port) throws IOException {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    mServer.createContext("/", this::handle);
    mExecutor = Executors.newCachedThreadPool(r -> {
      final Thread thread = new Thread(r, "RemoteServer");
      thread.setDaemon(true);
      return thread;
    });
    mServer.setExecutor(mExecutor);
    mServer.start();
  }

  /** @return {@code http://127.0.0.1:<port>/} */
  public String getUrl() {
    return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
  }

  public void stop() {
    mServer.stop(0);
    mExecutor.shutdownNow();
  }

  public List<Upload> getUploads() {
    return Collections.unmodifiableList(mUploads);
  }

  private void handle(final HttpExchange ex) throws IOException {
    try {
      final String path = ex.getRequestURI().getPath();
      final String method = ex.getRequestMethod();
      if (path.startsWith("/files/") && (method.equals("GET") || method.equals("HEAD"))) {
        sendFile(ex, new File(mFolder, path.substring("/files/".length())));
      } else if (path.equals("/update") && method.equals("GET")) {
        send(ex, 200, "application/json", fileMap().getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/update") && method.equals("POST")) {
        sendZip(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      } else if (path.equals("/upload") && method.equals("POST")) {
        receiveUpload(ex);
      } else {
        send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      }
    } finally {
      ex.close();
    }
  }

  private static void send(final HttpExchange ex, final int code, final String type, final byte[] body)
      throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private static void sendFile(final HttpExchange ex, final File file) throws IOException {
    if (!file.isFile()) {
      send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      return;
    }

    final long length = file.length();
    long offset = 0;
    final String range = ex.getRequestHeaders().getFirst("Range");
    final Matcher m = range == null ? null : RANGE.matcher(range);
    if (m != null && m.matches()) {
      offset = Math.min(Long.parseLong(m.group(1)), length);
      ex.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (length - 1) + "/" + length);
    }

    final String type = URLConnection.guessContentTypeFromName(file.getName());
    ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
    final int code = m != null && m.matches() ? 206 : 200;
    if (ex.getRequestMethod().equals("HEAD")) {
      ex.sendResponseHeaders(code, -1);
      return;
    }

    ex.sendResponseHeaders(code, length - offset);
    try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
      in.seek(offset);
      final byte[] buf = new byte[16 * 1024];
      for (int read; (read = in.read(buf)) > 0; ) {
        out.write(buf, 0, read);
      }
    }
  }

  /** The relative paths of the folder's files, sorted, without the uploads folder. */
  private List<String> listFiles() {
    final List<String> paths = new ArrayList<>();
    collect(mFolder, "", paths);
    Collections.sort(paths);
    return paths;
  }

  private static void collect(final File dir, final String prefix, final List<String> paths) {
    final File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (final File file : files) {
      if (file.isDirectory()) {
        if (!(prefix.isEmpty() && file.getName().equals(UPLOADS))) {
          collect(file, prefix + file.getName() + "/", paths);
        }
      } else {
        paths.add(prefix + file.getName());
      }
    }
  }

  /** The file map as JsonFileMapIO reads it; ts is the latest modification time of a file. */
  private String fileMap() throws IOException {
    final StringBuilder files = new StringBuilder();
    long ts = 0;
    for (final String path : listFiles()) {
      final File file = new File(mFolder, path);
      ts = Math.max(ts, file.lastModified());
      if (files.length() > 0) {
        files.append(",\n");
      }
      files.append("{\"path\":\"").append(path.replace("\\", "\\\\").replace("\"", "\\\""))
          .append("\",\"md5\":\"").append(md5(file))
          .append("\",\"size\":").append(file.length()).append('}');
    }
    return "{\"ts\":" + ts + ",\n\"files\":[\n" + files + "]}";
  }

  private static String md5(final File file) throws IOException {
    try {
      final byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
      final StringBuilder hex = new StringBuilder();
      for (final byte b : digest) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  /** Answers a zip holding each file the posted map lists, named by its path; 404 if one is missing. */
  private void sendZip(final HttpExchange ex, final String map) throws IOException {
    final ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      final Matcher m = PATH.matcher(map);
      while (m.find()) {
        final String path = m.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
        final File file = new File(mFolder, path);
        if (!file.isFile()) {
          send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
          return;
        }
        out.putNextEntry(new ZipEntry(path));
        Files.copy(file.toPath(), out);
        out.closeEntry();
      }
    }
    send(ex, 200, "application/zip", zip.toByteArray());
  }

  /** Records the upload, stores its body or file parts under uploads/ and answers their names. */
  private void receiveUpload(final HttpExchange ex) throws IOException {
    final Upload upload = new Upload();
    for (final Map.Entry<String, List<String>> header : ex.getRequestHeaders().entrySet()) {
      upload.headers.put(header.getKey().toLowerCase(Locale.ROOT), String.join(",", header.getValue()));
    }
    final String query = ex.getRequestURI().getRawQuery();
    if (query != null) {
      for (final String pair : query.split("&")) {
        final int eq = pair.indexOf('=');
        upload.query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }

    final byte[] body;
    try (InputStream in = ex.getRequestBody()) {
      body = in.readAllBytes();
    }
    final File dir = new File(mFolder, UPLOADS);
    dir.mkdirs();
    final StringBuilder stored = new StringBuilder();

    final String type = upload.headers.get("content-type");
    final int at = type == null ? -1 : type.indexOf("boundary=");
    if (type != null && type.startsWith("multipart/form-data") && at >= 0) {
      final byte[] delimiter = ("--" + type.substring(at + "boundary=".length()).trim())
          .getBytes(StandardCharsets.ISO_8859_1);
      int pos = indexOf(body, delimiter, 0);
      // Each part: delimiter, CRLF, headers, empty line, data, CRLF before the next delimiter.
      while (pos >= 0 && pos + delimiter.length + 2 <= body.length
          && !(body[pos + delimiter.length] == '-' && body[pos + delimiter.length + 1] == '-')) {
        final int headStart = pos + delimiter.length + 2;
        final int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
        final byte[] next = ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1))
            .getBytes(StandardCharsets.ISO_8859_1);
        final int dataEnd = indexOf(body, next, headEnd + 4);
        if (headEnd < 0 || dataEnd < 0) {
          break;
        }
        final String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
        final byte[] data = Arrays.copyOfRange(body, headEnd + 4, dataEnd);
        final Matcher name = NAME.matcher(disposition(head));
        upload.parts.put(name.find() ? name.group(1) : "", data);
        final Matcher fileName = FILE_NAME.matcher(disposition(head));
        if (fileName.find()) {
          Files.write(new File(dir, fileName.group(1)).toPath(), data);
          stored.append(fileName.group(1)).append('\n');
        }
        pos = dataEnd + 2;
      }
    } else {
      upload.parts.put("body", body);
      final String name = "upload-" + (mUploads.size() + 1);
      Files.write(new File(dir, name).toPath(), body);
      stored.append(name).append('\n');
    }

    mUploads.add(upload);
    send(ex, 200, "text/plain", stored.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static String disposition(final String head) {
    for (final String line : head.split("\r\n")) {
      if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
        return line.substring("content-disposition:".length()).trim();
      }
    }
    return "";
  }

  private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
    outer:
    for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  /** Runs the server by hand: {@code RemoteServer <folder> [port]}. */
  public static void main(final String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("Usage: RemoteServer <folder> [port]");
      System.exit(2);
    }
    final RemoteServer server = new RemoteServer(new File(args[0]));
    server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
    System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " at " + server.getUrl());
  }
}
