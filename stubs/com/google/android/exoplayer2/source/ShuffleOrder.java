// Stand-in for ExoPlayer 2's source.ShuffleOrder, written for this project: only what its callers
// use.
package com.google.android.exoplayer2.source;

/** The order windows play in with shuffle on; the stand-in player never shuffles. */
public interface ShuffleOrder {
  final class DefaultShuffleOrder implements ShuffleOrder {}
}
