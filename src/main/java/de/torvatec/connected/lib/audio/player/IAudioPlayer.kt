/*
 * Declares the audio player's contract: queue operations around a shared Playlist, transport
 * controls that carry a PlayerStateTrigger, and observables for state, position, metadata,
 * commands, queue clearing and errors.
 */
package de.torvatec.connected.lib.audio.player

import de.torvatec.connected.lib.apis.avs.models.AudioMetadata
import de.torvatec.connected.lib.audio.models.ClearQueueTrigger
import de.torvatec.connected.lib.audio.models.IPlayerItem
import de.torvatec.connected.lib.audio.models.PlayerPosition
import de.torvatec.connected.lib.audio.models.PlayerState
import de.torvatec.connected.lib.audio.models.PlayerStateTrigger
import de.torvatec.connected.lib.audio.models.PlayerStateWithTrigger
import de.torvatec.connected.lib.audio.models.Playlist
import de.torvatec.connected.lib.audio.models.StreamMetadata

import io.reactivex.Observable

/**
 * This is the interface for the audio player.
 * The underlying media player is exposed as [basePlayer].
 */
interface IAudioPlayer {
    /**
     * expectedPreviousToken may be omitted and then defaults to null.
     */
    fun addToQueue(playerItem: IPlayerItem, expectedPreviousToken: String? = null): Boolean

    fun allowUserRequests()

    fun clearEnqueued()

    /**
     * clearEnqueued takes no trigger, while clearQueue takes a ClearQueueTrigger, the same type
     * that queueClearedObservable emits.
     */
    fun clearQueue(trigger: ClearQueueTrigger)

    fun destroy()

    fun fastForward()

    val basePlayer: IBasePlayer

    val commandsObservable: Observable<PlayerCommand>

    /**
     * Nullable, so callers must handle the case with no metadata.
     */
    val currentMetadata: StreamMetadata?

    val currentPosition: PlayerPosition

    val currentState: PlayerState

    val errorObservable: Observable<PlayerError>

    val ignoreFastForwardCommandObservable: Observable<Unit>

    /**
     * Nullable and writable, with the same type as ConfigurableLoadControl.maxBufferMs.
     */
    var maxBufferMs: Long?

    val metadataAvailableObservable: Observable<Unit>

    /**
     * Exposes the Playlist object itself, so callers can read it and subscribe to its observables
     * directly.
     */
    val playlist: Playlist

    val positionObservable: Observable<PlayerPosition>

    val queueClearedObservable: Observable<ClearQueueTrigger>

    val stateObservable: Observable<PlayerState>

    val stateWithTriggerObservable: Observable<PlayerStateWithTrigger>

    fun init()

    val isPlaybackReady: Boolean

    fun mediaSessionStarted()

    fun mediaSessionStopped()

    /**
     * next, prev, setRepeatMode and setShuffleMode need an explicit trigger, unlike pause, play,
     * playPauseToggle and stop.
     */
    fun next(trigger: PlayerStateTrigger)

    /**
     * Calls that omit the trigger pass PlayerStateTrigger.Internal.
     */
    fun pause(trigger: PlayerStateTrigger = PlayerStateTrigger.Internal)

    fun play(trigger: PlayerStateTrigger = PlayerStateTrigger.Internal)

    fun playPauseToggle(trigger: PlayerStateTrigger = PlayerStateTrigger.Internal)

    fun prev(trigger: PlayerStateTrigger)

    /**
     * Like addToQueue, it reports its outcome as a Boolean.
     */
    fun replaceEnqueued(playerItem: IPlayerItem): Boolean

    fun requireStopped(reason: String)

    fun restorePlayback()

    fun rewind()

    fun seek(position: Long)

    fun setRepeatMode(enabled: Boolean, trigger: PlayerStateTrigger)

    fun setShuffleMode(enabled: Boolean, trigger: PlayerStateTrigger)

    fun stop(trigger: PlayerStateTrigger = PlayerStateTrigger.Internal)

    /**
     * alwaysReport defaults to false.
     */
    fun stopWithError(playerError: PlayerError, alwaysReport: Boolean = false)

    fun updateAvsMetadata(metadata: AudioMetadata)
}
