// Stand-in for ExoPlayer 2's source.smoothstreaming.DefaultSsChunkSource, written for this project: only
// what its callers use.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

/** Loads the media chunks of a SmoothStreaming stream. */
public final class DefaultSsChunkSource {
  private DefaultSsChunkSource() {}

  public static final class Factory {
    final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }
  }
}
