/*
 * Checks the AudioPlayer directives received and the events sent for them against each other and
 * reports every deviation, as a ValidationError with a message, to the callback if one is set.
 */
package de.torvatec.connected.lib.alexa_in_car.events.validation

import de.torvatec.connected.lib.alexa_in_car.directives.AvsAudioPlayerDirective
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerEventRequest

interface IAudioPlayerStateValidator {

    enum class ValidationError {
        BAD_DIRECTIVE_RECEIVED,
        PREVIOUS_TOKEN_MISMATCH,
        EVENT_MISSING,
        UNEXPECTED_EVENT,
        WRONG_EVENT_TOKEN,
        WRONG_EVENT_OFFSET
    }

    interface ValidatorCallback {
        fun onValidationError(validationError: ValidationError, errorMessage: String)
    }

    /** Thrown by [AudioPlayerState.onEvent] for an event that cannot happen in that state. */
    class UnexpectedEventError(state: AudioPlayerState, event: AudioPlayerEventRequest) :
        IllegalStateException("Event ${event.event} is not expected in state $state")

    var validatorCallback: ValidatorCallback?

    fun onDirective(directive: AvsAudioPlayerDirective)

    /** [originalCreationMillis] is when the event was first scheduled, before any queueing or retries. */
    fun onEvent(event: AudioPlayerEventRequest, originalCreationMillis: Long)

    fun reportValidationError(validationErrorType: ValidationError, errorMessage: String)
}
