/*
 * Turns audio-player directives into actions on the currently loaded IAudioPlayer, whether they
 * come from the car as payload ids or from callers as ready directives. Payload ids from the car
 * go through getDirectives, which fetches the directive list from the network or reuses the one
 * cached prefetch. executeDirective then routes each result by type, executeAvsDirective routes it
 * by name, and the play path picks a queue operation by behavior. init must run first to start the
 * three car and player subscriptions, all held in a shared CompositeDisposable. deinit disposes
 * them and drops the single prefetch slot in directivesInPreparation.
 */
package de.torvatec.connected.lib.alexa_in_car.directives

import de.torvatec.connected.lib.alexa_in_car.car.IAlexaCarCommunicator
import de.torvatec.connected.lib.alexa_in_car.events.AudioPlayerEvent
import de.torvatec.connected.lib.alexa_in_car.events.AvsEventRequest
import de.torvatec.connected.lib.alexa_in_car.events.validation.IAudioPlayerStateValidator
import de.torvatec.connected.lib.alexa_in_car.speech.IAlexaLanguageStorageService
import de.torvatec.connected.lib.apis.avs.IAvsApi
import de.torvatec.connected.lib.apis.avs.models.AudioItem
import de.torvatec.connected.lib.apis.avs.models.AudioMetadata
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerEventRequest
import de.torvatec.connected.lib.apis.avs.models.IAudioPlayerItemFactory
import de.torvatec.connected.lib.apis.avs.models.PlaybackControllerEvent
import de.torvatec.connected.lib.apis.avs.models.PlaybackControllerRequest
import de.torvatec.connected.lib.audio.models.ClearQueueTrigger
import de.torvatec.connected.lib.audio.models.PlayerStateTrigger
import de.torvatec.connected.lib.audio.player.IAudioPlayer
import de.torvatec.connected.lib.audio.player.PlayerError
import de.torvatec.connected.lib.audio.services.IAudioPlayerServiceHandler
import de.torvatec.connected.lib.audio.source.IAudioOutputHandler
import de.torvatec.connected.lib.logging.IAlexaAnalytics
import de.torvatec.connected.lib.logging.Loggers
import de.torvatec.connected.lib.util.kotlin_extensions.observeOnMain
import de.torvatec.connected.lib.util.kotlin_extensions.subscribeOnIO

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.util.Locale

import org.slf4j.LoggerFactory

/**
 * alexaCarCommunicator is both the source of directives, owner changes and commands and the sink
 * for metadata and status reports sent back to the car.
 */
