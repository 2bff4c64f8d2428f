/*
 * Turns the loaded audio player's state, position, error, queue-clear and command streams into AVS
 * AudioPlayer and PlaybackController event requests, and hands each one to the event messenger for
 * sending. playingItemChanges is the only writer of playingItemRelay: it pairs each position
 * update with the selected IPA playlist item. Every reporting stream reads that relay, either
 * directly or through getPlayingItem, which passes items only while the player is PLAYING. Nothing
 * runs until init subscribes the merged reporting streams and two directive forwarders into the
 * caller's CompositeDisposable, and deinit disposes them all. Because the relay does not replay, a
 * reader only sees items pushed after it subscribed.
 */
package de.torvatec.connected.lib.alexa_in_car.events

import com.jakewharton.rxrelay2.PublishRelay
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveName
import de.torvatec.connected.lib.alexa_in_car.directives.IAudioPlayerDirectiveHandler
import de.torvatec.connected.lib.apis.avs.models.AudioItem
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerErrorType
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerEventRequest
import de.torvatec.connected.lib.apis.avs.models.PlaybackControllerEvent
import de.torvatec.connected.lib.apis.avs.models.PlaybackControllerRequest
import de.torvatec.connected.lib.audio.models.ClearQueueTrigger
import de.torvatec.connected.lib.audio.models.IpaPlayerItem
import de.torvatec.connected.lib.audio.models.PlaybackActionType
import de.torvatec.connected.lib.audio.models.PlayerPosition
import de.torvatec.connected.lib.audio.models.PlayerState
import de.torvatec.connected.lib.audio.models.PlayerStateTrigger
import de.torvatec.connected.lib.audio.models.PlayerStateWithTrigger
import de.torvatec.connected.lib.audio.models.Playlist
import de.torvatec.connected.lib.audio.player.IAudioPlayer
import de.torvatec.connected.lib.audio.player.PlayerError
import de.torvatec.connected.lib.audio.services.IAudioPlayerServiceHandler
import de.torvatec.connected.lib.logging.Loggers
import de.torvatec.connected.lib.util.kotlin_extensions.subscribeOnIO
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Keeps no mutable state besides playingItemRelay and the Rx operators' own state, so every stream
 * rebuilds its view of the player from the observables each time it is subscribed.
 */
