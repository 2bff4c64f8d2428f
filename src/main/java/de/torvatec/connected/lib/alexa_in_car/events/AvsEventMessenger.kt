/*
 * Queues audio player and playback controller events, sends them to AVS one at a time from the
 * front of the queue, and republishes each dispatch result as streams of received directives.
 * Callers push requests through scheduleEventForSending, which subscribes the processing pipeline
 * on first use. The pipeline delays the front request by a backoff based on its retry count,
 * dispatches it, and judges the result in checkEventDispatchResult. On success that request is
 * popped; on failure it is put back with a higher retry count, or the queue is cleared and
 * playback stopped once the limit is reached.
 */
package de.torvatec.connected.lib.alexa_in_car.events

import de.torvatec.connected.lib.alexa_in_car.directives.AvsAudioPlayerDirective
import de.torvatec.connected.lib.alexa_in_car.events.validation.IAudioPlayerStateValidator
import de.torvatec.connected.lib.apis.avs.IAvsApi
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerDirectiveContainer
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerEventRequest
import de.torvatec.connected.lib.apis.avs.models.PlaybackControllerRequest
import de.torvatec.connected.lib.audio.player.IAudioPlayer
import de.torvatec.connected.lib.audio.player.PlayerError
import de.torvatec.connected.lib.audio.services.IAudioPlayerServiceHandler
import de.torvatec.connected.lib.logging.IAlexaAnalytics
import de.torvatec.connected.lib.logging.Loggers
import de.torvatec.connected.lib.util.IBackoffPolicy
import de.torvatec.connected.lib.util.ObservableQueue
import de.torvatec.connected.lib.util.kotlin_extensions.observeOnIO

import com.jakewharton.rxrelay2.PublishRelay

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable

import org.slf4j.LoggerFactory

/**
 * Messenger class for sending and receiving audio player related events to and from the AVS component.
 */
