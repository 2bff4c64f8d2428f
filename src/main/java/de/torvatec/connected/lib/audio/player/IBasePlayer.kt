/*
 * The media player under the audio player: it plays the playlist as one queue of windows whose
 * indices follow the playlist's, and reports back through its listener.
 */
package de.torvatec.connected.lib.audio.player

import de.torvatec.connected.lib.audio.models.Playlist

interface IBasePlayer {
    var listener: IBasePlayerListener?

    val currentPositionMs: Long
    val durationMs: Long?
    val bufferPositionMs: Long
    var maxBufferMs: Long?

    fun init()
    fun destroy()

    /** Appends one item to the queue and returns the queue size afterwards. */
    fun enqueueItem(playlistItem: Playlist.PlaylistItem): Int

    fun play(playlist: Playlist)
    fun pause()
    fun stop()
    fun next()
    fun prev()
    fun seek(positionMs: Long)
    fun seek(windowIndex: Int, positionMs: Long)

    fun clearPlaylist()
    fun clearEnqueued()

    fun mediaSessionStarted()
    fun mediaSessionStopped()
}
