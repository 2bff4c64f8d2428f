// Stand-in for ExoPlayer 2's source.MediaSourceEventListener, written for this project: only what
// its callers use.
package com.google.android.exoplayer2.source;

/** Receives a media source's load events; the stand-in sources report none. */
public interface MediaSourceEventListener {}
