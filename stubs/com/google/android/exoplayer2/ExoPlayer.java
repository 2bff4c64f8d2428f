// Stand-in for ExoPlayer 2's ExoPlayer, written for this project: only what its callers use.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {
  /** Starts preparing {@code mediaSource}, replacing whatever was prepared before. */
  void prepare(MediaSource mediaSource);
}
