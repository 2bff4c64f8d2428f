/*
 * Checks the AudioPlayer directives and the playback events sent back for them, and reports every
 * deviation through reportValidationError, which logs it and forwards it to the callback.
 * Directives register expected events with deadlines and record each accepted PLAY directive under
 * its token. Events update a playback-timing snapshot, satisfy expectations, advance the
 * AudioPlayerState machine, and are then checked for token and offset against the stored directive
 * and the previous event. A PlaybackFinished event triggers a final check of the whole track's
 * events, which are kept in streamEvents. onDirective and onEvent are synchronized on the
 * instance, so all of this state is changed by one caller at a time.
 */
package de.torvatec.connected.lib.alexa_in_car.events.validation

import de.torvatec.connected.lib.alexa_in_car.directives.AvsAudioPlayerDirective
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveBehavior
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveName
import de.torvatec.connected.lib.alexa_in_car.events.AudioPlayerEvent
import de.torvatec.connected.lib.apis.avs.models.AudioItem
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerEventRequest
import de.torvatec.connected.lib.logging.Loggers
import de.torvatec.connected.lib.util.ITimeProvider
import de.torvatec.connected.lib.util.kotlin_extensions.isNotEmpty
import de.torvatec.connected.lib.util.kotlin_extensions.millisAsDuration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.slf4j.LoggerFactory

/**
 * Validates the sequence of AudioPlayer directives and the events reported for them.
 */
class AudioPlayerStateValidator(private val clock: ITimeProvider) : IAudioPlayerStateValidator {

    /**
     * ITEM_INDEPENDENT_EVENTS must always match an expectation and may carry no offset.
     * ITEM_PROGRESS_EVENTS are the events that update the timing snapshot in
     * updateAudioStreamState. Events in neither list, such as PLAYBACK_FAILED, are only logged by
     * name.
     */
    private companion object {
        /** Default time within which an expected event must be received. */
        private const val DEFAULT_MAX_EVENT_DELAY_MS = 20_000L

        /** The maximum distance between the 'nearly finished' event and the end of the track. */
        private const val NEARLY_FINISHED_MAX_DISTANCE_TO_END_MS = 25_000L

        /** These events are not bound to an offset of the current track. */
        private val ITEM_INDEPENDENT_EVENTS = listOf(
            AudioPlayerEvent.PLAYBACK_QUEUE_CLEARED,
            AudioPlayerEvent.PLAYBACK_STOPPED,
        )

        /** These events report the playback progress of the current track. */
        private val ITEM_PROGRESS_EVENTS = listOf(
            AudioPlayerEvent.PLAYBACK_STARTED,
            AudioPlayerEvent.PLAYBACK_STUTTER_STARTED, AudioPlayerEvent.PLAYBACK_STUTTER_FINISHED,
            AudioPlayerEvent.PLAYBACK_PAUSED, AudioPlayerEvent.PLAYBACK_RESUMED,
            AudioPlayerEvent.PROGRESS_REPORT_DELAY_ELAPSED, AudioPlayerEvent.PROGRESS_REPORT_INTERVAL_ELAPSED,
            AudioPlayerEvent.PLAYBACK_NEARLY_FINISHED,
            AudioPlayerEvent.PLAYBACK_FINISHED)
    }

    /** State of the currently played audio stream, used to calculate the delay of its offsets. */
    data class AudioStreamState(
        /** The token of the stream. */
        val id: String,
        /** The starting offset of the stream. */
        val startOffset: Long,
        /** The timestamp when the stream started to be played. */
        val startedTimestamp: Long,
        /** The last known playback position. */
        val positionMillis: Long?,
        /** The timestamp when the
         * offset was updated the last time. */
        val lastUpdateTimestamp: Long,
        /** Accumulates the time the stream was buffered. */
        val bufferedMillis: Long,
        /** Accumulates the time the stream was paused. */
        val pausedMillis: Long,
        /** The difference between the elapsed playing time and the reported offset progress. */
        val offsetDelayMillis: Long)

    /** An expected event together with the time it was expected at. */
    data class EventExpectation(
        val eventType: AudioPlayerEvent,
        val timestamp: Long,
        val timeout: Long)

    /**
     * While this is null, validation errors are only written to the log.
     */
    override var validatorCallback: IAudioPlayerStateValidator.ValidatorCallback? = null