class AvsAudioPlayerEventHandler(
        private val audioPlayerServiceHandler: IAudioPlayerServiceHandler,
        private val avsEventMessenger: IAvsEventMessenger,
        private val audioPlayerDirectiveHandler: IAudioPlayerDirectiveHandler,
        private val disposables: CompositeDisposable
) : IAvsAudioPlayerEventHandler {


    /**
     * The time is wall-clock milliseconds taken when the state arrives, so the difference between
     * two consecutive entries is how long the player stayed in the earlier state.
     */
    data class TimedPlayerState(val playerStateWithTrigger: PlayerStateWithTrigger, val time: Long)
    /**
     * Used only inside getPlayingItem to join the item with the player's latest state and filter
     * on PLAYING.
     */
    data class PlayerPlayingState(val playerState: PlayerState, val playingItem: PlayingItem)
    /**
     * The unit every event is built from: the AVS item supplies token, id, offset and the report
     * delay and interval, and the position supplies playingMs, totalMs and bufferedPositionMs.
     */
    data class PlayingItem(val audioItem: AudioItem, val playerPosition: PlayerPosition)
    /**
     * Built in playerGuiCommands, where the item is the relay's latest value whether or not the
     * player is playing.
     */
    data class PlayerPlaybackAction(val command: PlaybackActionType, val playingItem: PlayingItem)
    /**
     * Accumulator for the scan in reportProgressIntervalEvents; the null fields occur only in the
     * empty seed, lastReportedInterval is the playing position last counted as reported, and
     * shouldReportInterval is true only for the step in which that position moved.
     */
    data class ReportablePlayingItem(
            val audioItem: AudioItem? = null,
            val playerPosition: PlayerPosition? = null,
            var lastReportedInterval: Long = 0L,
            var shouldReportInterval: Boolean = false
    )

    /**
     * Pairs a player error with the item that was playing, so PLAYBACK_FAILED can carry its token,
     * id and offset.
     */
    data class PlaybackError(val playerError: PlayerError, val playingItem: PlayingItem)

    private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)

    /**
     * Shared hub between playingItemChanges, which writes it, and every reader; as a PublishRelay
     * it neither replays nor errors, so late subscribers wait for the next position update.
     */
    private val playingItemRelay = PublishRelay.create<PlayingItem>()

    /**
     * Every AudioPlayer event request passes through here; token and id come from the optional
     * item, so events without an item, such as a queue clear, are sent with both null, and every
     * other optional argument is passed through unchanged.
     */
    private fun mapAudioPlayerEvent(
            event: AudioPlayerEvent,
            error: AudioPlayerErrorType? = null,
            offset: Long? = null,
            stutterDuration: Long? = null,
            playingItem: PlayingItem? = null,
            triggeredByDirective: DirectiveName? = null
    ): AudioPlayerEventRequest {
        logger.debug(StringBuilder("Event: ").append(event.name)
                .append(", Error: ").append(error?.name ?: "-")
                .append(", Offset: ").append(offset ?: "-")
                .append(", StutterDuration: ").append(stutterDuration ?: "-")
                .toString())
        return AudioPlayerEventRequest(
                event,
                playingItem?.audioItem?.token,
                error,
                offset,
                stutterDuration,
                triggeredByDirective,
                playingItem?.audioItem?.id)
    }

    /**
     * Each stream flatMaps over this, so a newly loaded player adds its inner streams without
     * ending those of a player loaded earlier.
     */
    private fun getLoadedPlayer(): Observable<IAudioPlayer> {
        return audioPlayerServiceHandler.getLoadedPlayer()
    }

    private fun getPlayingItem(): Observable<PlayingItem> {
        // Emissions are driven by the relay only: each new item is paired with the last state the
        // player emitted, so nothing passes before the player has emitted a state, and items
        // arriving while PAUSED, STOPPED or BUFFER_UNDERRUN are dropped.
        return playingItemRelay
                .withLatestFrom(getLoadedPlayer().flatMap { it.stateObservable }, { playingItem, playerState -> PlayerPlayingState(playerState, playingItem) })
                .filter { it.playerState == PlayerState.PLAYING }
                .map { it.playingItem }
    }

    private fun handlePlaybackAction(playerPlaybackAction: PlayerPlaybackAction): PlaybackControllerRequest {

        // The when is exhaustive over the enum, so a new PlaybackActionType fails compilation
        // until it is mapped here.
        val eventType = when (playerPlaybackAction.command) {
            PlaybackActionType.PLAY ->
                PlaybackControllerEvent.PLAY_COMMAND_ISSUED
            PlaybackActionType.PAUSE ->
                PlaybackControllerEvent.PAUSE_COMMAND_ISSUED
            PlaybackActionType.NEXT -> PlaybackControllerEvent.NEXT_COMMAND_ISSUED
            PlaybackActionType.PREVIOUS -> PlaybackControllerEvent.PREV_COMMAND_ISSUED
            PlaybackActionType.SKIP_FORWARD -> PlaybackControllerEvent.SKIP_FORWARD_COMMAND_ISSUED
            PlaybackActionType.SKIP_BACKWARD -> PlaybackControllerEvent.SKIP_BACKWARD_COMMAND_ISSUED
        }

        // The reported offset is the player's current playingMs, not the item's start offset.
        return PlaybackControllerRequest(
                eventType,
                playerPlaybackAction.playingItem.audioItem.token,
                playerPlaybackAction.playingItem.playerPosition.playingMs,
                playerPlaybackAction.playingItem.audioItem.id
        )
    }

    /**
     * Reports PLAYBACK_FAILED at the current playing position, with the player error translated to
     * its AVS media error type.
     */
    private fun handlePlayerError(playbackError: PlaybackError): AudioPlayerEventRequest {
        return mapAudioPlayerEvent(AudioPlayerEvent.PLAYBACK_FAILED,
                mapPlayerErrorsToAvsErrors(playbackError.playerError),
                playbackError.playingItem.playerPosition.playingMs,
                playingItem = playbackError.playingItem)
    }

    /**
     * Exhaustive over PlayerError.ErrorType, so adding an error type forces a mapping decision
     * here.
     */
    private fun mapPlayerErrorsToAvsErrors(playerError: PlayerError): AudioPlayerErrorType {
        return when (playerError.errorType) {
            PlayerError.ErrorType.UNKNOWN -> AudioPlayerErrorType.MEDIA_ERROR_UNKNOWN
            PlayerError.ErrorType.SERVICE_UNAVAILABLE -> AudioPlayerErrorType.MEDIA_ERROR_SERVICE_UNAVAILABLE
            PlayerError.ErrorType.INVALID_REQUEST -> AudioPlayerErrorType.MEDIA_ERROR_INVALID_REQUEST
            PlayerError.ErrorType.SERVER_ERROR -> AudioPlayerErrorType.MEDIA_ERROR_INTERNAL_SERVER_ERROR
            PlayerError.ErrorType.INTERNAL_CLIENT_ERROR -> AudioPlayerErrorType.MEDIA_ERROR_INTERNAL_DEVICE_ERROR
        }
    }

    /**
     * Maps a player state transition to the AVS events to send:
     *
     *  IDLE, STOPPED or FINISHED -> PLAYING: PLAYBACK_STARTED
     *  PLAYING -> PAUSED: PLAYBACK_PAUSED
     *  PAUSED -> PLAYING: PLAYBACK_RESUMED
     *  PLAYING -> FINISHED: PLAYBACK_FINISHED
     *  PLAYING -> BUFFER_UNDERRUN: PLAYBACK_STUTTER_STARTED
     *  BUFFER_UNDERRUN -> PLAYING: PLAYBACK_STUTTER_FINISHED with the stutter duration
     *  PLAYING, PAUSED or BUFFER_UNDERRUN -> STOPPED: PLAYBACK_STOPPED, only if triggered by an AVS directive
     *  STOPPED -> BUFFER_UNDERRUN: PLAYBACK_STARTED followed by PLAYBACK_STUTTER_STARTED
     *
     * Any other transition is logged and sends nothing.
     */
    private fun mapPlayerStateTransition(oldState: PlayerState,
                                         newState: PlayerState,
                                         playerStateTrigger: PlayerStateTrigger,
                                         playingItem: PlayingItem,
                                         stateDurationMs: Long): List<AvsEventRequest> {
        // Can end up with zero, one or two events; events added inside a branch go in before the
        // branch's returned event, which sets the order of the pair sent for STOPPED to
        // BUFFER_UNDERRUN.
        val eventList: MutableList<AvsEventRequest> = mutableListOf()
        // All events from one transition share the same offset, the position of the item paired
        // with the transition.
        val offset = playingItem.playerPosition.playingMs

        // Each branch either returns a single event for the common add below, or adds its own
        // events and returns null so nothing more is added.
        val eventToSend: AudioPlayerEvent? = when {
            // Initial start of playback
            oldState in arrayOf(PlayerState.IDLE, PlayerState.STOPPED, PlayerState.FINISHED) && newState == PlayerState.PLAYING -> AudioPlayerEvent.PLAYBACK_STARTED
            // Item was paused
            oldState == PlayerState.PLAYING && newState == PlayerState.PAUSED -> AudioPlayerEvent.PLAYBACK_PAUSED
            // Playing was resumed
            oldState == PlayerState.PAUSED && newState == PlayerState.PLAYING -> AudioPlayerEvent.PLAYBACK_RESUMED
            // Playback was finished
            oldState == PlayerState.PLAYING && newState == PlayerState.FINISHED -> AudioPlayerEvent.PLAYBACK_FINISHED
            // Stutter has been started
            oldState == PlayerState.PLAYING && newState == PlayerState.BUFFER_UNDERRUN -> AudioPlayerEvent.PLAYBACK_STUTTER_STARTED
            // Stutter is over and the player is playing again
            oldState == PlayerState.BUFFER_UNDERRUN && newState == PlayerState.PLAYING -> {
                // The duration is the time spent in BUFFER_UNDERRUN: a stutter entered at time 10
                // 000 and left at 11 500 reports 1 500.
                eventList.add(mapAudioPlayerEvent(AudioPlayerEvent.PLAYBACK_STUTTER_FINISHED, offset = offset, stutterDuration = stateDurationMs, playingItem = playingItem))
                null
            }
            // The current item was stopped
            oldState in arrayOf(PlayerState.PLAYING, PlayerState.PAUSED, PlayerState.BUFFER_UNDERRUN) &&
                    newState == PlayerState.STOPPED -> {
                // Stops caused by anything other than an AVS directive send nothing; a
                // directive-triggered stop carries that directive's name.
                if (playerStateTrigger is PlayerStateTrigger.AvsDirective) {
                    eventList.add(mapAudioPlayerEvent(AudioPlayerEvent.PLAYBACK_STOPPED,
                            offset = offset,
                            playingItem = playingItem,
                            triggeredByDirective = playerStateTrigger.directiveName))
                }
                null
            }
            // A new item has started but is stuck in a buffer underrun right away
            oldState == PlayerState.STOPPED && newState == PlayerState.BUFFER_UNDERRUN -> {
                // PLAYBACK_STARTED is added first, so AVS learns the item started before it learns
                // that it stutters.
                eventList.add(mapAudioPlayerEvent(AudioPlayerEvent.PLAYBACK_STARTED, offset = offset, playingItem = playingItem))
                AudioPlayerEvent.PLAYBACK_STUTTER_STARTED
            }
            else -> {
                // Unmatched transitions, such as INIT to anything or PAUSED to FINISHED, only
                // produce this warning.
                logger.warn("Unsupported state transition: fromState=$oldState, newState:$newState")
                null
            }
        }

        // Null means either that the branch already added its events or that the transition is not
        // reported.
        if (eventToSend != null) {
            eventList.add(mapAudioPlayerEvent(eventToSend, offset = offset, playingItem = playingItem))
        }

        return eventList
    }

    private fun playerClearQueueEvents(): Observable<AudioPlayerEventRequest> {
        // Only clears caused by a clear-queue command are reported, and the request carries no
        // item, so its token and id are null.
        return getLoadedPlayer().flatMap { it.queueClearedObservable }
                .filter { it == ClearQueueTrigger.CLEAR_QUEUE_COMMAND }
                .map { mapAudioPlayerEvent(AudioPlayerEvent.PLAYBACK_QUEUE_CLEARED) }
    }

    private fun playerErrorEvents(): Observable<AudioPlayerEventRequest> {
        // Errors are joined with the latest item seen while PLAYING; an error arriving before any
        // such item is dropped by withLatestFrom.
        return getLoadedPlayer().flatMap { it.errorObservable }
                .withLatestFrom(getPlayingItem(), { playerError, playingItem -> PlaybackError(playerError, playingItem) })
                .filter {
                    when {
                        // Errors while streaming are always reported.
                        it.playerError.failurePoint == PlayerError.FailurePoint.PLAYING_STREAM -> true
                        // Errors while fetching directives count only if the player was PLAYING,
                        // BUFFER_UNDERRUN or PAUSED when they happened; any other failure point is
                        // never reported.
                        it.playerError.failurePoint == PlayerError.FailurePoint.FETCHING_DIRECTIVES -> it.playerError.originalPlayerState in
                                setOf(PlayerState.PLAYING, PlayerState.BUFFER_UNDERRUN, PlayerState.PAUSED)
                        else -> false
                    }
                }
                .map { handlePlayerError(it) }
    }


    /**
     * Observes client-side playback commands and maps them to playback controller requests.
     */
    private fun playerGuiCommands(): Observable<PlaybackControllerRequest> {
        // Only client-related commands pass, PLAY only from the notification, and PAUSE never; the
        // command is paired with the relay's latest item, so commands issued before the first
        // position update are dropped.
        return getLoadedPlayer().flatMap { audioPlayer ->
            audioPlayer.commandsObservable
                    .filter { it.trigger.clientRelated }
                    // Only keep PLAY commands that come from the notification
                    .filter { it.playbackActionType != PlaybackActionType.PLAY || it.trigger == PlayerStateTrigger.Notification }
                    .map { it.playbackActionType }
                    // Pause commands are not reported
                    .filter { it != PlaybackActionType.PAUSE }
                    .withLatestFrom(playingItemRelay, { command, playingItem -> PlayerPlaybackAction(command, playingItem) })
        }.map(::handlePlaybackAction)
    }

    /**
     * Emits PLAYBACK_NEARLY_FINISHED once per item when it is fully buffered and at most 20 seconds from its end.
     */
    private fun playerPositionChanges(): Observable<AudioPlayerEventRequest> {
        // Emits once per item instance and token: for example, with totalMs 180 000 fully
        // buffered, a playingMs of 161 000 leaves 19 000, which is within 20 000, so the event
        // fires, and later positions of the same item are suppressed by distinctUntilChanged.
        return getPlayingItem()
                .filter {
                    // Items of unknown length never qualify.
                    val totalMs = it.playerPosition.totalMs ?: return@filter false
                    val bufferedPositionMs = it.playerPosition.bufferedPositionMs
                    // Requires the whole item to be buffered, so a slow download delays the event
                    // even when playback is within 20 s of the end.
                    return@filter totalMs == bufferedPositionMs && totalMs - it.playerPosition.playingMs <= 20 * 1000 /* 20 s */
                }
                .distinctUntilChanged { t1, t2 ->
                    t1.audioItem === t2.audioItem
                            && t1.audioItem.token == t2.audioItem.token
                }.map {
                    mapAudioPlayerEvent(AudioPlayerEvent.PLAYBACK_NEARLY_FINISHED,
                            offset = it.playerPosition.playingMs,
                            playingItem = it)
                }

    }

    /**
     * The scan seed is a one-element list holding INIT at time 0; scan emits the seed, then [INIT,
     * s1], then [s1, s2], so skip(2) drops the seed and the INIT pair, and the first transition
     * reported is s1 to s2. Each transition then waits for the relay's next item rather than the
     * current one.
     */
    private fun playerStateChanges(): Observable<AvsEventRequest> {
        // Map us an initial value so we have a first state change
        return getLoadedPlayer().flatMap { it.stateWithTriggerObservable }
                // Put timestamp to player state for transition calculation
                .map { TimedPlayerState(it, System.currentTimeMillis()) }
                // Scan and keep two subsequent states
                .scan(listOf(TimedPlayerState(PlayerStateWithTrigger.INIT, 0L)), { previous, new ->
                    listOf(previous, listOf(new))
                            .flatten().takeLast(2)
                }).skip(2)
                .filter { it.size == 2 }
                .flatMap { lastTwoStates ->
                    playingItemRelay.take(1)
                            .map {
                                // Index 0 is the earlier state and index 1 the newer one, since
                                // takeLast(2) keeps arrival order.
                                val fromState = lastTwoStates[0].playerStateWithTrigger.playerState
                                val toState = lastTwoStates[1].playerStateWithTrigger.playerState
                                // The trigger comes from the newer state, because it caused this
                                // transition.
                                val trigger = lastTwoStates[1].playerStateWithTrigger.trigger
                                // Time spent in fromState, used as the stutter duration when
                                // leaving BUFFER_UNDERRUN.
                                val duration = lastTwoStates[1].time - lastTwoStates[0].time
                                logger.info("Transition: $fromState to $toState at offset ${it.playerPosition.playingMs} triggered by $trigger")
                                mapPlayerStateTransition(fromState, toState, trigger, it, duration)
                            }
                }.flatMapIterable { it }
    }

    /**
     * Observes changes to the loaded playing item and pushes them to [playingItemRelay], which feeds [getPlayingItem]
     */
    private fun playingItemChanges(): Observable<PlayingItem> {
        // combineLatest emits on every position update once an IPA item has been selected; pushing
        // into the relay is a side effect of that combine, so the relay receives items only while
        // init's subscription to this stream is alive.
        return getLoadedPlayer().flatMap { player ->
            Observable.combineLatest(player.positionObservable,
                    player.playlist
                            .selectionObservable
                            // Only IPA player items carry an AVS audio item
                            .filter { it.item is IpaPlayerItem },
                    BiFunction { position: PlayerPosition, selection: Playlist.PlaylistItem ->
                        val audioItem = (selection.item as IpaPlayerItem).audioItem
                        // The cast is guarded by the filter above, which lets only IPA player
                        // items through.
                        PlayingItem(audioItem, position)
                                .also { playingItemRelay.accept(it) }
                    })
        }
    }

    /**
     * Emits PROGRESS_REPORT_DELAY_ELAPSED once per item when its progress report delay is reached
     */
    private fun reportProgressDelayEvents(): Observable<AudioPlayerEventRequest> {
        // The comparator treats consecutive items with the same audioItem instance as equal, so
        // the event fires on the first qualifying position, for example at playingMs 5 000 with a
        // delay of 5 000, and not again for that item.
        return getPlayingItem()
                .filter(::shouldReportProgressDelay)
                .distinctUntilChanged { t1, t2 ->
                    !(t1.audioItem !== t2.audioItem)
                }
                .map {
                    mapAudioPlayerEvent(AudioPlayerEvent.PROGRESS_REPORT_DELAY_ELAPSED,
                            offset = it.playerPosition.playingMs,
                            playingItem = it)
                }
    }

    /**
     * Emits PROGRESS_REPORT_INTERVAL_ELAPSED each time the progress report interval of the playing item elapses
     */
    private fun reportProgressIntervalEvents(): Observable<AudioPlayerEventRequest> {
        // Example with an interval of 10 000: a new item with offset 25 000 starts at 20 000
        // unreported; at playingMs 29 000 the gap of 9 000 is too short, at 30 000 the gap reaches
        // 10 000, so 30 000 becomes the reported position and the event fires.
        return getPlayingItem()
                // We first want to find out if the interval amount has changed by comparing the last reported value and returning
                // the new interval in case it's bigger than the current interval - after that we check if it's different from the old
                // one and add a flag
                .scan(ReportablePlayingItem(), { previousPlayingItem, currentPlayingItem ->
                    if (previousPlayingItem.audioItem != null
                            && previousPlayingItem.audioItem == currentPlayingItem.audioItem) {
                        // Same item as the previous step, so the previous reported position
                        // carries over.
                        val audioItem = currentPlayingItem.audioItem
                        val playerPosition = currentPlayingItem.playerPosition
                        var lastReportedInterval = previousPlayingItem.lastReportedInterval
                        // Moves the reported position only when the interval is positive and at
                        // least one interval has passed since the last report.
                        audioItem.progressReportIntervalInMilliseconds?.takeIf {
                            // Filter out 0 or negative interval timings
                            it > 0 && (playerPosition.playingMs - previousPlayingItem.lastReportedInterval) >= it
                        }?.let {
                            // Records the actual position rather than the boundary: a report at 31
                            // 200 means the next one needs 41 200.
                            lastReportedInterval = playerPosition.playingMs
                        }

                        // True only in the step where the reported position moved, so each elapsed
                        // interval emits once.
                        val shouldReportInterval = (lastReportedInterval != previousPlayingItem.lastReportedInterval)
                        return@scan ReportablePlayingItem(audioItem, playerPosition, lastReportedInterval, shouldReportInterval)
                    } else {
                        // A new item starts at the last interval boundary before its offset and is not reported yet
                        var lastReportedInterval = 0L
                        // A null interval leaves the start at 0 without logging, while zero or a
                        // negative interval is logged and also leaves it at 0.
                        currentPlayingItem.audioItem.progressReportIntervalInMilliseconds?.let {
                            if (it <= 0) {
                                logger.error("Report interval was $it")
                            } else {
                                // Integer division floors to the last boundary at or before the
                                // offset: offset 25 000 with interval 10 000 gives 20 000.
                                lastReportedInterval = (currentPlayingItem.audioItem.offset / it) * it
                            }
                        }

                        // A new item is never reported in its first step, even if it starts
                        // exactly on a boundary.
                        return@scan ReportablePlayingItem(currentPlayingItem.audioItem,
                                currentPlayingItem.playerPosition,
                                lastReportedInterval, false)
                    }
                })
                .filter { it.shouldReportInterval }
                .map {
                    // Null fields exist only in the seed, whose shouldReportInterval is false.
                    val playingItem: PlayingItem? = if (it.audioItem == null || it.playerPosition == null) {
                        logger.error(StringBuilder("Invalid audio information for interval report for audioItem ")
                                .append(it.audioItem)
                                .append(" at position ")
                                .append(it.playerPosition)
                                .toString())
                        null
                    } else
                        PlayingItem(it.audioItem, it.playerPosition)

                    mapAudioPlayerEvent(AudioPlayerEvent.PROGRESS_REPORT_INTERVAL_ELAPSED,
                            offset = it.playerPosition?.playingMs,
                            playingItem = playingItem)
                }
    }

    /**
     * The delay is reported only if the item started at or before it and playback has reached it:
     * a delay of 5 000 with offset 0 passes at playingMs 5 200, while offset 8 000 never passes.
     */
    private fun shouldReportProgressDelay(playingItem: PlayingItem): Boolean {
        val delayValue = playingItem.audioItem.progressReportDelayInMilliseconds
        return when {
            // Item did not contain a useful delay value
            delayValue == null -> false
            // The item did not start beyond the delay and playback has reached it
            delayValue >= playingItem.audioItem.offset &&
                    playingItem.playerPosition.playingMs >= delayValue -> true
            else -> false
        }

    }

    /**
     * flatMapCompletable merges every handler Completable, so one failing Completable ends the
     * whole subscription and only the error is logged.
     */
    private fun subscribeToEmptyDirectives(): Disposable {
        return avsEventMessenger.emptyDirectives
                .flatMapCompletable(audioPlayerDirectiveHandler::eventWithoutDirectives)
                .subscribe({
                    logger.error("Subscribing to empty directives completed unexpectedly")
                }, {
                    logger.error("Error subscribing to empty directives", it)
                })
    }

    /**
     * Each event directive is queued on the directive handler; as above, an error from any one
     * enqueue ends the subscription.
     */
    private fun subscribeToEventDirectives(): Disposable {
        return avsEventMessenger.eventDirectives
                .flatMapCompletable {
                    logger.debug("Event directive: $it")
                    audioPlayerDirectiveHandler.enqueueDirective(it)
                }.subscribe({
                    logger.error("Subscribing to event directives completed unexpectedly")
                }, { t ->
                    logger.error("Error dispatching event", t)
                })
    }

    /**
     * Merging means one error from any of the seven streams ends them all, and the failure is only
     * logged.
     */
    private fun subscribeToPlayerEvents(): Disposable {
        return Observable.mergeArray(
                playerClearQueueEvents(),
                playerPositionChanges(),
                playerErrorEvents(),
                playerStateChanges(),
                playerGuiCommands(),
                reportProgressDelayEvents(),
                reportProgressIntervalEvents()
        ).subscribeOnIO()
                .subscribe({ event ->
                    logger.info("Scheduling event $event to be sent to AVS")
                    // Every event request, whether from the player or from the playback
                    // controller, leaves through the messenger.
                    avsEventMessenger.scheduleEventForSending(event)
                }, {
                    logger.error("Error processing event", it)
                })
    }

    /**
     * The readers are subscribed before playingItemChanges starts pushing into the relay. Each
     * call adds a new set of subscriptions, so calling init twice without deinit would send every
     * event twice.
     */
    override fun init() {
        disposables.addAll(subscribeToPlayerEvents(),
                subscribeToEventDirectives(),
                subscribeToEmptyDirectives())

        disposables.add(playingItemChanges().subscribe({}, {
            logger.error("Subscribing to position changes failed", it)
        }))
    }

    /**
     * CompositeDisposable.clear disposes every subscription it holds but leaves the container
     * usable, so init can be called again afterwards; the messenger's sending ends with it.
     */
    override fun deinit() {
        disposables.clear()
        avsEventMessenger.deinit()
    }

}
