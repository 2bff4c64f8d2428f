// Stand-in for ExoPlayer 2's source.dash.DashMediaSource, written for this project: only what
// its callers use.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * A DASH stream. The stand-in parses no manifest: its period reads the URI through the chunk source's
 * data sources as the window's media.
 */
public final class DashMediaSource extends ProgressiveMediaSource {

  public static final class Factory {
    private final DefaultDashChunkSource.Factory chunkSourceFactory;

    /** {@code manifestDataSourceFactory} goes unused: no manifest is parsed. */
    public Factory(DefaultDashChunkSource.Factory chunkSourceFactory,
        DataSource.Factory manifestDataSourceFactory) {
      this.chunkSourceFactory = chunkSourceFactory;
    }

    public DashMediaSource createMediaSource(Uri uri) {
      return new DashMediaSource(uri, chunkSourceFactory.dataSourceFactory);
    }
  }

  private DashMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
    super(uri, dataSourceFactory);
  }
}