    /**
     * Starts as Idle and is replaced only at the end of the state step in onEvent, so the helpers
     * called before that step still see the state that held before the event.
     */
    private var currentState: AudioPlayerState = AudioPlayerState.Idle

    /**
     * Filled by accepted PLAY directives; a later PLAY with the same token overwrites the entry,
     * and this file never removes entries.
     */
    private val playDirectivesByToken = mutableMapOf<String, AvsAudioPlayerDirective>()
    /**
     * Stays null until the first progress event that carries a token.
     */
    private var audioStreamState: AudioStreamState? = null

    /**
     * Holds the events of the current track, starting with its PlaybackStarted event; the checks
     * made at PlaybackFinished count and search this list.
     */
    private val streamEvents = mutableListOf<AudioPlayerEventRequest>()
    /**
     * Guarded by its own lock in addition to the instance lock of onDirective and onEvent; that
     * lock is reentrant, so satisfyEventExpectation can call checkExpectedEvents while holding it.
     */
    private val expectedEvents = mutableListOf<EventExpectation>()

    /** The token of the last accepted PLAY directive. */
    private var currentToken: String? = null

    /** The token that was current when the last directive was received. */
    private var previousToken: String? = null

    private val logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)

    /**
     * For RENDER_PLAYER_INFO only the artist and song title are logged; for every other directive
     * the name and behavior are logged.
     */
    private fun logDirectiveReceived(directive: AvsAudioPlayerDirective) {
        if (directive.name == DirectiveName.RENDER_PLAYER_INFO) {
            logger.debug("Directive: ${directive.name}: ${directive.audioMetadata?.artist} - " +
                "${directive.audioMetadata?.songTitle}")
        } else {
            logger.debug("Directive: ${directive.name} / ${directive.behavior}")
        }
    }

    /**
     * It is called from [onEvent] and just adds a bigger validation suite to it.
     */
    private fun validatePlaybackFinished(playDirective: AvsAudioPlayerDirective, finishedEvent: AudioPlayerEventRequest) {
        // Check whether the event's offset matches the track's duration.
        playDirective.audioMetadata?.mediaLengthInMillis?.let { mediaLength ->
            if (finishedEvent.offset != mediaLength) {
                // The offset must equal the media length exactly, with no tolerance. An event
                // without an offset also fails this comparison.
                reportValidationError(IAudioPlayerStateValidator.ValidationError.WRONG_EVENT_OFFSET,
                    "PlaybackFinished ended at offset ${finishedEvent.formattedOffset} " +
                        "while play directive reported a mediaLength of ${mediaLength.millisAsDuration()}")
            }
        }

        // Check the progress reports if the audio item requested them
        val audioItem = playDirective.audioItem
        val finishOffset = finishedEvent.offset
        // The progress-report checks need both the track's end offset and the audio item of the
        // PLAY directive.
        if (finishOffset != null && audioItem != null) {
            audioItem.progressReportDelayInMilliseconds?.let { delay ->
                validateProgressReportDelayReceived(audioItem, delay, finishOffset)
            }

            // A non-positive interval was reported with its directive and has no points to check.
            audioItem.progressReportIntervalInMilliseconds?.takeIf { it > 0 }?.let { interval ->
                validateProgressReportIntervalReceived(audioItem, interval, finishOffset)
            }
        }

        // Validate the nearly finished event (if sent)
        validateEventsSent(AudioPlayerEvent.PLAYBACK_NEARLY_FINISHED, 1).firstOrNull()?.let { nearlyFinishedEvent ->
            if (nearlyFinishedEvent.offset != null && finishedEvent.offset != null &&
                (finishedEvent.offset - nearlyFinishedEvent.offset) > NEARLY_FINISHED_MAX_DISTANCE_TO_END_MS) {
                // validateEventsSent has already reported a track with zero or several
                // NearlyFinished events; here only the first one is checked. Example: finished at
                // 200000 and nearly finished at 170000 gives a distance of 30000, which is above
                // 25000, so it is reported.
                reportValidationError(IAudioPlayerStateValidator.ValidationError.WRONG_EVENT_OFFSET,
                    "NearlyFinished was too early: nearly finished at ${nearlyFinishedEvent.formattedOffset} " +
                        "while audio finishes at ${finishedEvent.formattedOffset}")
            }
        }
    }

    /**
     * Expects exactly one PROGRESS_REPORT_DELAY_ELAPSED event for the item's token, within one
     * second of the requested delay. Example: delay 10000 and a report at offset 11200 give a
     * difference of 1200, which is above 1000, so it is reported.
     */
    private fun validateProgressReportDelayReceived(
        audioItem: AudioItem, progressReportDelayMs: Long, endPosition: Long
    ) {
        // The check is skipped when playback started after the delay point or ended before it; a
        // delay exactly equal to the start or end offset is still checked.
        if (audioItem.offset > progressReportDelayMs || endPosition < progressReportDelayMs) {
            // The progress report delay lies outside the played range of the track.
            return
        }

        val progressEvents = streamEvents
            .filter { e ->
                e.event == AudioPlayerEvent.PROGRESS_REPORT_DELAY_ELAPSED &&
                    e.token == audioItem.token
            }

        if (progressEvents.isEmpty()) {
            reportValidationError(IAudioPlayerStateValidator.ValidationError.EVENT_MISSING,
                "Did not receive the progress report! Was expected at $progressReportDelayMs")
        } else if (progressEvents.size != 1) {
            reportValidationError(IAudioPlayerStateValidator.ValidationError.UNEXPECTED_EVENT,
                "Had received ${progressEvents.size} progress reports: $progressEvents")
        } else {
            // An event without an offset is treated as -1, so for any delay of 1000 ms or more it
            // falls outside the tolerance.
            val actualOffset = progressEvents.last().offset ?: -1
            // Allow a tolerance of one second.
            if (abs(actualOffset - progressReportDelayMs) > 1000) {
                reportValidationError(IAudioPlayerStateValidator.ValidationError.EVENT_MISSING,
                    "Expected the progress report delay at $progressReportDelayMs but got it at $actualOffset")
            }
        }
    }

    @Synchronized
    override fun onDirective(directive: AvsAudioPlayerDirective) {
        // Timeouts are only checked when a directive or event arrives; this class runs no timer of
        // its own.
        val now = clock.currentTimeMillis()
        checkExpectedEvents(now)

        logDirectiveReceived(directive)

        // Taken before any PLAY handling changes currentToken, so a PLAY directive is compared
        // with the token of the PLAY directive accepted before it.
        previousToken = currentToken

        when (directive.name) {
            DirectiveName.CLEAR_QUEUE -> {
                // CLEAR_ALL expects PlaybackStopped only while a stream is active, while
                // PlaybackQueueCleared is expected for every CLEAR_QUEUE directive.
                if (directive.behavior == DirectiveBehavior.CLEAR_ALL) {
                    expectStopEventIfPlaying(now)
                }
                expectEvent(AudioPlayerEvent.PLAYBACK_QUEUE_CLEARED, now)
            }
            DirectiveName.PLAY -> {
                // Only REPLACE_ALL sets expectations here; other behaviors record the directive
                // without expecting a stop or start event.
                if (directive.behavior == DirectiveBehavior.REPLACE_ALL) {
                    expectStopEventIfPlaying(now)
                    expectEvent(AudioPlayerEvent.PLAYBACK_STARTED, now)
                }

                directive.audioItem.let { audioItem ->
                    if (audioItem == null) {
                        reportValidationError(IAudioPlayerStateValidator.ValidationError.BAD_DIRECTIVE_RECEIVED,
                            "PLAY directive without audio item: $directive")
                        // The directive is not stored, so later events with its token are reported
                        // as having no play directive.
                        return
                    }

                    audioItem.progressReportIntervalInMilliseconds?.let { reportInterval ->
                        if (reportInterval <= 0) {
                            // A non-positive interval is reported, but the directive is still
                            // processed and can be stored.
                            reportValidationError(IAudioPlayerStateValidator.ValidationError.BAD_DIRECTIVE_RECEIVED,
                                "Invalid progress report interval ($reportInterval) in item $audioItem")
                        }
                    }

                    // The expected previous token of the item must match the token played before.
                    if (audioItem.expectedPreviousToken.isNotEmpty() &&
                        previousToken.isNotEmpty() &&
                        audioItem.expectedPreviousToken != previousToken) {
                        // The tokens are compared only when the isNotEmpty extension holds for
                        // both of them. On a mismatch the directive is not stored and currentToken
                        // keeps its old value.
                        reportValidationError(IAudioPlayerStateValidator.ValidationError.PREVIOUS_TOKEN_MISMATCH,
                            "PLAY directive does not match previousToken=$previousToken: $directive")
                    } else {
                        playDirectivesByToken[audioItem.token] = directive
                        currentToken = audioItem.token
                    }
                }
            }
            // Like CLEAR_ALL, STOP expects PlaybackStopped only while a stream is active; the
            // remaining directive names set no expectation.
            DirectiveName.STOP -> expectStopEventIfPlaying(now)
            else -> {
            }
        }
    }

    @Synchronized
    override fun onEvent(event: AudioPlayerEventRequest, originalCreationMillis: Long) {
        val now = clock.currentTimeMillis()

        // Captured before updateAudioStreamState overwrites the field, so the offset checks below
        // compare with the previous event and not with this one.
        val prevAudioStreamState = audioStreamState

        if (ITEM_PROGRESS_EVENTS.contains(event.event)) {
            // Time between the creation of the event and its processing here
            val queueDelay = now - originalCreationMillis

            // Example: an event created at 1000 and handled at 1150 has a queueDelay of 150, which
            // is subtracted from the computed offset delay.
            updateAudioStreamState(event, now, queueDelay)
            logger.debug("Event: ${event.event}  (offset: ${event.formattedOffset}; " +
                "paused: ${audioStreamState?.pausedMillis}; " +
                "buffered: ${audioStreamState?.bufferedMillis}; " +
                "queue: $queueDelay; " +
                "delay: ${audioStreamState?.offsetDelayMillis})")
        } else {
            logger.debug("Event: ${event.event}")
        }

        // Also removes and reports the expectations that have timed out, so that happens before
        // the state changes.
        val expectationSatisfied = satisfyEventExpectation(event, now)
        val prevState = currentState

        // Update the state independent of whether the event was expected or not
        val newState = try {
            // The state machine returns the next state or throws UnexpectedEventError; the result
            // is only stored in currentState further down.
            currentState.onEvent(event)
                .also {
                    // Item independent events must have been expected
                    if (!expectationSatisfied && ITEM_INDEPENDENT_EVENTS.contains(event.event)) {
                        // An event such as PlaybackStopped is reported when it matched no
                        // expectation, even if the state machine accepted it.
                        reportValidationError(IAudioPlayerStateValidator.ValidationError.UNEXPECTED_EVENT,
                            "During $currentState did not expect event $event")
                    }
                }
        } catch (e: IAudioPlayerStateValidator.UnexpectedEventError) {
            // Picks the new state from the event type alone; for example PlaybackPaused always
            // leads to Paused.
            recoverStateForEvent(event)
                .also {
                    reportValidationError(IAudioPlayerStateValidator.ValidationError.UNEXPECTED_EVENT,
                        "During $currentState did not expect event $event -> Assuming new state: $it")
                }
        }

        // Clearing before adding means the new track's list begins with its own PlaybackStarted
        // event.
        if (event.event == AudioPlayerEvent.PLAYBACK_STARTED) {
            // A new track starts, so the events of the previous one are no longer needed.
            streamEvents.clear()
        }
        // Track the events of the current stream for later checks.
        streamEvents.add(event)

        if (prevState != newState) {
            logger.debug("Changing state to $newState")
            this.currentState = newState
        }

        val token = event.token
        val offset = event.offset

        // A negative offset is reported, but the remaining checks still run with it.
        if (offset != null && offset < 0) {
            reportValidationError(IAudioPlayerStateValidator.ValidationError.WRONG_EVENT_OFFSET,
                "Event used negative offset $offset: $event")
        }

        if (token == null) {
            // PlaybackQueueCleared is the only event allowed without a token. The return also
            // skips the directive lookup and the PlaybackFinished checks.
            if (event.event != AudioPlayerEvent.PLAYBACK_QUEUE_CLEARED) {
                reportValidationError(IAudioPlayerStateValidator.ValidationError.WRONG_EVENT_TOKEN,
                    "Token is null for event $event")
            }
            return
        }

        val playDirective = playDirectivesByToken[token]
        // Processing continues with a null directive; the offset checks then run without the
        // directive's offset, and the PlaybackFinished checks are skipped.
        if (playDirective == null) {
            reportValidationError(IAudioPlayerStateValidator.ValidationError.UNEXPECTED_EVENT,
                "Could not find play directive for event: $event")
        }

        if (event.event == AudioPlayerEvent.PLAYBACK_STARTED) {
            // Only logged, because the same token may legitimately be reused for a new stream.
            if (prevState == AudioPlayerState.Finished && prevAudioStreamState?.id == event.token) {
                logger.warn("New stream keeps using the old token: ${event.token}")
            }

            val playDirectiveOffset = playDirective?.audioItem?.offset
            // playDirectiveOffset is null only when no directive or audio item is known. Example:
            // directive offset 30000 and event offset 30000 passes; event offset 0 falls to the
            // else branch below.
            if (event.offset != null && (playDirectiveOffset == null || event.offset == playDirectiveOffset)) {
                // If the play directive does not set an offset, PlaybackStarted must use offset 0
                if (playDirectiveOffset == null && event.offset != 0L) {
                    // Without a known directive offset, PlaybackStarted must report offset 0; for
                    // example, offset 5000 is reported here.
                    reportValidationError(IAudioPlayerStateValidator.ValidationError.WRONG_EVENT_OFFSET,
                        "PlaybackStarted used offset ${event.formattedOffset} " +
                            "while the play directive used offset $playDirectiveOffset")
                }
            } else {
                // Reached when the event has no offset or its offset differs from the directive's
                // offset.
                reportValidationError(IAudioPlayerStateValidator.ValidationError.WRONG_EVENT_OFFSET,
                    "PlaybackStarted used offset ${event.formattedOffset} " +
                        "while the play directive used offset $playDirectiveOffset")
            }
        } else if (offset != null) {
            // The first event of a stream has no previous snapshot, so there is nothing to compare
            // it with.
            if (prevAudioStreamState != null) {
                // A non-start event must keep the token of the stream that was playing before it.
                if (token != prevAudioStreamState.id) {
                    reportValidationError(IAudioPlayerStateValidator.ValidationError.WRONG_EVENT_TOKEN,
                        "Received event ${event.event} with different token. " +
                            "Previous token: ${prevAudioStreamState.id}, new: ${event.token}")
                } else if (prevAudioStreamState.positionMillis != null) {
                    // Offsets must not go backwards; for example, 42000 followed by 41500 is
                    // reported.
                    if (offset < prevAudioStreamState.positionMillis) {
                        reportValidationError(IAudioPlayerStateValidator.ValidationError.WRONG_EVENT_OFFSET,
                            "Offset decreased from ${prevAudioStreamState.positionMillis} to $offset in event $event")
                    } else if ((prevState == AudioPlayerState.Paused || prevState == AudioPlayerState.Stopped) &&
                        offset != prevAudioStreamState.positionMillis) {
                        // After a Paused or Stopped state, the next event must repeat the stored
                        // position exactly; for example, paused at 60000 means the resume must
                        // report 60000.
                        reportValidationError(IAudioPlayerStateValidator.ValidationError.WRONG_EVENT_OFFSET,
                            "Offset of the previous $prevState state (${prevAudioStreamState.positionMillis}) " +
                                "was not repeated in the subsequent event: $event")
                    }
                }
            }
        } else if (event.event !in ITEM_INDEPENDENT_EVENTS) {
            // Only PlaybackQueueCleared and PlaybackStopped may omit the offset.
            reportValidationError(IAudioPlayerStateValidator.ValidationError.WRONG_EVENT_OFFSET,
                "Event has no offset: $event")
        }

        // The whole-track checks run only when the PLAY directive for the token is known.
        if (event.event == AudioPlayerEvent.PLAYBACK_FINISHED && playDirective != null) {
            validatePlaybackFinished(playDirective, event)
        }
    }

    /** Reports timeouts of missing events. */
    private fun checkExpectedEvents(now: Long) {
        // An expectation times out only when strictly more than its timeout has passed. Example:
        // one made at time 0 with timeout 20000 is reported at 20001 but not at 20000.
        synchronized(expectedEvents) {
            expectedEvents.removeAll { expectedEvent ->
                if (now - expectedEvent.timestamp > expectedEvent.timeout) {
                    reportValidationError(IAudioPlayerStateValidator.ValidationError.EVENT_MISSING,
                        "Did not receive event ${expectedEvent.eventType}! " +
                            "Was expected at ${formatDate(expectedEvent.timestamp)}")
                    true
                } else {
                    false
                }
            }
        }
    }

    /** Registers an event that must be received within the given timeout. */
    private fun expectEvent(
        eventType: AudioPlayerEvent,
        currentTimeMillis: Long,
        timeout: Long = DEFAULT_MAX_EVENT_DELAY_MS
    ) {
        // The timestamp stored here is when the event became expected, and the deadline is
        // measured from it. The timeout defaults to DEFAULT_MAX_EVENT_DELAY_MS.
        synchronized(expectedEvents) {
            expectedEvents.add(EventExpectation(eventType, currentTimeMillis, timeout))
        }
    }

    private fun expectStopEventIfPlaying(currentTimeMillis: Long) {
        if (isPlayingStream()) {
            expectEvent(AudioPlayerEvent.PLAYBACK_STOPPED, currentTimeMillis)
        }
    }

    /**
     * Creates a new formatter on each call, in the default time zone, so no formatter instance is
     * shared between threads.
     */
    fun formatDate(timeMillis: Long) =
        SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(timeMillis))

    /**
     * Playing, Paused and BufferUnderrun count as an active stream, so a stop is expected in each
     * of them.
     */
    private fun isPlayingStream(): Boolean =
        when (currentState) {
            AudioPlayerState.Playing,
            AudioPlayerState.Paused,
            AudioPlayerState.BufferUnderrun -> true

            else -> false
        }

    /** Determines the state the player is assumed to be in after an unexpected event. */
    private fun recoverStateForEvent(event: AudioPlayerEventRequest): AudioPlayerState {
        // The when covers every AudioPlayerEvent value, so adding a new event type requires a
        // branch here.
        return when (event.event) {
            AudioPlayerEvent.PLAYBACK_STARTED,
            AudioPlayerEvent.PLAYBACK_RESUMED,
            AudioPlayerEvent.PLAYBACK_STUTTER_FINISHED,
            AudioPlayerEvent.PROGRESS_REPORT_DELAY_ELAPSED,
            AudioPlayerEvent.PROGRESS_REPORT_INTERVAL_ELAPSED,
            AudioPlayerEvent.PLAYBACK_NEARLY_FINISHED -> {
                AudioPlayerState.Playing
            }
            AudioPlayerEvent.PLAYBACK_STUTTER_STARTED -> AudioPlayerState.BufferUnderrun
            AudioPlayerEvent.PLAYBACK_PAUSED -> AudioPlayerState.Paused
            AudioPlayerEvent.PLAYBACK_STOPPED,
            AudioPlayerEvent.PLAYBACK_FAILED,
            AudioPlayerEvent.PLAYBACK_QUEUE_CLEARED -> AudioPlayerState.Stopped
            AudioPlayerEvent.PLAYBACK_FINISHED -> AudioPlayerState.Finished
        }
    }

    private fun satisfyEventExpectation(event: AudioPlayerEventRequest, now: Long): Boolean {
        synchronized(expectedEvents) {
            // find returns the oldest matching expectation, and only that one is removed, so two
            // expected QueueCleared events need two QueueCleared events to satisfy them.
            val expectedEvent = expectedEvents.find { expectedEvent ->
                expectedEvent.eventType == event.event
            }

            if (expectedEvent != null) {
                expectedEvents.remove(expectedEvent)
                // Lateness is measured against DEFAULT_MAX_EVENT_DELAY_MS, not against the
                // expectation's own timeout. The match is found before the timeout sweep below, so
                // a late event is reported as late rather than as missing.
                if (now - expectedEvent.timestamp > DEFAULT_MAX_EVENT_DELAY_MS) {
                    reportValidationError(IAudioPlayerStateValidator.ValidationError.EVENT_MISSING,
                        "Received expected event ${expectedEvent.eventType} very late; " +
                            "was expected at ${formatDate(expectedEvent.timestamp)}")
                }
            }

            // Also report the expectations that have timed out meanwhile.
            checkExpectedEvents(now)
            return expectedEvent != null
        }
    }

    /**
     * offsetDelayMillis is wall time since the stream started, minus offset progress, paused time,
     * buffered time and queue delay. Example: started at 0 with offset 0, then 10000 ms later
     * offset 9800 with queueDelay 50 and no pauses gives 10000 - 9800 - 50 = 150.
     */
    private fun updateAudioStreamState(event: AudioPlayerEventRequest, now: Long, queueDelay: Long) {
        // Events without a token leave the snapshot untouched.
        val eventToken = event.token ?: return
        val prevState = audioStreamState
        // currentState has not yet been moved by this event, so it tells what the player was doing
        // during the elapsed interval.
        val stateBeforeEvent = currentState
        audioStreamState =
            if (prevState != null && prevState.id == eventToken && event.event != AudioPlayerEvent.PLAYBACK_STARTED) {
                val timeDelta = now - prevState.lastUpdateTimestamp
                var bufferedMillis = prevState.bufferedMillis
                var pausedMillis = prevState.pausedMillis
                var delayedMillis = prevState.offsetDelayMillis

                // The whole interval since the last update counts as paused or buffering time; in
                // those two cases the offset delay keeps its previous value.
                if (stateBeforeEvent == AudioPlayerState.Paused) {
                    pausedMillis += timeDelta
                } else if (stateBeforeEvent == AudioPlayerState.BufferUnderrun) {
                    bufferedMillis += timeDelta
                } else if (event.offset != null) {
                    // The progress is measured from the offset at which the stream started, not
                    // from zero.
                    val timeOffset = event.offset - prevState.startOffset
                    delayedMillis = now - prevState.startedTimestamp - timeOffset -
                        pausedMillis - bufferedMillis - queueDelay
                }

                AudioStreamState(eventToken, prevState.startOffset, prevState.startedTimestamp,
                    event.offset, now,
                    bufferedMillis,
                    pausedMillis,
                    delayedMillis)
            } else {
                // Start another stream
                AudioStreamState(eventToken, event.offset ?: 0L, now, event.offset, now, 0, 0, 0)
            }
    }

    /** Checks that the given event was sent exactly [times] times for the current track and returns those events. */
    private fun validateEventsSent(eventType: AudioPlayerEvent, times: Int): List<AudioPlayerEventRequest> {
        // Counts every event of that type in streamEvents, regardless of its token.
        val sentEvents = streamEvents
            .filter { e -> e.event == eventType }
        val count = sentEvents.size
        if (count < times) {
            reportValidationError(IAudioPlayerStateValidator.ValidationError.EVENT_MISSING,
                "Missing event $eventType. It was sent $count times during this track.")
        } else if (count > times) {
            reportValidationError(IAudioPlayerStateValidator.ValidationError.UNEXPECTED_EVENT,
                "Event $eventType was sent too often (expected $times events): $sentEvents")
        }
        return sentEvents
    }

    /**
     * Searches for all corresponding [AudioPlayerEvent.PROGRESS_REPORT_INTERVAL_ELAPSED] events based
     * on the progressReportIntervalInMilliseconds and makes sure they have been sent at the correct expected offset
     * after the creation of the track started.
     *
     * @param audioItem the [AudioItem] from the playDirective where the progressReportIntervalInMilliseconds is set
     * @param progressReportIntervalMs the duration of the progress report interval when these events should be sent
     * @param endPosition the end of the track and therefore the limit of the offsets that are checked
     */
    private fun validateProgressReportIntervalReceived(
        audioItem: AudioItem, progressReportIntervalMs: Long, endPosition: Long
    ) {
        // until excludes endPosition. Example: interval 30000 and end 95000 check 30000, 60000 and
        // 90000; with an item offset of 45000, the point 30000 is skipped.
        for (intervalMs in (progressReportIntervalMs until endPosition).step(progressReportIntervalMs)) {
            if (intervalMs < audioItem.offset) {
                continue
            }
            // Any matching event within one second of the point counts, and extra reports near the
            // same point are not reported.
            val progressEvents = streamEvents
                .filter { e -> e.event == AudioPlayerEvent.PROGRESS_REPORT_INTERVAL_ELAPSED &&
                    e.token == audioItem.token && e.offset != null &&
                    abs(e.offset - intervalMs) <= 1000
                }
            if (progressEvents.isEmpty()) {
                reportValidationError(IAudioPlayerStateValidator.ValidationError.EVENT_MISSING,
                    "Had not received a progress interval report at $intervalMs")
            }
        }
    }

    /**
     * Logs the error and forwards it to the validator callback, if one is set.
     */
    override fun reportValidationError(validationErrorType: IAudioPlayerStateValidator.ValidationError, errorMessage: String) {
        logger.error("$validationErrorType: $errorMessage")
        // Errors reach the callback only when one is set; they are always logged.
        validatorCallback?.onValidationError(validationErrorType, errorMessage)
    }
}
