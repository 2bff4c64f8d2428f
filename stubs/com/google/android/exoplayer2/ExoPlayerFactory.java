// Stand-in for ExoPlayer 2's ExoPlayerFactory, written for this project: only what its callers use.
package com.google.android.exoplayer2;

import android.os.Looper;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {
  private ExoPlayerFactory() {}

  /** Creates a player on the calling thread's looper (the main looper if it has none). */
  public static SimpleExoPlayer newSimpleInstance(
      DefaultRenderersFactory renderersFactory,
      DefaultTrackSelector trackSelector,
      DefaultLoadControl loadControl) {
    Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
    return new SimpleExoPlayer(renderersFactory, trackSelector, loadControl, looper);
  }
}
