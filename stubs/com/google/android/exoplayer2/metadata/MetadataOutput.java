// Stand-in for ExoPlayer 2's metadata.MetadataOutput, written for this project: only what its
// callers use.
package com.google.android.exoplayer2.metadata;

/** Receives metadata found while media plays, on the player's looper. */
public interface MetadataOutput {
  void onMetadata(Metadata metadata);
}
