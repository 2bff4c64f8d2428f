/*
 * The audio player the library runs: it keeps the queue on its Playlist, drives the IBasePlayer
 * and turns its callbacks into state, position, metadata, command, queue-cleared and error
 * streams. Until init (run by PlayerService) the base player is not touched: a play request only
 * moves to IDLE, which starts the service, and init then starts the base player. Skips of items
 * that AVS manages are sent as commands, and further user requests are held until the answering
 * directive arrives or allowUserRequests is called.
 */
package de.torvatec.connected.lib.audio.player

import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveName
import de.torvatec.connected.lib.apis.avs.models.AudioMetadata
import de.torvatec.connected.lib.audio.models.ClearQueueTrigger
import de.torvatec.connected.lib.audio.models.IAudioMetadata
import de.torvatec.connected.lib.audio.models.IPlayerItem
import de.torvatec.connected.lib.audio.models.PlaybackActionType
import de.torvatec.connected.lib.audio.models.PlayerPosition
import de.torvatec.connected.lib.audio.models.PlayerState
import de.torvatec.connected.lib.audio.models.PlayerStateTrigger
import de.torvatec.connected.lib.audio.models.PlayerStateWithTrigger
import de.torvatec.connected.lib.audio.models.Playlist
import de.torvatec.connected.lib.audio.models.StreamMetadata
import de.torvatec.connected.lib.audio.services.ICoverArtLoaderService
import de.torvatec.connected.lib.audio.source.IAudioOutputHandler
import de.torvatec.connected.lib.logging.Loggers
import de.torvatec.connected.lib.util.kotlin_extensions.observeOnMain
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AudioPlayer(override val basePlayer: IBasePlayer,
                  private val coverArtLoaderService: ICoverArtLoaderService,
                  private val audioOutputHandler: IAudioOutputHandler,
                  private val disposables: CompositeDisposable) : IAudioPlayer, IBasePlayerListener {

    private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)

    override val playlist = Playlist()

    private val metadataCache = MetadataCache()

    private val stateRelay = BehaviorRelay.createDefault(PlayerStateWithTrigger.INIT)
    private val positionRelay = BehaviorRelay.createDefault(PlayerPosition(0L, 0L, null))
    /** Replays the last signal, so the player service, created after the metadata came, still hears of it. */
    private val metadataAvailableRelay = BehaviorRelay.create<Unit>()
    private val commandsRelay = PublishRelay.create<PlayerCommand>()
    private val queueClearedRelay = PublishRelay.create<ClearQueueTrigger>()
    private val errorRelay = PublishRelay.create<PlayerError>()
    private val ignoreFastForwardRelay = PublishRelay.create<Unit>()

    override val stateWithTriggerObservable: Observable<PlayerStateWithTrigger> = stateRelay.hide()
    override val stateObservable: Observable<PlayerState> = stateRelay.map { it.playerState }
    override val positionObservable: Observable<PlayerPosition> = positionRelay.hide()
    override val metadataAvailableObservable: Observable<Unit> = metadataAvailableRelay.hide()
    override val commandsObservable: Observable<PlayerCommand> = commandsRelay.hide()
    override val queueClearedObservable: Observable<ClearQueueTrigger> = queueClearedRelay.hide()
    override val errorObservable: Observable<PlayerError> = errorRelay.hide()
    override val ignoreFastForwardCommandObservable: Observable<Unit> = ignoreFastForwardRelay.hide()

    /** True once init has set up the base player. */
    private var initialized = false
    /** A play requested before init, carried out by init. */
    private var pendingPlay = false
    /** True while the base player holds the queue; stop and clear drop it, play rebuilds it. */
    private var baseQueueActive = false
    /** False after pause or stop, so base player reports of playing are not taken for a resume. */
    private var playRequested = false
    /** The trigger that the next state reported by the base player is attributed to. */
    private var baseTrigger: PlayerStateTrigger = PlayerStateTrigger.Internal
    /** True while a skip waits for its directive. */
    private var userRequestsHeld = false

    override val currentState: PlayerState
        get() = stateRelay.value!!.playerState

    override val currentPosition: PlayerPosition
        get() = positionRelay.value!!

    override var currentMetadata: StreamMetadata? = null
        private set

    override var maxBufferMs: Long?
        get() = basePlayer.maxBufferMs
        set(value) {
            basePlayer.maxBufferMs = value
        }

    /** PAUSED counts as ready: the queue is loaded and only waits for the user. */
    override val isPlaybackReady: Boolean
        get() = currentState in READY_STATES

    /** The position follows the state: AVS events pair a state change with the next position. */
    private fun setState(state: PlayerState, trigger: PlayerStateTrigger) {
        if (state == currentState) return
        logger.debug("Player state $currentState -> $state ($trigger)")
        stateRelay.accept(PlayerStateWithTrigger(state, trigger, currentPosition))
        positionRelay.accept(currentPosition)
    }

    private fun basePosition() = PlayerPosition(basePlayer.currentPositionMs, basePlayer.bufferPositionMs, basePlayer.durationMs)

    /** Drops requests from the user (app, notification, media session) while a skip is pending. */
    private fun isHeld(trigger: PlayerStateTrigger, request: String): Boolean {
        val held = userRequestsHeld && trigger in USER_TRIGGERS
        if (held) logger.info("Holding back $request ($trigger) while a skip waits for its directive")
        return held
    }

    private fun command(type: PlaybackActionType, trigger: PlayerStateTrigger) =
            commandsRelay.accept(PlayerCommand(type, trigger))

    override fun init() {
        if (!initialized) {
            initialized = true
            basePlayer.listener = this
            basePlayer.init()
            disposables.add(audioOutputHandler.becomingNoisyObserver.subscribe({
                if (currentState == PlayerState.PLAYING || currentState == PlayerState.BUFFER_UNDERRUN) {
                    logger.info("Audio becoming noisy -> pausing")
                    pause(PlayerStateTrigger.Internal)
                }
            }, { logger.error("Observing noisy audio failed", it) }))
        }
        if (currentState == PlayerState.UNINITIALIZED) setState(PlayerState.IDLE, PlayerStateTrigger.Internal)
        if (pendingPlay) {
            pendingPlay = false
            startBasePlayer()
        }
    }

    override fun destroy() {
        disposables.clear()
        if (initialized) basePlayer.destroy()
        initialized = false
        baseQueueActive = false
        setState(PlayerState.DESTROYED, PlayerStateTrigger.Internal)
    }

    override fun mediaSessionStarted() {
        if (initialized) basePlayer.mediaSessionStarted()
    }

    override fun mediaSessionStopped() {
        if (initialized) basePlayer.mediaSessionStopped()
    }

    // Queue

    override fun addToQueue(playerItem: IPlayerItem, expectedPreviousToken: String?): Boolean {
        val lastToken = playlist.items.lastOrNull()?.token
        if (expectedPreviousToken != null && expectedPreviousToken != lastToken) {
            logger.warn("Not enqueueing ${playerItem.token}: expected previous token $expectedPreviousToken, last is $lastToken")
            return false
        }
        playerItem.id?.let { id -> metadataCache.get(id)?.let { attachMetadata(listOf(playerItem), it) } }
        // A new queue starts at its first item's offset, not where the last queue stopped.
        if (lastToken == null) positionRelay.accept(PlayerPosition(playerItem.offsetInMs, playerItem.offsetInMs, null))
        val playlistItem = playlist.add(playerItem)
        if (baseQueueActive) basePlayer.enqueueItem(playlistItem)
        return true
    }

    override fun replaceEnqueued(playerItem: IPlayerItem): Boolean {
        dropEnqueued()
        return addToQueue(playerItem)
    }

    /** Only the ClearQueue directive calls this, so AVS is told the queue was cleared. */
    override fun clearEnqueued() {
        dropEnqueued()
        queueClearedRelay.accept(ClearQueueTrigger.CLEAR_QUEUE_COMMAND)
    }

    private fun dropEnqueued() {
        playlist.clearEnqueued()
        if (baseQueueActive) basePlayer.clearEnqueued()
    }

    override fun clearQueue(trigger: ClearQueueTrigger) {
        val directive = if (trigger == ClearQueueTrigger.PLAY_REPLACE_ALL) DirectiveName.PLAY else DirectiveName.CLEAR_QUEUE
        userRequestsHeld = false
        if (currentState !in INACTIVE_STATES) halt(PlayerStateTrigger.AvsDirective(directive))
        playlist.clear()
        if (initialized) basePlayer.clearPlaylist()
        baseQueueActive = false
        currentMetadata = null
        queueClearedRelay.accept(trigger)
    }

    // Transport

    override fun play(trigger: PlayerStateTrigger) {
        if (isHeld(trigger, "play")) return
        if (trigger is PlayerStateTrigger.AvsDirective) userRequestsHeld = false
        command(PlaybackActionType.PLAY, trigger)
        if (playlist.currentItem == null) {
            logger.warn("Nothing to play")
            return
        }
        if (currentState == PlayerState.PLAYING || currentState == PlayerState.BUFFER_UNDERRUN) return
        playRequested = true
        baseTrigger = trigger
        if (initialized) {
            startBasePlayer()
        } else {
            pendingPlay = true
            setState(PlayerState.IDLE, trigger)
        }
    }

    /** Plays from the current item; a rebuilt base queue must start with that item. */
    private fun startBasePlayer() {
        if (!baseQueueActive && playlist.currentItemIndex > 0) playlist.clearRange(0, playlist.currentItemIndex)
        baseQueueActive = true
        basePlayer.play(playlist)
    }

    override fun pause(trigger: PlayerStateTrigger) {
        if (isHeld(trigger, "pause")) return
        if (currentState !in setOf(PlayerState.PLAYING, PlayerState.BUFFER_UNDERRUN, PlayerState.IDLE)) return
        command(PlaybackActionType.PAUSE, trigger)
        playRequested = false
        pendingPlay = false
        if (initialized) basePlayer.pause()
        setState(PlayerState.PAUSED, trigger)
    }

    override fun playPauseToggle(trigger: PlayerStateTrigger) {
        if (currentState == PlayerState.PLAYING || currentState == PlayerState.BUFFER_UNDERRUN) pause(trigger) else play(trigger)
    }

    override fun stop(trigger: PlayerStateTrigger) {
        // Never held: a dismissed notification must stop playback.
        userRequestsHeld = false
        if (currentState !in INACTIVE_STATES) halt(trigger)
    }

    /**
     * Stops the base player and reports the position it stopped at, then STOPPED, so that the
     * STOPPED event is paired with the item that was playing at that position.
     */
    private fun halt(trigger: PlayerStateTrigger) {
        val position = if (initialized && baseQueueActive) basePosition() else currentPosition
        playRequested = false
        pendingPlay = false
        if (initialized) basePlayer.stop()
        baseQueueActive = false
        positionRelay.accept(position)
        setState(PlayerState.STOPPED, trigger)
    }

    override fun next(trigger: PlayerStateTrigger) {
        skip(trigger, PlaybackActionType.NEXT)
    }

    override fun prev(trigger: PlayerStateTrigger) {
        skip(trigger, PlaybackActionType.PREVIOUS)
    }

    /**
     * A locally managed item moves through the base player's queue; otherwise the command goes to
     * AVS, which answers with a directive, and user requests are held until then.
     */
    private fun skip(trigger: PlayerStateTrigger, type: PlaybackActionType): Boolean {
        if (isHeld(trigger, type.name)) return false
        val item = playlist.currentItem ?: return false
        val forward = type == PlaybackActionType.NEXT || type == PlaybackActionType.SKIP_FORWARD
        if (!(if (forward) item.nextTrackEnabled else item.prevTrackEnabled)) {
            logger.info("Item ${item.id} does not allow $type")
            return false
        }
        command(type, trigger)
        if (item.playbackManagedLocally) {
            if (!initialized || !baseQueueActive) return true
            when (type) {
                PlaybackActionType.NEXT -> if (playlist.hasNext()) basePlayer.next()
                PlaybackActionType.PREVIOUS -> basePlayer.prev()
                PlaybackActionType.SKIP_FORWARD -> basePlayer.seek((basePlayer.currentPositionMs + FAST_FORWARD_MS)
                        .coerceAtMost(basePlayer.durationMs ?: Long.MAX_VALUE))
                else -> basePlayer.seek((basePlayer.currentPositionMs - REWIND_MS).coerceAtLeast(0L))
            }
        } else {
            userRequestsHeld = true
        }
        return true
    }

    override fun fastForward() {
        if (!skip(PlayerStateTrigger.MediaSession, PlaybackActionType.SKIP_FORWARD)) ignoreFastForwardRelay.accept(Unit)
    }

    override fun rewind() {
        skip(PlayerStateTrigger.MediaSession, PlaybackActionType.SKIP_BACKWARD)
    }

    override fun seek(position: Long) {
        if (initialized && baseQueueActive) basePlayer.seek(position)
    }

    /** Repeat and shuffle are decided by AVS, so they are only logged. */
    override fun setRepeatMode(enabled: Boolean, trigger: PlayerStateTrigger) {
        logger.info("Ignoring repeat mode $enabled ($trigger)")
    }

    override fun setShuffleMode(enabled: Boolean, trigger: PlayerStateTrigger) {
        logger.info("Ignoring shuffle mode $enabled ($trigger)")
    }

    override fun allowUserRequests() {
        userRequestsHeld = false
    }

    /**
     * Reports the error (only while playback is ready, unless alwaysReport) with the state the
     * player was in, then stops.
     */
    override fun stopWithError(playerError: PlayerError, alwaysReport: Boolean) {
        val error = if (playerError.originalPlayerState == null) playerError.copy(originalPlayerState = currentState) else playerError
        userRequestsHeld = false
        if (alwaysReport || isPlaybackReady) {
            errorRelay.accept(error)
        } else {
            logger.info("Not reporting $error in state $currentState")
        }
        if (currentState !in INACTIVE_STATES) halt(PlayerStateTrigger.Internal)
    }

    override fun requireStopped(reason: String) {
        logger.info("Stopping player: $reason")
        stop(PlayerStateTrigger.Internal)
    }

    /** Resumes the current item after an interruption that left it paused, stopped or finished. */
    override fun restorePlayback() {
        if (playlist.currentItem != null && currentState in setOf(PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.FINISHED)) {
            play(PlayerStateTrigger.Internal)
        }
    }

    // Metadata

    override fun updateAvsMetadata(metadata: AudioMetadata) {
        metadataCache.add(metadata)
        val items = playlist.items.filter { it.id == metadata.audioItemId }
        if (items.isNotEmpty()) attachMetadata(items, metadata)
    }

    private fun attachMetadata(items: List<IPlayerItem>, metadata: IAudioMetadata) {
        items.forEach { it.audioMetadata = metadata }
        metadataAvailableRelay.accept(Unit)
        val url = metadata.albumCoverUrl ?: return
        disposables.add(coverArtLoaderService.loadCoverArt(url)
                .observeOnMain()
                .subscribe({ cover ->
                    items.forEach { it.coverImage = cover }
                    metadataAvailableRelay.accept(Unit)
                }, { logger.warn("Could not load cover art from $url", it) }))
    }

    // IBasePlayerListener

    override fun onStateChanged(state: PlayerState) {
        when {
            // A pause or stop is not undone by a late report of the base player.
            state != PlayerState.FINISHED && !playRequested -> return
            // The warm-up after a start is not a stutter: IDLE goes straight to PLAYING.
            state == PlayerState.BUFFER_UNDERRUN && currentState == PlayerState.IDLE -> return
        }
        setState(state, baseTrigger)
        if (state == PlayerState.PLAYING) baseTrigger = PlayerStateTrigger.Internal
    }

    override fun onProgressChanged(positionMs: Long, bufferedPositionMs: Long, durationMs: Long?) {
        positionRelay.accept(PlayerPosition(positionMs, bufferedPositionMs, durationMs))
    }

    override fun onItemPlaying(windowIndex: Int) {
        if (windowIndex != playlist.currentItemIndex && windowIndex in playlist.items.indices) {
            playlist.setCurrentItemIndex(windowIndex)
            positionRelay.accept(basePosition())
            currentMetadata = null
        }
    }

    override fun onMetadataExtracted(metadata: StreamMetadata, item: IPlayerItem?) {
        if (item != null && item !== playlist.currentItem) return
        val merged = currentMetadata ?: StreamMetadata().also { currentMetadata = it }
        if (merged.updateWith(metadata)) metadataAvailableRelay.accept(Unit)
    }

    override fun onError(errorType: PlayerError.ErrorType, throwable: Throwable) {
        stopWithError(PlayerError(errorType, PlayerError.FailurePoint.PLAYING_STREAM, throwable), true)
    }

    private companion object {
        val READY_STATES = setOf(PlayerState.IDLE, PlayerState.PLAYING, PlayerState.PAUSED, PlayerState.BUFFER_UNDERRUN)
        val INACTIVE_STATES = setOf(PlayerState.UNINITIALIZED, PlayerState.STOPPED, PlayerState.DESTROYED)
        val USER_TRIGGERS = setOf(PlayerStateTrigger.InApp, PlayerStateTrigger.Notification, PlayerStateTrigger.MediaSession)
        const val FAST_FORWARD_MS = 15_000L
        const val REWIND_MS = 5_000L
    }
}
