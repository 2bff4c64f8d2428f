/*
 * Callbacks through which a base player reports state, progress, the window now playing, stream
 * metadata and errors.
 */
package de.torvatec.connected.lib.audio.player

import de.torvatec.connected.lib.audio.models.IPlayerItem
import de.torvatec.connected.lib.audio.models.PlayerState
import de.torvatec.connected.lib.audio.models.StreamMetadata

interface IBasePlayerListener {
    fun onStateChanged(state: PlayerState)

    fun onProgressChanged(positionMs: Long, bufferedPositionMs: Long, durationMs: Long?)

    /** The window (playlist index) that is now playing. */
    fun onItemPlaying(windowIndex: Int)

    /** item is null when the metadata cannot be tied to a playlist item. */
    fun onMetadataExtracted(metadata: StreamMetadata, item: IPlayerItem?)

    fun onError(errorType: PlayerError.ErrorType, throwable: Throwable)
}
