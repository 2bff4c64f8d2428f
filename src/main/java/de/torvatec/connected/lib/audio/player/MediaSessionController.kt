/*
 * Keeps a MediaSessionCompat in step with an IAudioPlayer in both directions: session transport
 * commands are forwarded to the player, and the player's current item metadata and playback state
 * are published to the session. init registers the command callback, activates the session, and
 * subscribes to merged metadata and state streams. These are batched into one-second windows, and
 * from each batch only the latest metadata and the latest playback state are kept; states other
 * than playing or buffering are reported after a further delay. destroy cancels that subscription,
 * blanks the session, notifies the player, and later deactivates and releases the session. All
 * session writes happen on the main thread.
 */
package de.torvatec.connected.lib.audio.player

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import de.torvatec.connected.lib.audio.models.PlayerPosition
import de.torvatec.connected.lib.audio.models.PlayerState
import de.torvatec.connected.lib.audio.models.PlayerStateTrigger
import de.torvatec.connected.lib.audio.services.IMediaDescriptionMetadataAdapter
import de.torvatec.connected.lib.logging.Loggers
import de.torvatec.connected.lib.util.kotlin_extensions.observeOnMain
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.EnumSet
import java.util.concurrent.TimeUnit

/**
 * A wrapper for the [MediaSessionCompat] helping to handle everything around the media session
 */
