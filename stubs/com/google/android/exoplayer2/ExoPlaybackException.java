// Stand-in for ExoPlayer 2's ExoPlaybackException, written for this project: only what its
// callers use.
package com.google.android.exoplayer2;

/** A playback failure; the exception that caused it is its cause. */
public final class ExoPlaybackException extends Exception {
  ExoPlaybackException(Throwable cause) {
    super(cause);
  }
}
