/*
 * Models one audio-player directive. The SerializedName-keyed fields carry the name, behavior, provider,
 * request id, audio item and metadata. directivePayloadId and executesPreparedDirective have no
 * SerializedName key. Only name lacks a default, so it must always be passed, even as null. provider is the
 * only field with a non-null default.
 */
package de.torvatec.connected.lib.alexa_in_car.directives

import de.torvatec.connected.lib.apis.avs.models.AudioItem
import de.torvatec.connected.lib.apis.avs.models.AudioMetadata
import com.google.gson.annotations.SerializedName

data class AvsAudioPlayerDirective (
    @SerializedName("directiveName") val name: DirectiveName?,
    @SerializedName("directiveBehavior") val behavior: DirectiveBehavior? = null,
    @SerializedName("provider") val provider: String = "AMAZON",
    @SerializedName("dialogRequestId") val dialogRequestId: String? = null,

    @SerializedName("audioItem") val audioItem: AudioItem? = null,
    @SerializedName("audioMetadata") val audioMetadata: AudioMetadata? = null,
    override val directivePayloadId: DirectivePayloadId? = null,
    val executesPreparedDirective: Boolean = false
 )  : AvsDirective {
    /**
     * Prints all eight properties, including the two without SerializedName keys, so a logged directive shows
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