class AvsEventMessenger(
        private val avsApi: IAvsApi,
        private val backoffPolicy: IBackoffPolicy,
        private val playerServiceHandler: IAudioPlayerServiceHandler,
        private val audioPlayerStateValidator: IAudioPlayerStateValidator,
        private val disposables: CompositeDisposable,
        private val alexaAnalytics: IAlexaAnalytics
) : IAvsEventMessenger {

    /**
     * Both limits are compared against the number of failed attempts, which dispatchEvent
     * increments on every error.
     */
    companion object {
        const val MAX_ATTEMPTS = 5
        const val MAX_ATTEMPTS_FOR_COMMANDS = 1

    }

    /**
     * Guarded by this instance's monitor, both in ensureInitialized and in the doOnDispose
     * handler, so a disposal and a new schedule call cannot interleave on it.
     */
    private var initialized: Boolean = false

    private val logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)

    /**
     * The request at the front stays in the queue while it is being sent and retried; it is only
     * removed or replaced once checkEventDispatchResult has seen its result.
     */
    private val eventsQueue = ObservableQueue<EventDispatchRequest>()
    /**
     * Receives every request that has passed through checkEventDispatchResult, whether it
     * succeeded or failed; both public streams below are derived from it.
     */
    private val eventsDispatchedRelay = PublishRelay.create<EventDispatchRequest>()

    /**
     * A failed dispatch carries a null container and an error; only a successful response without
     * directives passes this filter.
     */
    override val emptyDirectives: Observable<AvsEventRequest>
        get() = eventsDispatchedRelay
                .filter { it.lastError == null && it.audioPlayerDirectiveContainer?.directives?.isEmpty() ?: true }
                .map { it.eventRequest }

    override val eventDirectives: Observable<AvsAudioPlayerDirective>
        get() = eventsDispatchedRelay
                .flatMapIterable {
                    // A null container maps to an empty list, so a request without a response
                    // emits no directives.
                    it.audioPlayerDirectiveContainer?.directives ?: listOf()
                }

    /**
     * Data class which aggregates all data required to hold an event request to the AVS component.
     * @param eventRequest The event request to be sent to the AVS component.
     * @param audioPlayerDirectiveContainer The response of the invoked event request. This container
     * contains a list of incoming [AvsAudioPlayerDirective].
     * @param retries Current count of the retries. If this count reaches [MAX_ATTEMPTS] or
     * [MAX_ATTEMPTS_FOR_COMMANDS] (for [PlaybackControllerRequest]) the event dispatching will fail when
     * calling [checkEventDispatchResult].
     * @param lastError Last occurred [PlayerError].
     * @param timeCreation Time of the event creation (for validation purposes).
     */
    private data class EventDispatchRequest(
            val eventRequest: AvsEventRequest,
            val audioPlayerDirectiveContainer: AudioPlayerDirectiveContainer? = null,
            val retries: Int = 0,
            val lastError: PlayerError? = null,
            val timeCreation: Long
    )

    /**
     * Checks the result for a given [EventDispatchRequest]. If the [EventDispatchRequest.lastError] is
     * null, the [EventDispatchRequest.eventRequest] will be removed from [eventsQueue]. The [lastError]
     * could be null, because responses with an empty [AudioPlayerDirectiveContainer] are also counted
     * as a successful response of the AVS component. If the [EventDispatchRequest.lastError] is set AND
     * [EventDispatchRequest.retries] reaches [MAX_ATTEMPTS_FOR_COMMANDS] for
     * [PlaybackControllerRequest]s or [MAX_ATTEMPTS] for other requests,
     * playback will be stopped since the limit of retries has been reached.
     * @param eventDispatchRequest The result of a [dispatchEvent] call.
     * @param audioPlayer The audio player instance to send the error to in case the event dispatch fails
     * and the playback needs to be stopped.
     */
    private fun checkEventDispatchResult(eventDispatchRequest: EventDispatchRequest, audioPlayer: IAudioPlayer) {
        val lastError = eventDispatchRequest.lastError
        val eventRequest = eventDispatchRequest.eventRequest

        /**
         * A non-null lastError comes only from the onErrorReturn branch of dispatchEvent.
         */
        if (lastError != null) {
            // && binds tighter than ||, so a playback command stops after its first failure
            // (retries 1 ≥ 1), while any other event is retried until its fifth failure (retries 5
            // ≥ 5).
            if (eventRequest is PlaybackControllerRequest && eventDispatchRequest.retries >= MAX_ATTEMPTS_FOR_COMMANDS
                    || eventDispatchRequest.retries >= MAX_ATTEMPTS) {
                // something went badly wrong, stop processing queue
                eventsQueue.clear()

                // Clearing the queue drops all pending events, not only the failed one.
                logger.warn("Sending event ${eventRequest.eventName} failed ${eventDispatchRequest.retries} times. Stopping playback!")
                // The second argument tells the player whether the failure came from a user
                // command rather than a player event.
                audioPlayer.stopWithError(lastError, eventRequest is PlaybackControllerRequest)

                // The reported message is null when the error has no throwable or the throwable
                // has no message.
                alexaAnalytics.onSendEventFailed(eventRequest.eventName, lastError.throwable?.message)
            } else {
                // The retry count logged here already includes the failure just seen, because
                // dispatchEvent incremented it.
                logger.info("Sending event ${eventRequest.eventName} failed ${eventDispatchRequest.retries} times. Retrying. Queue size: ${eventsQueue.getSize()}")
                // set the failed request back to queue, but with an increased retry count
                eventsQueue.replaceFirst(eventDispatchRequest)
            }
        } else {
            val directives = eventDispatchRequest.audioPlayerDirectiveContainer?.directives
            if (directives != null && !directives.isEmpty()) {
                // Directives whose name is null are left out of the log.
                val directiveNames = directives.mapNotNull { it.name?.name }
                logger.debug("Event dispatched successfully: ${eventRequest.eventName}; queue size: ${eventsQueue.getSize()}; received $directiveNames")
            } else {
                logger.debug("Event dispatched successfully: ${eventRequest.eventName}; queue size: ${eventsQueue.getSize()}")
            }

            // Only player events are passed to the state validator, together with the time the
            // event was first scheduled, not the time it was finally sent.
            if (eventRequest is AudioPlayerEventRequest) {
                audioPlayerStateValidator.onEvent(eventRequest, eventDispatchRequest.timeCreation)
            }
            // Removing the front request is what lets the next queued event be taken up by the
            // pipeline.
            eventsQueue.pop()

            alexaAnalytics.onSendEventSuccess(eventRequest.eventName, eventRequest.playerItemId)
        }
    }

    /**
     * Sends an [AvsEventRequest] to AVS.
     * @param request The [AvsEventRequest] to be sent.
     * @return Single which emits the [AudioPlayerDirectiveContainer] received from AVS.
     */
    private fun sendAudioPlayerEventRequest(request: AvsEventRequest): Single<AudioPlayerDirectiveContainer> {
        logger.debug("Sending event: ${request.eventName}")
        // Any other request type produces an error Single, which dispatchEvent turns into a failed
        // attempt that is retried like a network error.
        return when (request) {
            is AudioPlayerEventRequest -> avsApi.forwardAudioPlayerEvent(request)
            is PlaybackControllerRequest -> avsApi.forwardPlaybackControllerEvent(request)
            else -> Single.error(IllegalArgumentException("Unknown type of AudioPlayerRequest received: $request"))
        }
    }

    /**
     * Must run before the push so the pipeline is subscribed to the queue; timeCreation is stamped
     * here once and carried unchanged through every retry.
     */
    override fun scheduleEventForSending(avsEventRequest: AvsEventRequest) {
        ensureInitialized()
        val newSizeOfQueue = eventsQueue.push(
                EventDispatchRequest(
                        eventRequest = avsEventRequest,
                        timeCreation = System.currentTimeMillis()
                )
        )

        logger.debug("Scheduled sending event ${avsEventRequest.eventName} on queue of size $newSizeOfQueue")

        // Only player commands are reported as issued, while player events are not.
        if (avsEventRequest is PlaybackControllerRequest) {
            alexaAnalytics.onPlayerCommandIssued(avsEventRequest.event)
        }
    }

    /**
     * Sends the event and wraps the response of the AVS component in a new [EventDispatchRequest].
     * If the event dispatching fails, [EventDispatchRequest.lastError] will be set and the retry count increased.
     * @return The result of the invoked [AvsEventRequest].
     */
    private fun dispatchEvent(request: EventDispatchRequest): Single<EventDispatchRequest> {
        // A successful response gets a fresh request with retries reset to 0 and no error. A
        // failure becomes a value rather than an error, so a failed send never terminates the
        // pipeline subscription.
        return sendAudioPlayerEventRequest(request.eventRequest)
                .map { audioPlayerDirectiveContainer ->
                    EventDispatchRequest(
                            eventRequest = request.eventRequest,
                            audioPlayerDirectiveContainer = audioPlayerDirectiveContainer,
                            timeCreation = request.timeCreation
                    )
                }
                .onErrorReturn { throwable ->
                    EventDispatchRequest(
                            eventRequest = request.eventRequest,
                            retries = request.retries + 1,
                            lastError = PlayerError(
                                    PlayerError.ErrorType.SERVICE_UNAVAILABLE,
                                    PlayerError.FailurePoint.REPORTING_EVENTS,
                                    throwable
                            ),
                            timeCreation = request.timeCreation
                    )
                }
    }

    /**
     * Synchronized so that concurrent first calls subscribe the pipeline only once.
     */
    @Synchronized
    private fun ensureInitialized() {
        if (!initialized) {
            init()
            initialized = true
        }
    }

    override fun deinit() {
        disposables.clear()
    }

    /**
     * Each call adds a new subscription to the queue; ensureInitialized is the path that prevents
     * duplicate subscriptions.
     */
    override fun init() {
        disposables.add(eventsQueue
                .getPeekingObservable()
                .observeOnIO()
                .flatMap {

                    // delay the event at the front of the queue according to the backoff for its retry count
                    val retryWaiting = backoffPolicy.calculateBackoff(it.retries)

                    // For example, a backoff of zero for a request that has not failed sends it at
                    // once, while a positive backoff delays only this emission, not the queue
                    // itself.
                    val delayedSend = if (retryWaiting.time > 0L) {
                        logger.debug("Sending event ${it.eventRequest.eventName} delayed by $retryWaiting (attempt ${it.retries}); queue size: ${eventsQueue.getSize()}")
                        Observable.just(it)
                                .delay(retryWaiting.time, retryWaiting.unit)
                    } else {
                        logger.debug("Sending event ${it.eventRequest.eventName} now; queue size: ${eventsQueue.getSize()}")
                        Observable.just(it)
                    }

                    delayedSend
                }
                .flatMapSingle {
                    // actually submit the event to the API.
                    dispatchEvent(it)
                }
                .withLatestFrom(playerServiceHandler.getLoadedPlayer()) { request, player ->
                    checkEventDispatchResult(request, player)
                    // The same request, with its container or error, is passed on to the relay
                    // after the queue has been updated.
                    request
                }
                .doOnDispose {
                    // in event a disposal occurs, reset initialization state
                    synchronized(this) {
                        // Lets the next scheduleEventForSending subscribe the pipeline again after
                        // it has been disposed.
                        initialized = false
                    }
                }
                .subscribe(
                        {
                            // the message was sent and acknowledged (or at least not nacked by AVS).
                            // From this point on other classes can process any received directives.
                            eventsDispatchedRelay.accept(it)
                        },
                        {
                            // Send failures never arrive here because dispatchEvent converts them;
                            // an error from another stage, such as the backoff policy or result
                            // handling, ends this subscription.
                            logger.error("Failure sending out events", it)
                        }
                ))
    }

}
