// Stand-in for ExoPlayer 2's source.dash.DefaultDashChunkSource, written for this project: only
// what its callers use.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

/** Loads the media chunks of a DASH stream. */
public final class DefaultDashChunkSource {
  private DefaultDashChunkSource() {}

  public static final class Factory {
    final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }
  }
}
