// Stand-in for ExoPlayer 2's source.smoothstreaming.SsMediaSource, written for this project: only what
// its callers use.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * A SmoothStreaming stream. The stand-in parses no manifest: its period reads the URI through the chunk source's
 * data sources as the window's media.
 */
public final class SsMediaSource extends ProgressiveMediaSource {

  public static final class Factory {
    private final DefaultSsChunkSource.Factory chunkSourceFactory;

    /** {@code manifestDataSourceFactory} goes unused: no manifest is parsed. */
    public Factory(DefaultSsChunkSource.Factory chunkSourceFactory,
        DataSource.Factory manifestDataSourceFactory) {
      this.chunkSourceFactory = chunkSourceFactory;
    }

    public SsMediaSource createMediaSource(Uri uri) {
      return new SsMediaSource(uri, chunkSourceFactory.dataSourceFactory);
    }
  }

  private SsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
    super(uri, dataSourceFactory);
  }
}
