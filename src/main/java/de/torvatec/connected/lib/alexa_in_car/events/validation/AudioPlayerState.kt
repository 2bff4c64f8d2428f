/*
 * The AVS AudioPlayer state machine as seen through the events the device sends: onEvent gives the
 * state an event leads to, or throws UnexpectedEventError if the event cannot happen in this state.
 * PlaybackQueueCleared leaves the state as it is and PlaybackFailed stops from any state.
 */
package de.torvatec.connected.lib.alexa_in_car.events.validation

import de.torvatec.connected.lib.alexa_in_car.events.AudioPlayerEvent
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerEventRequest

enum class AudioPlayerState {
    Idle, Playing, Paused, BufferUnderrun, Stopped, Finished;

    fun onEvent(event: AudioPlayerEventRequest): AudioPlayerState =
        when (event.event) {
            AudioPlayerEvent.PLAYBACK_QUEUE_CLEARED -> this
            AudioPlayerEvent.PLAYBACK_FAILED -> Stopped
            else -> next(event.event)
        } ?: throw IAudioPlayerStateValidator.UnexpectedEventError(this, event)

    private fun next(event: AudioPlayerEvent): AudioPlayerState? =
        when (this) {
            Idle, Stopped, Finished -> if (event == AudioPlayerEvent.PLAYBACK_STARTED) Playing else null
            Playing -> when (event) {
                AudioPlayerEvent.PROGRESS_REPORT_DELAY_ELAPSED,
                AudioPlayerEvent.PROGRESS_REPORT_INTERVAL_ELAPSED,
                AudioPlayerEvent.PLAYBACK_NEARLY_FINISHED -> Playing
                AudioPlayerEvent.PLAYBACK_STUTTER_STARTED -> BufferUnderrun
                AudioPlayerEvent.PLAYBACK_PAUSED -> Paused
                AudioPlayerEvent.PLAYBACK_STOPPED -> Stopped
                AudioPlayerEvent.PLAYBACK_FINISHED -> Finished
                else -> null
            }
            BufferUnderrun -> when (event) {
                AudioPlayerEvent.PLAYBACK_STUTTER_FINISHED -> Playing
                AudioPlayerEvent.PLAYBACK_STOPPED -> Stopped
                else -> null
            }
            Paused -> when (event) {
                AudioPlayerEvent.PLAYBACK_RESUMED -> Playing
                AudioPlayerEvent.PLAYBACK_STOPPED -> Stopped
                else -> null
            }
        }
}
