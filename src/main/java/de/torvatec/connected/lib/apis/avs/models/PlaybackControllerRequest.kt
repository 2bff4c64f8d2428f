/*
 * A PlaybackController event for AVS: the command the user issued, with the token, position and id
 * of the item playing at that moment.
 */
package de.torvatec.connected.lib.apis.avs.models

import com.google.gson.annotations.SerializedName
import de.torvatec.connected.lib.alexa_in_car.events.AvsEventRequest

data class PlaybackControllerRequest(
    @SerializedName("event") val event: PlaybackControllerEvent,
    @SerializedName("token") val token: String? = null,
    @SerializedName("offsetInMilliseconds") val offset: Long? = null,
    @SerializedName("audioItemId") override val playerItemId: String? = null
) : AvsEventRequest {
    override val eventName: String
        get() = event.eventName
}
