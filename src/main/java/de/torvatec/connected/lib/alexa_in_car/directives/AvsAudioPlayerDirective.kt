/*
 * Models one audio-player directive. The c_2-keyed fields carry the name, behavior, provider,
 * request id, audio item and metadata. directivePayloadId and executesPreparedDirective have no
 * c_2 key. Only name lacks a default, so it must always be passed, even as null. provider is the
 * only field with a non-null default.
 */
package de.torvatec.connected.lib.alexa_in_car.directives

import de.torvatec.connected.lib.apis.avs.models.AudioItem
import de.torvatec.connected.lib.apis.avs.models.AudioMetadata
import h.k.d.y.c_2

data class AvsAudioPlayerDirective (
    @c_2("directiveName") val name: DirectiveName?,
    @c_2("directiveBehavior") val behavior: DirectiveBehavior? = null,
    @c_2("provider") val provider: String = "AMAZON",
    @c_2("dialogRequestId") val dialogRequestId: String? = null,

    @c_2("audioItem") val audioItem: AudioItem? = null,
    @c_2("audioMetadata") val audioMetadata: AudioMetadata? = null,
    override val directivePayloadId: DirectivePayloadId? = null,
    val executesPreparedDirective: Boolean = false
 )  : AvsDirective {
    /**
     * Prints all eight properties, including the two without c_2 keys, so a logged directive shows
     * its payload id and whether it executes a prepared directive.
     */
    override fun toString(): String {
        return "AvsAudioPlayerDirective(" +
                "name=$name, " +
                "behavior=$behavior, " +
                "provider=$provider, " +
                "dialogRequestId=$dialogRequestId, " +
                "audioItem=$audioItem, " +
                "audioMetadata=$audioMetadata, " +
                "directivePayloadId=$directivePayloadId, " +
                "executesPreparedDirective=$executesPreparedDirective" +
                ")"
    }
}
