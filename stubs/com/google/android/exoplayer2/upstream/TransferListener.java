// Stand-in for ExoPlayer 2's upstream.TransferListener, written for this project: only what its
// callers use.
package com.google.android.exoplayer2.upstream;

/** Told about the transfers of a data source of type {@code S}. */
public interface TransferListener<S> {
  void onTransferStart(S source, DataSpec dataSpec);

  void onBytesTransferred(S source, int bytesTransferred);

  void onTransferEnd(S source);
}
