// Stand-in for ExoPlayer 2's audio.AudioRendererEventListener, written for this project: only what
// its callers use.
package com.google.android.exoplayer2.audio;

/** Receives audio renderer events; passed through to renderers. */
public interface AudioRendererEventListener {}
