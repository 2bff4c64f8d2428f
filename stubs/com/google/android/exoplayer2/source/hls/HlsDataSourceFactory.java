// Stand-in for ExoPlayer 2's source.hls.HlsDataSourceFactory, written for this project: only what
// its callers use.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.upstream.DataSource;

/** Creates the data sources an HLS source reads playlists and segments with. */
public interface HlsDataSourceFactory {
  /** {@code dataType} is {@code C.DATA_TYPE_MANIFEST} or {@code C.DATA_TYPE_MEDIA}. */
  DataSource createDataSource(int dataType);
}