class AudioPlayerDirectiveHandler(internal val alexaCarCommunicator: IAlexaCarCommunicator,
                                  private val avsApi: IAvsApi,
                                  private val audioPlayerServiceHandler: IAudioPlayerServiceHandler,
                                  private val audioPlayerItemFactory: IAudioPlayerItemFactory,
                                  private val audioPlayerStateValidator: IAudioPlayerStateValidator,
                                  private val alexaLanguageStorageService: IAlexaLanguageStorageService,
                                  private val alexaAnalytics: IAlexaAnalytics,
                                  private val audioOutputHandler: IAudioOutputHandler) : IAudioPlayerDirectiveHandler {

    internal val logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)
    /**
     * Holds the long-lived subscriptions from init and the one-off car sends, so deinit can cancel
     * all of them at once.
     */
    private val disposables = CompositeDisposable()
    /**
     * A single slot holding the last fetched payload id and its cached directive stream; fetching
     * any other id overwrites it, so only the most recent fetch can be reused.
     */
    private var directivesInPreparation: FetchedDirective? = null

    /** Handles the play directive by its behavior, one of
         * "REPLACE_ALL": Immediately begin playback of the specified stream,
         * and replace current and enqueued tracks.
         * <br></br>
         * "ENQUEUE": Add the specified stream to the end of the current queue.
         * This does not impact the currently playing stream.
         * <br></br>
         * "REPLACE_ENQUEUED": Replace all streams in the queue.
         * This does not impact the currently playing stream.
         *  */
    private fun playDirective(audioPlayer: IAudioPlayer, directive: AvsAudioPlayerDirective) {
        // With no Bluetooth output the queue is left untouched, the player is stopped with an
        // internal error at the playing-stream point, and the car is told why.
        if (!audioOutputHandler.isUsingBluetoothAudio()) {
            logger.info("Ignoring play directive because of no Bluetooth audio!")
            audioPlayer.stopWithError(PlayerError(PlayerError.ErrorType.INTERNAL_CLIENT_ERROR, PlayerError.FailurePoint.PLAYING_STREAM, null), true)
            sendNoBluetoothAudioDevice()
            return
        }

        // Unknown or null behaviors only log, so a malformed play directive changes nothing.
        val behavior = directive.behavior
        when (behavior) {
            DirectiveBehavior.REPLACE_ALL -> replaceQueueWithSingleDirective(audioPlayer, directive)
            DirectiveBehavior.ENQUEUE -> enqueueDirective(audioPlayer, directive)
            DirectiveBehavior.REPLACE_ENQUEUED -> replaceEnqueuedDirective(audioPlayer, directive)
            else -> logger.warn("Ignoring play directive with invalid behavior: $behavior")
        }
    }

    /** Replace the whole queue with a single item and start the player */
    private fun replaceQueueWithSingleDirective(audioPlayer: IAudioPlayer, directive: AvsAudioPlayerDirective) {
        // Clearing first leaves the new item as the only queue entry; an expectedPreviousToken is
        // only logged here, because it has no meaning without a queue to match against.
        audioPlayer.clearQueue(ClearQueueTrigger.PLAY_REPLACE_ALL)
        warnIfExpectedPreviousTokenExists(directive)
        audioPlayer.addToQueue(convertAudioItem(directive.audioItem))
        startPlayback(audioPlayer, directive)
    }

    /** Add the item from this directive to the queue but don't start the player unless it is stopped */
    private fun enqueueDirective(audioPlayer: IAudioPlayer, directive: AvsAudioPlayerDirective) {
        // The directive's expectedPreviousToken goes to the player, whose boolean result decides
        // whether playback is even considered.
        val playerItem = convertAudioItem(directive.audioItem)
        val audioItem = directive.audioItem
        if (audioPlayer.addToQueue(playerItem, audioItem?.expectedPreviousToken)) {
            // Only starts playback if the player isn't ready to play yet
            startPlayback(audioPlayer, directive, onlyIfStopped = true)
        }
    }

    /** Replace the enqueued items and start playback if the player is stopped */
    private fun replaceEnqueuedDirective(audioPlayer: IAudioPlayer, directive: AvsAudioPlayerDirective) {
        // Same token check as REPLACE_ALL; playback is only attempted when the player reports that
        // the replacement was accepted.
        warnIfExpectedPreviousTokenExists(directive)
        if (audioPlayer.replaceEnqueued(convertAudioItem(directive.audioItem))) {
            startPlayback(audioPlayer, directive, onlyIfStopped = true)
        }
    }

    /**
     * The AudioItem may be null here; the factory decides what that becomes.
     */
    private fun convertAudioItem(audioItem: AudioItem?) = audioPlayerItemFactory.make(audioItem)

    /**
     * Clears the queue according to the directive's behavior, one of
     * - "CLEAR_ALL": The device stops playing the active stream. The device clears all enqueued streams.
     * - "CLEAR_ENQUEUED": The device continues playing the active stream if one is present. The device clears all enqueued streams.
     */
    private fun clearQueueDirective(audioPlayer: IAudioPlayer, directive: AvsAudioPlayerDirective) {
        // CLEAR_ALL goes through clearQueue, which the KDoc above describes as also stopping the
        // active stream, while CLEAR_ENQUEUED keeps the current item.
        when (directive.behavior) {
            DirectiveBehavior.CLEAR_ALL -> audioPlayer.clearQueue(ClearQueueTrigger.CLEAR_QUEUE_COMMAND)
            DirectiveBehavior.CLEAR_ENQUEUED -> audioPlayer.clearEnqueued()
            else -> logger.warn("Ignoring ClearQueue directive with invalid behavior: ${directive.behavior}")
        }
    }

    /** Passes the directive's metadata to the player and sends it to the car. */
    private fun renderPlayerInfoDirective(audioPlayer: IAudioPlayer, directive: AvsAudioPlayerDirective) {
        // Metadata is first stored on the player and then pushed to the car; a send failure is
        // only logged and does not undo the player update.
        val metadata: AudioMetadata? = directive.audioMetadata
        if (metadata != null) {
            audioPlayer.updateAvsMetadata(metadata)
            logger.debug("Showing audio metadata for provider ${metadata.provider}, player in ${audioPlayer.currentState}")

            disposables.add(alexaCarCommunicator.sendAudioInfo(metadata).subscribe(
                    { logger.debug("Sent audio metadata") },
                    { logger.error("Error sending audio metadata", it) }
            ))
        } else {
            // Reported to analytics as "no_metadata" so empty RenderPlayerInfo directives can be
            // counted.
            logger.warn("RenderPlayerInfo has no metadata: $directive")
            alexaAnalytics.onExecuteDirectiveFailed("no_metadata")
        }
    }

    /**
     * The checks run in order, so a preparing directive never plays, even when onlyIfStopped is
     * false. For example, a prefetched REPLACE_ALL queues its item but stays silent, and its later
     * copy flagged executesPreparedDirective starts playback through executeAvsDirective.
     */
    private fun startPlayback(audioPlayer: IAudioPlayer, directive: AvsAudioPlayerDirective, onlyIfStopped: Boolean = false) {
        when {

            directive.isPreparing() -> logger.info("Directive ${directive.name}/${directive.behavior} is still preparing -> ignore")

            // A player that is already ready to play keeps going, so ENQUEUE and REPLACE_ENQUEUED
            // do not restart or interrupt it.
            onlyIfStopped && audioPlayer.isPlaybackReady -> logger.debug("Ignoring start playback in state ${audioPlayer.currentState}")

            else -> audioPlayer.play(PlayerStateTrigger.AvsDirective(directive.name))
        }

    }

    /**
     * Only a log entry; the token is never used outside ENQUEUE.
     */
    private fun warnIfExpectedPreviousTokenExists(audioPlayerDirective: AvsAudioPlayerDirective) {
        if (audioPlayerDirective.audioItem?.expectedPreviousToken != null) {
            logger.warn("Directive contains expectedPreviousToken although play behavior is not ENQUEUE. Ignoring expectedPreviousToken of $audioPlayerDirective")
        }
    }

    /**
     * A ClientErrorDirective stands for a failed fetch. If it failed while prefetching it stays
     * silent; otherwise the player is stopped with SERVICE_UNAVAILABLE so the user hears the
     * failure. Real directives run inside fromCallable, so the work happens at subscription and
     * any exception becomes an error of the returned Completable.
     */
    private fun executeDirective(player: IAudioPlayer, directive: AvsDirective): Completable {
        return if (directive is ClientErrorDirective) {
            if (directive.isPreparing()) {
                logger.warn("Error pre-fetching directive ${directive.directivePayloadId.id} will NOT be voiced to the user: ${directive.error.message}")
            } else {
                logger.error("Error fetching directive ${directive.directivePayloadId.id} will be voiced to the user", directive.error)
                player.stopWithError(PlayerError(PlayerError.ErrorType.SERVICE_UNAVAILABLE, PlayerError.FailurePoint.FETCHING_DIRECTIVES, directive.error), true)
            }
            Completable.complete()
        } else if (directive is AvsAudioPlayerDirective) {
            Completable.fromCallable { executeAvsDirective(directive, player) }
        } else {
            logger.warn("Ignoring directive of unsupported type. Directive: $directive")
            Completable.complete()
        }
    }

    /**
     * These are the copies made by getDirectives from a prefetched stream. Their queue work
     * already ran during preparation, so only PLAY still needs action (starting playback), and the
     * validator does not see the directive a second time.
     */
    private fun executeAvsDirective(directive: AvsAudioPlayerDirective, audioPlayer: IAudioPlayer) {
        val name = directive.name
        if (directive.executesPreparedDirective) {
            if (name == DirectiveName.PLAY) {
                logger.info("Directive $name was already prepared -> start play")
                startPlayback(audioPlayer, directive)
            } else {
                logger.info("Directive $name was already prepared -> ignore")
            }
            return
        }

        // Every directive that is not a prepared copy reaches the validator once, before it is
        // dispatched.
        audioPlayerStateValidator.onDirective(directive)

        when (name) {
            DirectiveName.PLAY -> playDirective(audioPlayer, directive)

            DirectiveName.STOP -> audioPlayer.stop(PlayerStateTrigger.AvsDirective(name))

            DirectiveName.CLEAR_QUEUE -> clearQueueDirective(audioPlayer, directive)

            DirectiveName.RENDER_PLAYER_INFO -> renderPlayerInfoDirective(audioPlayer, directive)

            else -> {
                logger.warn("Ignoring directive with invalid name: $name")
                alexaAnalytics.onExecuteDirectiveFailed("no_directive_type")
            }
        }
    }

    /**
     * withLatestFrom drops owner changes that arrive before any player is loaded. A change with
     * true forces the current player to stop, and false is ignored.
     */
    private fun subscribeToOwnerInfo(): Disposable {
        return alexaCarCommunicator.ownerInfoObservable()
                .subscribeOnIO()
                .observeOnMain()
                .withLatestFrom(audioPlayerServiceHandler.getLoadedPlayer())
                { userChanged, player ->
                    if (userChanged) {
                        player.requireStopped("HU user changed")
                    }
                }
                .subscribe(
                        { logger.warn("Should stop play $it") },
                        { logger.error("Error subscribing to HU user changes", it) }
                )
    }

    /**
     * switchMapCompletable drops the previous player's command stream when a new player is loaded.
     * Each emission sends one command to the car, and a failed send ends this subscription.
     */
    private fun subscribeToIgnoreFastForwardCommand(): Disposable {
        return audioPlayerServiceHandler.getLoadedPlayer()
                .switchMapCompletable { player ->
                    player.ignoreFastForwardCommandObservable
                            .flatMapCompletable { alexaCarCommunicator.ignoreFastForwardCommand() }
                }
                .observeOnMain()
                .subscribe(
                        { logger.debug("send ignore fast forward command success") },
                        { logger.error("error send ignore fast forward command", it) }
                )
    }

    /**
     * Pairs a payload id with the cached stream of its directives; stored in
     * directivesInPreparation.
     */
    private data class FetchedDirective(val payloadId: DirectivePayloadId, val stream: Observable<AvsAudioPlayerDirective>)
    /**
     * Carries a fetch error as an ordinary item, so a failing payload turns into one directive
     * instead of terminating the vehicle stream.
     */
    private data class ClientErrorDirective(val error: Throwable, override val directivePayloadId: DirectivePayloadId) : AvsDirective
    /**
     * Carries a directive together with the player it will run on, so flatMapCompletable can
     * destructure both.
     */
    private data class AudioPlayerDirective(val directive: AvsDirective, val player: IAudioPlayer)

    /**
     * Each newly seen id starts a new group, and switchMap disposes the previous group's in-flight
     * fetches (logged by doOnDispose), so only the latest id is processed. Repeats of the same id
     * go through flatMap, and getDirectives decides whether they reuse, skip or refetch.
     */
    private fun subscribeToVehicleDirectives(): Disposable {
        return alexaCarCommunicator.directivesObservable()
                .groupBy { it.id }
                .switchMap { directivesGroup ->
                    directivesGroup.flatMap { payloadId ->
                               // Update shared settings
                               alexaLanguageStorageService.setAlexaLanguage(payloadId.alexaLanguage ?: Locale.US)

                               // onErrorReturn replaces a failed fetch with a single
                               // ClientErrorDirective and ends only that inner stream.
                               getDirectives(payloadId)
                                       .map { it as AvsDirective }
                                       .doOnDispose { logger.info("Payload disposed: $payloadId") }
                                       .onErrorReturn { error -> ClientErrorDirective(error, payloadId) }  // substitute the error
                           }
                }
                .withLatestFrom(audioPlayerServiceHandler.getLoadedPlayer())
                { directive, player -> AudioPlayerDirective(directive, player) }
                .subscribeOnIO()
                .observeOnMain()
                .flatMapCompletable { (directive, player) ->
                    logger.debug("Executing directive from the vehicle: $directive")
                    // Directives that arrive before a player is loaded are dropped by the
                    // withLatestFrom above; the rest run on the main thread.
                    executeDirective(player, directive)
                }
                .onErrorComplete {
                    logger.error("Error executing directive", it)
                    true
                }
                .subscribe(
                        { logger.warn("Subscribing to vehicle directives completed unexpectedly") },
                        { logger.error("FATAL: subscribeToVehicleDirectives failed", it) }
                )
    }

    /**
     * Each call adds another set of subscriptions, so calling it twice without deinit would handle
     * every directive twice.
     */
    override fun init() {
        disposables.add(subscribeToVehicleDirectives())
        disposables.add(subscribeToOwnerInfo())
        disposables.add(subscribeToIgnoreFastForwardCommand())
    }

    /**
     * Because of switchMapCompletable, the directive runs against the current player and again
     * against every newly loaded one, and the Completable completes only when the loaded-player
     * stream does.
     */
    override fun enqueueDirective(directive: AvsDirective): Completable {
        return audioPlayerServiceHandler.getLoadedPlayer()
                .observeOnMain()
                .switchMapCompletable { player ->
                    logger.debug("Executing directive: $directive")
                    executeDirective(player, directive)
                }
    }

    /**
     * Handles events for which the service returned no directive. For PLAYBACK_FINISHED, the car
     * is told streaming ended only when nothing follows and the event token matches the current
     * item. For example, if the last item has token "a", an event token "a" reports the end, while
     * "b" only logs a warning.
     */
    override fun eventWithoutDirectives(avsRequest: AvsEventRequest): Completable {
        if (avsRequest is AudioPlayerEventRequest && avsRequest.event == AudioPlayerEvent.PLAYBACK_FINISHED) {
            return executeOnPlayer { player ->
                val playlist = player.playlist
                val token = playlist.currentItem?.token
                if (!playlist.hasNext() && token == avsRequest.token) {
                    logger.info("Playlist finished!")
                    disposables.add(alexaCarCommunicator.reportStreamingFinished().subscribe(
                            { logger.debug("Reported streaming finished") },
                            { logger.error("Error reporting streaming finished", it) }))
                } else if (playlist.hasNext()) {
                    logger.info("No directive on finish but playlist had next")
                } else {
                    logger.warn("No directive on finish but event token ${avsRequest.token} != $token")
                }
            }
        } else if (avsRequest is PlaybackControllerRequest) {
            // Skip commands that got no directive re-enable user requests on the player, so it is
            // not left waiting for a response; all other events complete immediately.
            when (avsRequest.event) {
                PlaybackControllerEvent.NEXT_COMMAND_ISSUED,
                PlaybackControllerEvent.PREV_COMMAND_ISSUED,
                PlaybackControllerEvent.SKIP_FORWARD_COMMAND_ISSUED,
                PlaybackControllerEvent.SKIP_BACKWARD_COMMAND_ISSUED -> {
                    logger.warn("Skipping with ${avsRequest.event} did not return a directive")
                    return executeOnPlayer { player -> player.allowUserRequests() }
                }
                else -> {}
            }
        }

        return Completable.complete()
    }

    /**
     * Runs a synchronous action on the main thread for the current player and again for each later
     * player, like enqueueDirective.
     */
    private fun executeOnPlayer(action: (IAudioPlayer) -> Unit): Completable {
        return audioPlayerServiceHandler.getLoadedPlayer()
                .observeOnMain()
                .switchMapCompletable {
                    action(it)
                    Completable.complete()
                }
    }

    /**
     * Clearing the slot makes any later getDirectives fetch again instead of reusing a stream
     * whose subscriptions were just disposed.
     */
    override fun deinit() {
        disposables.clear()
        directivesInPreparation = null
    }

    /**
     * Synchronized so that reading and replacing directivesInPreparation is atomic across callers.
     * For example: preparing request X fetches and is stored; a non-preparing X reuses the cached
     * stream and is stored as non-preparing; a third X gets an empty stream, so the directive
     * cannot run twice; a preparing X that finds X already stored also gets nothing.
     */
    @Synchronized
    override fun getDirectives(payloadId: DirectivePayloadId): Observable<AvsAudioPlayerDirective> {
        return if (directivesInPreparation != null && directivesInPreparation!!.payloadId.id == payloadId.id) {
            if (payloadId.preparing) {
                logger.warn("Directives were already consumed, cannot prepare ${payloadId.id}")
                Observable.empty()
            } else {
                if (directivesInPreparation!!.payloadId.preparing) {
                    logger.debug("Getting payload that was pre-fetched: ${payloadId.id}")
                    // Mapping over the cached stream replays the already-fetched directives
                    // without another network call, stamping each with the executing payload id
                    // and the prepared flag.
                    val preparedDirectives = directivesInPreparation!!.stream.map { it.copy(directivePayloadId = payloadId, executesPreparedDirective = true) }
                    directivesInPreparation = FetchedDirective(payloadId, preparedDirectives)
                    preparedDirectives
                } else {
                    logger.warn("Attempted to execute a directive twice: ${payloadId.id}")
                    Observable.empty()
                }
            }
        } else {
            if (directivesInPreparation != null) {
                logger.debug("Prepared directives for ${directivesInPreparation!!.payloadId.id} and not ${payloadId.id}")
            }
            fetchDirectiveFromNetwork(payloadId)
        }
    }

    /**
     * The request is stored before anyone subscribes and starts only on the first subscription;
     * cache() then replays its directives, or its error, to every later subscriber.
     */
    private fun fetchDirectiveFromNetwork(payloadId: DirectivePayloadId): Observable<AvsAudioPlayerDirective> {
        val idText = payloadId.id
        val prefetched = avsApi.fetchDirectiveForPayloadId(idText)
                .doOnSubscribe {
                    logger.debug("Fetching payload from network: $payloadId")
                    alexaAnalytics.onPayloadReceived(idText)
                }
                .subscribeOnIO()
                .toObservable()
                .flatMapIterable { value ->
                    if (value.directives.isEmpty()) {
                        // An empty payload is logged and reported to analytics but is not an
                        // error; the stream just emits nothing.
                        logger.warn("No directives found at payload: $value")
                        alexaAnalytics.onInvalidPayload(idText)
                    }
                    // Each directive is copied with the requesting payload id, so later checks see
                    // the id it was fetched for.
                    value.directives.map { it.copy(directivePayloadId = payloadId) }
                }.cache()
        directivesInPreparation = FetchedDirective(payloadId, prefetched)
        return prefetched
    }

    /**
     * The subscription is kept in disposables so deinit cancels an announcement still in flight.
     */
    private fun sendNoBluetoothAudioDevice() {
        disposables.add(alexaCarCommunicator.sendNoBluetoothAudioFound().subscribe(
                { logger.info("Announced no Bluetooth audio") },
                { error -> logger.error("Failure announcing no Bluetooth audio", error) }
        ))
    }

}
