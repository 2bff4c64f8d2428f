// Stand-in for ExoPlayer 2's trackselection.TrackSelection, written for this project: only what
// its callers use.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

/** The tracks selected from one track group. */
public interface TrackSelection {
  int length();

  Format getFormat(int index);
}
