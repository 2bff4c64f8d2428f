/*
 * The AVS AudioPlayer events the library reports; eventName and the JSON values are the AVS names.
 */
package de.torvatec.connected.lib.alexa_in_car.events

import com.google.gson.annotations.SerializedName

/**
 * Gson maps each constant by its SerializedName, while eventName is the string other code
 * compares, as HostAvsApi.eventNames does, so the two must be changed together.
 */
enum class AudioPlayerEvent(val eventName: String) {
    @SerializedName("PlaybackStarted") PLAYBACK_STARTED("PlaybackStarted"),
    @SerializedName("PlaybackNearlyFinished") PLAYBACK_NEARLY_FINISHED("PlaybackNearlyFinished"),
    @SerializedName("ProgressReportDelayElapsed") PROGRESS_REPORT_DELAY_ELAPSED("ProgressReportDelayElapsed"),
    @SerializedName("ProgressReportIntervalElapsed") PROGRESS_REPORT_INTERVAL_ELAPSED("ProgressReportIntervalElapsed"),
    @SerializedName("PlaybackStutterStarted") PLAYBACK_STUTTER_STARTED("PlaybackStutterStarted"),
    @SerializedName("PlaybackStutterFinished") PLAYBACK_STUTTER_FINISHED("PlaybackStutterFinished"),
    @SerializedName("PlaybackFinished") PLAYBACK_FINISHED("PlaybackFinished"),
    /**
     * AudioPlayerState.onEvent moves to Stopped on this event from every state.
     */
    @SerializedName("PlaybackFailed") PLAYBACK_FAILED("PlaybackFailed"),
    @SerializedName("PlaybackStopped") PLAYBACK_STOPPED("PlaybackStopped"),
    @SerializedName("PlaybackPaused") PLAYBACK_PAUSED("PlaybackPaused"),
    @SerializedName("PlaybackResumed") PLAYBACK_RESUMED("PlaybackResumed"),
    /**
     * AudioPlayerState.onEvent keeps the current state for this event, so it is accepted in every
     * state.
     */
    @SerializedName("PlaybackQueueCleared") PLAYBACK_QUEUE_CLEARED("PlaybackQueueCleared")
}
