// Stand-in for ExoPlayer 2's source.smoothstreaming.SsMediaSource, written for this project: only what
// its callers use.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.ProgressiveMediaPeriod;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * a SmoothStreaming stream. The stand-in parses no manifest: its period reads the URI through the chunk source's
 * data sources as the window's media.
 */
public final class SsMediaSource extends BaseMediaSource {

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

  private final Uri uri;
  private final DataSource.Factory dataSourceFactory;

  private SsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
    this.uri = uri;
    this.dataSourceFactory = dataSourceFactory;
  }

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator) {
    return new ProgressiveMediaPeriod(dataSourceFactory.createDataSource(), uri);
  }
}