class MediaSessionController(
        private val audioPlayer: IAudioPlayer,
        val mediaSession: MediaSessionCompat,
        private val metadataAdapter: IMediaDescriptionMetadataAdapter
                            ) {

    /**
     * Snapshots carried through the pipeline in init before being written to the session. Being
     * data classes, they compare by value, which is what lets distinctUntilChanged drop repeated
     * metadata.
     */
    private sealed class SessionState {

        /**
         * A null durationMillis leaves the duration key out entirely. MEDIA_LENGTH_NOT_AVAILABLE
         * (-1) means the length is unknown.
         */
        data class Metadata(
                val id: String?,
                val title: String,
                val album: String,
                val artist: String,
                val icon: Bitmap?,
                val durationMillis: Long?
                           ) : SessionState()

        /**
         * elapsedRealtime is the SystemClock time at which position was sampled. It is passed to
         * setState together with the position so that session clients can extrapolate the current
         * position.
         */
        data class PlaybackState(
                val playerState: PlayerState,
                val position: PlayerPosition,
                val actions: Set<SessionAction>,
                val elapsedRealtime: Long
                                ) : SessionState()
    }

    /**
     * Abstract actions; updatePlayerState expands each one into several PlaybackStateCompat action
     * bits.
     */
    private enum class SessionAction { PLAY_PAUSE, NEXT, PREV }

    /**
     * Holds the single subscription made in init; cleared in destroy.
     */
    private val disposables = CompositeDisposable()

    /**
     * Evaluated once, on first use in updateMediaSessionMetadata. It is true when the manufacturer
     * matches either name, ignoring case; an unknown length is then published as 1 ms instead of
     * -1.
     */
    private val isDeviceNotSupportingLength by lazy {
        val isNegativeMediaLengthDevice = Build.MANUFACTURER.equals("huawei", ignoreCase = true) ||
                Build.MANUFACTURER.equals("honor", ignoreCase = true)

        if (isNegativeMediaLengthDevice) {
            logger.debug("Huawei device detected, avoiding negative media length")
        }

        isNegativeMediaLengthDevice
    }

    /**
     * The subscription is cleared first so that no pending batch can overwrite the blanked state.
     * The session is deactivated and released 3000 ms later on the main looper, and it must not be
     * used after that callback has run.
     */
    fun destroy() {
        logger.info("start Media Session Controller destroy..")
        disposables.clear()
        clearMetadata()

        audioPlayer.mediaSessionStopped()

        // deactivate and release the session only after a delay
        Handler(Looper.getMainLooper()).postDelayed({
            mediaSession.isActive = false
            mediaSession.release()
            logger.info("Media Session destroyed")
        }, DELAY_CLOSING_SESSION_MILLIS)
    }

    /**
     * Must run before destroy; it both wires up the commands and starts publishing.
     */
    fun init() {
        listenToCommands()

        mediaSession.isActive = true
        audioPlayer.mediaSessionStarted()

        // Metadata is rebuilt whenever the selection changes or the player announces that metadata
        // is available. Equal consecutive snapshots are dropped, so repeated notifications for the
        // same item do not re-push it.
        val metadata = Observable.merge(audioPlayer.playlist.selectionObservable.map { getSessionMetadata() },
                                        audioPlayer.metadataAvailableObservable.map { getSessionMetadata() })
                .distinctUntilChanged()

        // Each state change is paired with the position, actions and clock time read at the moment
        // of mapping.
        val playerState = audioPlayer.stateObservable.map { getCurrentPlaybackState(it) }

        // buffer gathers every emission in each 1000 ms window, and empty windows are discarded.
        // switchMap disposes the previous batch's inner stream when the next non-empty batch
        // arrives. Because 1600 ms is longer than the window, a delayed state is dropped if it is
        // superseded. For example, PAUSED in the window ending at 1000 would be due at 2600, but
        // PLAYING in the window ending at 2000 replaces it, so PAUSED is never published.
        disposables.add(Observable.merge(metadata, playerState)
                .buffer(THROTTLE_MILLIS, TimeUnit.MILLISECONDS)
                .filter { it.isNotEmpty() }
                .switchMap { sessionStates ->
                    val nowMetadata = sessionStates.lastOrNull { it is SessionState.Metadata }
                    // If a batch holds only metadata, the state is rebuilt from the player so that
                    // actions and position match the new item.
                    val nowState = sessionStates.lastOrNull { it is SessionState.PlaybackState } as? SessionState.PlaybackState
                            ?: getCurrentPlaybackState(audioPlayer.currentState)

                    val state = Observable.just(nowState)
                    val delayedState = when {
                        // Only PLAYING and BUFFER_UNDERRUN are published immediately; every other
                        // state waits 1600 ms.
                        nowState.playerState != PlayerState.PLAYING && nowState.playerState != PlayerState.BUFFER_UNDERRUN ->
                            state.delay(NOT_PLAYING_REPORT_DELAY_MILLIS, TimeUnit.MILLISECONDS)
                        else -> state
                    }

                    // Metadata is emitted before the possibly delayed state, so the session shows
                    // the new item first.
                    nowMetadata?.let { Observable.merge(Observable.just(it), delayedState) } ?: delayedState
                }
                .observeOnMain().subscribe({ state ->
                                               when (state) {
                                                   is SessionState.Metadata -> updateMediaSessionMetadata(state)
                                                   is SessionState.PlaybackState -> updatePlayerState(state)
                                               }
                                           }, { e -> logger.error("Media Session subscribing to metadata failed", e) }))
    }

    /**
     * Translates a snapshot into a PlaybackStateCompat and replaces the session's current playback
     * state.
     */
    private fun updatePlayerState(sessionPlaybackState: SessionState.PlaybackState) {
        logger.debug("Updating playback state to ${sessionPlaybackState.playerState}" +
                " with actions ${sessionPlaybackState.actions} " +
                "at position ${sessionPlaybackState.position.playingMs}")

        val state = when (sessionPlaybackState.playerState) {
            // States with nothing playable all collapse to STATE_NONE.
            PlayerState.UNINITIALIZED, PlayerState.IDLE, PlayerState.FINISHED, PlayerState.DESTROYED -> PlaybackStateCompat.STATE_NONE
            PlayerState.PLAYING -> PlaybackStateCompat.STATE_PLAYING
            PlayerState.PAUSED -> PlaybackStateCompat.STATE_PAUSED
            PlayerState.STOPPED -> PlaybackStateCompat.STATE_STOPPED
            PlayerState.BUFFER_UNDERRUN -> PlaybackStateCompat.STATE_BUFFERING
        }
        // The action bits are OR-ed together; an empty set yields 0, so the session offers no
        // actions.
        val actions = sessionPlaybackState.actions
                .map {
                    when (it) {
                        SessionAction.NEXT -> PlaybackStateCompat.ACTION_SKIP_TO_NEXT.or(PlaybackStateCompat.ACTION_FAST_FORWARD)
                        SessionAction.PLAY_PAUSE -> PlaybackStateCompat.ACTION_PLAY_PAUSE.or(PlaybackStateCompat.ACTION_PLAY.or(PlaybackStateCompat.ACTION_PAUSE))
                        SessionAction.PREV -> PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS.or(PlaybackStateCompat.ACTION_REWIND)
                    }
                }
                .fold(0L) { acc: Long, action: Long -> acc.or(action) }

        // Speed is always passed as 1, whatever the state, and the buffered position comes from
        // the same snapshot.
        val playbackState = PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, sessionPlaybackState.position.playingMs,
                          1f, sessionPlaybackState.elapsedRealtime)
                .setBufferedPosition(sessionPlaybackState.position.bufferedPositionMs)
                .build()
        mediaSession.setPlaybackState(playbackState)
    }

    /**
     * Used by destroy. Empty strings are written, and because id, icon and duration are null,
     * their keys are omitted. DESTROYED maps to STATE_NONE, with zero position and no actions.
     */
    private fun clearMetadata() {
        logger.debug("Media Session clearing")
        updateMediaSessionMetadata(SessionState.Metadata(null, "", "", "", null, null))
        updatePlayerState(SessionState.PlaybackState(PlayerState.DESTROYED,
                                                     PlayerPosition(0L, 0L, 0L),
                                                     setOf(),
                                                     0))
    }

    /**
     * Position and actions are read from the player at call time, not from the moment the state
     * was emitted.
     */
    private fun getCurrentPlaybackState(state: PlayerState): SessionState.PlaybackState =
            SessionState.PlaybackState(state, audioPlayer.currentPosition, getSessionActions(), SystemClock.elapsedRealtime())

    /**
     * With no current item the set is empty. Otherwise PLAY_PAUSE is always present, and PREV or
     * NEXT is added only when the item enables it and, for locally managed playback, the playlist
     * has a neighbour. For example, the first locally managed track with prevTrackEnabled gets no
     * PREV.
     */
    private fun getSessionActions(): Set<SessionAction> {
        return audioPlayer.playlist.currentItem?.let { current ->
            val actions = EnumSet.of(SessionAction.PLAY_PAUSE)

            val skipPrev = current.prevTrackEnabled && (!current.playbackManagedLocally || audioPlayer.playlist.hasPrev())
            if (skipPrev) {
                actions.add(SessionAction.PREV)
            }

            val skipNext = current.nextTrackEnabled && (!current.playbackManagedLocally || audioPlayer.playlist.hasNext())
            if (skipNext) {
                actions.add(SessionAction.NEXT)
            }
            return actions
        } ?: setOf()
    }

    /**
     * The length is resolved in this order. Without item metadata it is -1. A metadata length
     * above 0 is used as is, while 0 or a negative value becomes -1. Without a metadata length,
     * the player's totalMs is used, or -1 if that is null.
     */
    private fun getSessionMetadata(): SessionState.Metadata {
        val currentItem = audioPlayer.playlist.currentItem
        val metadata = currentItem?.audioMetadata

        val length = if (metadata != null) {
            val lengthFromMetadata = metadata.mediaLengthInMillis
            if (lengthFromMetadata != null) {
                logger.debug("Using media length from metadata: $lengthFromMetadata")
                if (lengthFromMetadata > 0L) lengthFromMetadata else MEDIA_LENGTH_NOT_AVAILABLE
            } else {
                val length = audioPlayer.currentPosition.totalMs ?: MEDIA_LENGTH_NOT_AVAILABLE
                logger.debug("Using media length from audio track: $length")
                length
            }
        } else {
            logger.debug("Not showing media length because metadata is not available yet")
            MEDIA_LENGTH_NOT_AVAILABLE
        }

        // Null is passed to the adapter as both the source and the placeholder.
        val source = null
        val placeHolder = null
        return SessionState.Metadata(currentItem?.id,
                                     metadataAdapter.getCurrentContentTitle(source),
                                     metadataAdapter.getCurrentAlbumTitle(),
                                     metadataAdapter.getCurrentContentText(source),
                                     metadataAdapter.getCurrentLargeIcon(source, placeHolder),
                                     length)
    }

    /**
     * The flags let the session receive media buttons and transport controls. Each command is
     * forwarded to the player tagged with the MediaSession trigger; rewind and fast-forward take
     * no trigger.
     */
    private fun listenToCommands() {
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS.or(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS))
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPause() {
                log("pause")
                val playerState = audioPlayer.currentState
                // In these states a warning is logged with a fresh Exception to capture the
                // caller's stack; the pause is forwarded regardless.
                if (setOf(PlayerState.IDLE,
                          PlayerState.PLAYING,
                          PlayerState.BUFFER_UNDERRUN).contains(playerState)) {
                    logger.warn("Tracing pause action", Exception("Getting pause in $playerState"))
                }
                audioPlayer.pause(PlayerStateTrigger.MediaSession)
            }

            override fun onStop() {
                log("stop")
                audioPlayer.stop(PlayerStateTrigger.MediaSession)
            }

            override fun onPlay() {
                log("play")
                audioPlayer.play(PlayerStateTrigger.MediaSession)
            }

            override fun onRewind() {
                log("onRewind")
                audioPlayer.rewind()
            }

            override fun onFastForward() {
                log("onFastForward")
                audioPlayer.fastForward()
            }

            override fun onSkipToPrevious() {
                log("skip to previous")
                audioPlayer.prev(PlayerStateTrigger.MediaSession)
            }

            override fun onSkipToNext() {
                log("skip to next")
                audioPlayer.next(PlayerStateTrigger.MediaSession)
            }

            // Only logs, then defers to the default handling, which turns key events into the
            // callbacks above.
            override fun onMediaButtonEvent(mediaButtonIntent: Intent?): Boolean {
                log("onMediaButtonEvent action ${mediaButtonIntent?.action} KeyEvent : ${mediaButtonIntent?.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT)}")
                return super.onMediaButtonEvent(mediaButtonIntent)
            }

            // Shuffle and repeat requests are only logged; the player is not changed.
            override fun onSetShuffleMode(shuffleMode: Int) {
                log("shuffle mode: ${when (shuffleMode) {
                    PlaybackStateCompat.SHUFFLE_MODE_NONE -> "none"
                    PlaybackStateCompat.SHUFFLE_MODE_INVALID -> "invalid"
                    PlaybackStateCompat.SHUFFLE_MODE_ALL -> "all"
                    PlaybackStateCompat.SHUFFLE_MODE_GROUP -> "group"
                    else -> "unknown ($shuffleMode)"
                }}")
            }

            override fun onSetRepeatMode(repeatMode: Int) {
                log("repeat mode: ${when (repeatMode) {
                    PlaybackStateCompat.REPEAT_MODE_NONE -> "none"
                    PlaybackStateCompat.REPEAT_MODE_INVALID -> "invalid"
                    PlaybackStateCompat.REPEAT_MODE_ONE -> "one"
                    PlaybackStateCompat.REPEAT_MODE_ALL -> "all"
                    PlaybackStateCompat.REPEAT_MODE_GROUP -> "group"
                    else -> "unknown ($repeatMode)"
                }}")
            }

            // Logs at info level only when info logging is enabled.
            fun log(cmd: String) {
                if (logger.isInfoEnabled) {
                    logger.info("Media Session triggers $cmd")
                }
            }
        })
    }

    /**
     * Builds fresh metadata on every call, so any key absent from the snapshot is absent from the
     * session afterwards.
     */
    private fun updateMediaSessionMetadata(metadata: SessionState.Metadata) {
        logger.debug("Updating metadata: $metadata")

        val data = MediaMetadataCompat.Builder().also { b ->
            b.putString(MediaMetadataCompat.METADATA_KEY_TITLE, metadata.title)
            b.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, metadata.album)
            b.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metadata.artist)
            metadata.id?.let { b.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, it) }
            metadata.icon?.let { b.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, it) }
            metadata.durationMillis?.let {
                // -1 becomes 1 only on the matched devices; other devices publish -1 as the
                // duration.
                val realDuration = if (it == MEDIA_LENGTH_NOT_AVAILABLE && isDeviceNotSupportingLength) {
                    MEDIA_LENGTH_DEFAULT_DURATION
                } else {
                    it
                }
                b.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, realDuration)
            }
        }.build()
        mediaSession.setMetadata(data)
    }

    private companion object {

        /**
         * Length of each batching window in init.
         */
        private const val THROTTLE_MILLIS: Long = 1000

        /**
         * Extra delay before publishing states other than PLAYING and BUFFER_UNDERRUN.
         */
        private const val NOT_PLAYING_REPORT_DELAY_MILLIS = 1600L

        /**
         * delay before the media session is deactivated and released
         */
        private const val DELAY_CLOSING_SESSION_MILLIS: Long = 3000

        /**
         * Sentinel for an unknown media length.
         */
        private const val MEDIA_LENGTH_NOT_AVAILABLE = -1L

        /**
         * Duration published instead of the sentinel on devices where isDeviceNotSupportingLength
         * is true.
         */
        private const val MEDIA_LENGTH_DEFAULT_DURATION = 1L

        private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)
    }
}
