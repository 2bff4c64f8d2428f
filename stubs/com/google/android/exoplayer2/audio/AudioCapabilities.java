// Stand-in for ExoPlayer 2's audio.AudioCapabilities, written for this project: only what its
// callers use.
package com.google.android.exoplayer2.audio;

import android.content.Context;

/** The device's audio output capabilities; the stand-in always reports stereo PCM. */
public final class AudioCapabilities {
  private static final AudioCapabilities DEFAULT = new AudioCapabilities();

  private AudioCapabilities() {}

  public static AudioCapabilities getCapabilities(Context context) {
    return DEFAULT;
  }
}
