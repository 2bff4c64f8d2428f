// Stand-in for ExoPlayer 2's ControlDispatcher, written for this project: only what its callers use.
package com.google.android.exoplayer2;

/** Dispatches transport operations to a player; each returns whether it was dispatched. */
public interface ControlDispatcher {

  boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady);

  boolean dispatchSeekTo(Player player, int windowIndex, long positionMs);
}
