// Stand-in for ExoPlayer 2's upstream.HttpDataSource, written for this project: only what its
// callers use.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A data source that reads over HTTP. */
public interface HttpDataSource extends DataSource {

  /** Headers of the last response; empty when not open. */
  Map<String, List<String>> getResponseHeaders();

  /** Request properties sent with every request; thread-safe. */
  final class RequestProperties {
    private final Map<String, String> properties = new HashMap<>();

    public synchronized void set(String name, String value) {
      properties.put(name, value);
    }

    public synchronized Map<String, String> getSnapshot() {
      return Collections.unmodifiableMap(new HashMap<>(properties));
    }
  }

  /** Creates sources that share one set of default request properties. */
  abstract class BaseFactory implements DataSource.Factory {
    private final RequestProperties defaultRequestProperties = new RequestProperties();

    public final RequestProperties getDefaultRequestProperties() {
      return defaultRequestProperties;
    }

    @Override
    public final HttpDataSource createDataSource() {
      return createDataSourceInternal(defaultRequestProperties);
    }

    protected abstract HttpDataSource createDataSourceInternal(
        RequestProperties defaultRequestProperties);
  }

  /** An error opening, reading or closing an HTTP source. */
  class HttpDataSourceException extends IOException {
    public final DataSpec dataSpec;

    public HttpDataSourceException(String message, DataSpec dataSpec) {
      super(message);
      this.dataSpec = dataSpec;
    }

    public HttpDataSourceException(String message, IOException cause, DataSpec dataSpec) {
      super(message, cause);
      this.dataSpec = dataSpec;
    }
  }
}
