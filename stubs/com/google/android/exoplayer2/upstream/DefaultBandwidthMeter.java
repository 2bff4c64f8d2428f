// Stand-in for ExoPlayer 2's upstream.DefaultBandwidthMeter, written for this project: only what
// its callers use.
package com.google.android.exoplayer2.upstream;

import android.os.SystemClock;

/** Estimates bandwidth from the transfers it is told about. */
public final class DefaultBandwidthMeter implements TransferListener<Object> {
  private long bytes;
  private long transferMs;
  private long startMs;
  private int active;

  @Override
  public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
    if (active++ == 0) {
      startMs = SystemClock.elapsedRealtime();
    }
  }

  @Override
  public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
    bytes += bytesTransferred;
  }

  @Override
  public synchronized void onTransferEnd(Object source) {
    if (active > 0 && --active == 0) {
      transferMs += SystemClock.elapsedRealtime() - startMs;
    }
  }

  /** Bits per second over all finished transfers, or -1 before any time was measured. */
  public synchronized long getBitrateEstimate() {
    return transferMs > 0 ? bytes * 8000 / transferMs : -1;
  }
}
