// Stand-in for ExoPlayer 2's source.ConcatenatingMediaSource, written for this project: only what
// its callers use.
package com.google.android.exoplayer2.source;

import android.os.Handler;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.upstream.Allocator;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays its child sources one after another, one window each. Children may be added and removed
 * from any thread while it plays; each change refreshes the source info. The player prepares,
 * reads and releases the children itself, so this source creates no periods.
 */
public final class ConcatenatingMediaSource implements MediaSource {

  private final List<MediaSource> sources = new ArrayList<>();
  private SourceInfoRefreshListener listener;

  public ConcatenatingMediaSource(ShuffleOrder shuffleOrder) {}

  public void addMediaSource(MediaSource mediaSource) {
    synchronized (this) {
      sources.add(mediaSource);
    }
    refresh();
  }

  public void removeMediaSource(int index) {
    synchronized (this) {
      sources.remove(index);
    }
    refresh();
  }

  public synchronized int getSize() {
    return sources.size();
  }

  public synchronized MediaSource getMediaSource(int index) {
    return sources.get(index);
  }

  private void refresh() {
    SourceInfoRefreshListener current;
    synchronized (this) {
      current = listener;
    }
    if (current != null) {
      current.onSourceInfoRefreshed(this, null, null);
    }
  }

  @Override
  public void prepareSource(ExoPlayer player, boolean isTopLevelSource,
      SourceInfoRefreshListener listener) {
    synchronized (this) {
      this.listener = listener;
    }
    refresh();
  }

  @Override
  public void releaseSource(SourceInfoRefreshListener listener) {
    synchronized (this) {
      if (this.listener == listener) {
        this.listener = null;
      }
    }
  }

  @Override
  public void addEventListener(Handler handler, MediaSourceEventListener eventListener) {}

  @Override
  public void removeEventListener(MediaSourceEventListener eventListener) {}

  @Override
  public void maybeThrowSourceInfoRefreshError() {}

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator) {
    throw new UnsupportedOperationException("The player reads each child source itself");
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
    throw new UnsupportedOperationException("The player reads each child source itself");
  }
}
