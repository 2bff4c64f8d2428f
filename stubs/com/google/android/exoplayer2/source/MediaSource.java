// Stand-in for ExoPlayer 2's source.MediaSource, written for this project: only what its callers
// use.
package com.google.android.exoplayer2.source;

import android.os.Handler;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.upstream.Allocator;
import java.io.IOException;

/**
 * A source of media. The player prepares it, then creates and reads its periods, all on the
 * player's loading thread.
 */
public interface MediaSource {

  /** Told when the source's structure changes, e.g. a window is added or removed. */
  interface SourceInfoRefreshListener {
    /** {@code timeline} may be null: the player builds its timeline from its windows. */
    void onSourceInfoRefreshed(MediaSource source, Timeline timeline, Object manifest);
  }

  /** Identifies a period of the source. */
  final class MediaPeriodId {
    public final int periodIndex;

    public MediaPeriodId(int periodIndex) {
      this.periodIndex = periodIndex;
    }
  }

  void prepareSource(ExoPlayer player, boolean isTopLevelSource,
      SourceInfoRefreshListener listener);

  void addEventListener(Handler handler, MediaSourceEventListener eventListener);

  void removeEventListener(MediaSourceEventListener eventListener);

  void maybeThrowSourceInfoRefreshError() throws IOException;

  MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator);

  void releasePeriod(MediaPeriod mediaPeriod);

  void releaseSource(SourceInfoRefreshListener listener);
}
