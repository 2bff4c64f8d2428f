// Stand-in for ExoPlayer 2's upstream.DataSource, written for this project: only what its callers
// use.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import java.io.IOException;

/** Reads data from a resource. */
public interface DataSource {

  interface Factory {
    DataSource createDataSource();
  }

  /** Opens the resource; returns its length in bytes, or {@code C.LENGTH_UNSET} if unknown. */
  long open(DataSpec dataSpec) throws IOException;

  /** Returns the number of bytes read, or {@code C.RESULT_END_OF_INPUT} at the end. */
  int read(byte[] buffer, int offset, int readLength) throws IOException;

  /** The opened resource's URI (after redirects), or null when not open. */
  Uri getUri();

  void close() throws IOException;
}
