// Stand-in for ExoPlayer 2's mediacodec.MediaCodecSelector, written for this project: only what
// its callers use.
package com.google.android.exoplayer2.mediacodec;

/** Chooses decoders; the stand-in only has the default one. */
public interface MediaCodecSelector {
  MediaCodecSelector DEFAULT = new MediaCodecSelector() {};
}
