// Stand-in for ExoPlayer 2's upstream.Allocator, written for this project: only what its callers
// use.
package com.google.android.exoplayer2.upstream;

/** Hands out the buffers media is loaded into. */
public interface Allocator {
  /** Size in bytes of each buffer; the stand-in player loads media in chunks of this size. */
  int getIndividualAllocationLength();
}
