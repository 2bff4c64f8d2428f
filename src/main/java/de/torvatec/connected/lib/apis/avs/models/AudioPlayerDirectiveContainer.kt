/*
 * The answer of AVS to a payload fetch or an event: the audio-player directives to run, possibly none.
 */
package de.torvatec.connected.lib.apis.avs.models

import com.google.gson.annotations.SerializedName
import de.torvatec.connected.lib.alexa_in_car.directives.AvsAudioPlayerDirective

data class AudioPlayerDirectiveContainer(
    @SerializedName("directives") val directives: List<AvsAudioPlayerDirective> = emptyList()
)
