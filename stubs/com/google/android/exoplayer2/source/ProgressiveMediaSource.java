// Stand-in for ExoPlayer 2's source.ProgressiveMediaSource, written for this project: only what
// its callers use.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;

/** A single media file or stream, read from start to end. */
public class ProgressiveMediaSource extends BaseMediaSource {

  public static final class Factory {
    private final DataSource.Factory dataSourceFactory;

    public Factory(DataSource.Factory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public ProgressiveMediaSource createMediaSource(Uri uri) {
      return new ProgressiveMediaSource(uri, dataSourceFactory);
    }
  }

  private final Uri uri;
  private final DataSource.Factory dataSourceFactory;

  protected ProgressiveMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
    this.uri = uri;
    this.dataSourceFactory = dataSourceFactory;
  }

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator) {
    return new ProgressiveMediaPeriod(dataSourceFactory.createDataSource(), uri);
  }
}
