// Stand-in for ExoPlayer 2's DefaultLoadControl, written for this project: only what its callers
// use.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

/** Decides from buffer durations when the player loads and when it may start playing. */
public class DefaultLoadControl {

  private final DefaultAllocator allocator;
  private final long minBufferUs;
  private final long maxBufferUs;
  private final long bufferForPlaybackUs;
  private final long bufferForPlaybackAfterRebufferUs;
  private boolean isBuffering;

  /**
   * {@code targetBufferBytes} and {@code prioritizeTimeOverSizeThresholds} are accepted as given;
   * the stand-in decides on time alone.
   */
  public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
      int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs, int targetBufferBytes,
      boolean prioritizeTimeOverSizeThresholds) {
    this.allocator = allocator;
    this.minBufferUs = minBufferMs * 1000L;
    this.maxBufferUs = maxBufferMs * 1000L;
    this.bufferForPlaybackUs = bufferForPlaybackMs * 1000L;
    this.bufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
  }

  public DefaultAllocator getAllocator() {
    return allocator;
  }

  /**
   * Loads while less than the minimum buffer is held, stops at the maximum, and in between keeps
   * doing what it did last.
   */
  public boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed) {
    if (bufferedDurationUs < minBufferUs) {
      isBuffering = true;
    } else if (bufferedDurationUs >= maxBufferUs) {
      isBuffering = false;
    }
    return isBuffering;
  }

  /** Whether enough is buffered to start (or, after running dry, resume) playing. */
  public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed,
      boolean rebuffering) {
    return bufferedDurationUs >= (rebuffering ? bufferForPlaybackAfterRebufferUs
        : bufferForPlaybackUs);
  }
}
