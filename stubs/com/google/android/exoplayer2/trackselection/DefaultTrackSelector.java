// Stand-in for ExoPlayer 2's trackselection.DefaultTrackSelector, written for this project: only
// what its callers use.
package com.google.android.exoplayer2.trackselection;

/** Selects tracks for the player; the stand-in player plays each window's only track. */
public class DefaultTrackSelector {
  public final AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory;

  public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
  }
}
