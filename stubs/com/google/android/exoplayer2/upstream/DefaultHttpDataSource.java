// Stand-in for ExoPlayer 2's upstream.DefaultHttpDataSource, written for this project: only what
// its callers use.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Predicate;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Reads a resource over HTTP(S) with {@link HttpURLConnection}. */
public class DefaultHttpDataSource implements HttpDataSource {

  public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
  public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;
  private static final int MAX_REDIRECTS = 20;

  private final String userAgent;
  private final Predicate<String> contentTypePredicate;
  private final TransferListener<? super DefaultHttpDataSource> listener;
  private final int connectTimeoutMillis;
  private final int readTimeoutMillis;
  private final boolean allowCrossProtocolRedirects;
  private final RequestProperties defaultRequestProperties;

  private DataSpec dataSpec;
  private HttpURLConnection connection;
  private InputStream inputStream;
  private long bytesRemaining;
  private boolean opened;

  /**
   * @param contentTypePredicate if not null, {@link #open} rejects a response whose Content-Type
   *     it does not accept.
   * @param allowCrossProtocolRedirects whether redirects between http and https are followed.
   * @param defaultRequestProperties read at each {@link #open}, so later changes apply.
   */
  public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate,
      TransferListener<? super DefaultHttpDataSource> listener, int connectTimeoutMillis,
      int readTimeoutMillis, boolean allowCrossProtocolRedirects,
      RequestProperties defaultRequestProperties) {
    this.userAgent = userAgent;
    this.contentTypePredicate = contentTypePredicate;
    this.listener = listener;
    this.connectTimeoutMillis = connectTimeoutMillis;
    this.readTimeoutMillis = readTimeoutMillis;
    this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    this.defaultRequestProperties = defaultRequestProperties;
  }

  @Override
  public Uri getUri() {
    return connection == null ? null : Uri.parse(connection.getURL().toString());
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
  }

  @Override
  public long open(DataSpec dataSpec) throws HttpDataSourceException {
    this.dataSpec = dataSpec;
    int responseCode;
    try {
      // The whole resource is always requested. ExoPlayer sends a Range header when a DataSpec has
      // a position or length, but this stub's DataSpec has neither, so no Range header is ever
      // sent.
      connection = connect(new URL(dataSpec.uri.toString()));
      responseCode = connection.getResponseCode();
    } catch (IOException e) {
      closeConnectionQuietly();
      throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec);
    }
    if (responseCode < 200 || responseCode > 299) {
      closeConnectionQuietly();
      // This throws the base HttpDataSourceException with the code only in its message. ExoPlayer
      // throws the subclass InvalidResponseCodeException here, which lets callers read the
      // response code as a field.
      throw new HttpDataSourceException("Response code: " + responseCode, dataSpec);
    }
    String contentType = connection.getContentType();
    if (contentTypePredicate != null && !contentTypePredicate.evaluate(contentType)) {
      closeConnectionQuietly();
      // This throws the base HttpDataSourceException. ExoPlayer throws the subclass
      // InvalidContentTypeException, which carries the rejected content type as a field.
      throw new HttpDataSourceException("Invalid content type: " + contentType, dataSpec);
    }
    long length = connection.getContentLengthLong();
    bytesRemaining = length < 0 ? C.LENGTH_UNSET : length;
    try {
      inputStream = connection.getInputStream();
    } catch (IOException e) {
      closeConnectionQuietly();
      throw new HttpDataSourceException("Unable to read " + dataSpec.uri, e, dataSpec);
    }
    opened = true;
    if (listener != null) {
      listener.onTransferStart(this, dataSpec);
    }
    return bytesRemaining;
  }

  /** Connects, following up to {@link #MAX_REDIRECTS} redirects itself. */
  private HttpURLConnection connect(URL url) throws IOException {
    for (int redirects = 0; ; redirects++) {
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      c.setConnectTimeout(connectTimeoutMillis);
      c.setReadTimeout(readTimeoutMillis);
      c.setInstanceFollowRedirects(false);
      for (Map.Entry<String, String> p : defaultRequestProperties.getSnapshot().entrySet()) {
        c.setRequestProperty(p.getKey(), p.getValue());
      }
      if (userAgent != null) {
        c.setRequestProperty("User-Agent", userAgent);
      }
      c.connect();
      int code = c.getResponseCode();
      String location = c.getHeaderField("Location");
      boolean redirect = (code >= 300 && code <= 303) || code == 307 || code == 308;
      if (!redirect || location == null) {
        return c;
      }
      URL next = new URL(url, location);
      String protocol = next.getProtocol();
      if (!"http".equals(protocol) && !"https".equals(protocol)) {
        c.disconnect();
        throw new IOException("Unsupported protocol redirect: " + protocol);
      }
      if (!allowCrossProtocolRedirects && !protocol.equals(url.getProtocol())) {
        return c; // not followed: open reports the redirect's response code
      }
      if (redirects == MAX_REDIRECTS) {
        c.disconnect();
        throw new IOException("Too many redirects: " + (redirects + 1));
      }
      c.disconnect();
      url = next;
    }
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
    if (readLength == 0) {
      return 0;
    }
    if (bytesRemaining == 0) {
      return C.RESULT_END_OF_INPUT;
    }
    int toRead = bytesRemaining == C.LENGTH_UNSET
        ? readLength : (int) Math.min(readLength, bytesRemaining);
    int read;
    try {
      read = inputStream.read(buffer, offset, toRead);
    } catch (IOException e) {
      throw new HttpDataSourceException("Read failed", e, dataSpec);
    }
    if (read == -1) {
      return C.RESULT_END_OF_INPUT;
    }
    if (bytesRemaining != C.LENGTH_UNSET) {
      bytesRemaining -= read;
    }
    if (listener != null) {
      listener.onBytesTransferred(this, read);
    }
    return read;
  }

  @Override
  public void close() throws HttpDataSourceException {
    try {
      if (inputStream != null) {
        inputStream.close();
      }
    } catch (IOException e) {
      throw new HttpDataSourceException("Close failed", e, dataSpec);
    } finally {
      inputStream = null;
      closeConnectionQuietly();
      if (opened) {
        opened = false;
        if (listener != null) {
          listener.onTransferEnd(this);
        }
      }
    }
  }

  private void closeConnectionQuietly() {
    if (connection != null) {
      connection.disconnect();
      connection = null;
    }
  }
}
