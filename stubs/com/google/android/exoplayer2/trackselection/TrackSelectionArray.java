// Stand-in for ExoPlayer 2's trackselection.TrackSelectionArray, written for this project: only
// what its callers use.
package com.google.android.exoplayer2.trackselection;

/** One track selection (or null) per renderer. */
public final class TrackSelectionArray {
  public final int length;
  private final TrackSelection[] trackSelections;

  public TrackSelectionArray(TrackSelection... trackSelections) {
    this.trackSelections = trackSelections;
    this.length = trackSelections.length;
  }

  /** May be null. */
  public TrackSelection get(int index) {
    return trackSelections[index];
  }
}
