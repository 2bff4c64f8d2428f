/*
 * An AudioPlayer event for AVS: what happened, to which item (token and id), at which offset, and
 * the error, stutter duration or triggering directive where the event has one.
 */
package de.torvatec.connected.lib.apis.avs.models

import com.google.gson.annotations.SerializedName
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveName
import de.torvatec.connected.lib.alexa_in_car.events.AudioPlayerEvent
import de.torvatec.connected.lib.alexa_in_car.events.AvsEventRequest
import de.torvatec.connected.lib.util.kotlin_extensions.millisAsDuration

data class AudioPlayerEventRequest(
    @SerializedName("event") val event: AudioPlayerEvent,
    @SerializedName("token") val token: String? = null,
    @SerializedName("errorType") val errorType: AudioPlayerErrorType? = null,
    @SerializedName("offsetInMilliseconds") val offset: Long? = null,
    @SerializedName("stutterDurationInMilliseconds") val stutterDuration: Long? = null,
    @SerializedName("triggeredByDirective") val triggeredByDirective: DirectiveName? = null,
    @SerializedName("audioItemId") override val playerItemId: String? = null
) : AvsEventRequest {
    override val eventName: String
        get() = event.eventName

    /** The offset as mm:ss.mmm, or "-" without one, for log and validation messages. */
    val formattedOffset: String
        get() = offset.millisAsDuration()
}
