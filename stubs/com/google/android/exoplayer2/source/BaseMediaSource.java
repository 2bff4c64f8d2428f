// Stand-in for ExoPlayer 2's source.BaseMediaSource, written for this project: the part the
// stand-in sources share.
package com.google.android.exoplayer2.source;

import android.os.Handler;
import com.google.android.exoplayer2.ExoPlayer;

/**
 * A source of one window whose media is opened when its period is first read, so preparing it
 * does nothing. Its periods are {@link ProgressiveMediaPeriod}s; it reports no load events.
 */
public abstract class BaseMediaSource implements MediaSource {

  @Override
  public void prepareSource(ExoPlayer player, boolean isTopLevelSource,
      SourceInfoRefreshListener listener) {}

  @Override
  public void addEventListener(Handler handler, MediaSourceEventListener eventListener) {}

  @Override
  public void removeEventListener(MediaSourceEventListener eventListener) {}

  @Override
  public void maybeThrowSourceInfoRefreshError() {}

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
    ((ProgressiveMediaPeriod) mediaPeriod).release();
  }

  @Override
  public void releaseSource(SourceInfoRefreshListener listener) {}
}
