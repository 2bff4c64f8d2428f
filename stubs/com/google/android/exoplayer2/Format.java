// Stand-in for ExoPlayer 2's Format, written for this project: only what its callers use.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.metadata.Metadata;

/** A track's format; here only the metadata found in the media's header. */
public final class Format {
  /** May be null. */
  public final Metadata metadata;

  public Format(Metadata metadata) {
    this.metadata = metadata;
  }
}
