// Stand-in for ExoPlayer 2's source.TrackGroupArray, written for this project: only what its
// callers use.
package com.google.android.exoplayer2.source;

/** The track groups of a period; the stand-in reports one audio group or none. */
public final class TrackGroupArray {
  public final int length;

  public TrackGroupArray(int length) {
    this.length = length;
  }
}
