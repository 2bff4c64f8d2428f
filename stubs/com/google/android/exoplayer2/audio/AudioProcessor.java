// Stand-in for ExoPlayer 2's audio.AudioProcessor, written for this project: only what its callers
// use.
package com.google.android.exoplayer2.audio;

/** Processes audio before output; passed through to renderers. */
public interface AudioProcessor {}
