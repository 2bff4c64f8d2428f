// Stand-in for ExoPlayer 2's Renderer, written for this project: only what its callers use.
package com.google.android.exoplayer2;

/** Renders media of one type; the stand-in player keeps its renderers without feeding them. */
public interface Renderer {}
