// Stand-in for ExoPlayer 2's DefaultControlDispatcher, written for this project: only what its
// callers use.
package com.google.android.exoplayer2;

/** Passes each operation straight to the player. */
public class DefaultControlDispatcher implements ControlDispatcher {

  @Override
  public boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady) {
    player.setPlayWhenReady(playWhenReady);
    return true;
  }

  @Override
  public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs) {
    player.seekTo(windowIndex, positionMs);
    return true;
  }
}
