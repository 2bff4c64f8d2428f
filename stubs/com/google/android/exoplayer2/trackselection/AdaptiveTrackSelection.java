// Stand-in for ExoPlayer 2's trackselection.AdaptiveTrackSelection, written for this project:
// only what its callers use.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/** Adapts the selected track to the measured bandwidth; the stand-in has one track per window. */
public final class AdaptiveTrackSelection {
  private AdaptiveTrackSelection() {}

  public static final class Factory {
    public final DefaultBandwidthMeter bandwidthMeter;

    public Factory(DefaultBandwidthMeter bandwidthMeter) {
      this.bandwidthMeter = bandwidthMeter;
    }
  }
}
