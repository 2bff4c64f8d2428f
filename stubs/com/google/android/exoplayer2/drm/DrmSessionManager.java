// Stand-in for ExoPlayer 2's drm.DrmSessionManager, written for this project: only what its
// callers use.
package com.google.android.exoplayer2.drm;

/** Manages DRM sessions; the stand-in plays clear media only. */
public interface DrmSessionManager<T> {}
