/*
 * The AVS connection, supplied by the library's caller: fetches the directives behind a payload id
 * from the car and forwards AudioPlayer and PlaybackController events, each answered with the
 * directives AVS sends back (possibly none).
 */
package de.torvatec.connected.lib.apis.avs

import de.torvatec.connected.lib.apis.avs.models.AudioPlayerDirectiveContainer
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerEventRequest
import de.torvatec.connected.lib.apis.avs.models.PlaybackControllerRequest
import io.reactivex.Single

interface IAvsApi {
    fun fetchDirectiveForPayloadId(payloadId: String): Single<AudioPlayerDirectiveContainer>

    fun forwardAudioPlayerEvent(request: AudioPlayerEventRequest): Single<AudioPlayerDirectiveContainer>

    fun forwardPlaybackControllerEvent(request: PlaybackControllerRequest): Single<AudioPlayerDirectiveContainer>
}
