// Stand-in for ExoPlayer 2's drm.FrameworkMediaCrypto, written for this project: only what its
// callers use.
package com.google.android.exoplayer2.drm;

/** The platform's media crypto type, as a type argument only. */
public final class FrameworkMediaCrypto {
  private FrameworkMediaCrypto() {}
}
