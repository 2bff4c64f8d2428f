// Stand-in for ExoPlayer 2's source.hls.DefaultHlsDataSourceFactory, written for this project:
// only what its callers use.
package com.google.android.exoplayer2.source.hls;

import com.google.android.exoplayer2.upstream.DataSource;

/** Uses one data-source factory for every data type. */
public final class DefaultHlsDataSourceFactory implements HlsDataSourceFactory {
  private final DataSource.Factory dataSourceFactory;

  public DefaultHlsDataSourceFactory(DataSource.Factory dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
  }

  @Override
  public DataSource createDataSource(int dataType) {
    return dataSourceFactory.createDataSource();
  }
}
