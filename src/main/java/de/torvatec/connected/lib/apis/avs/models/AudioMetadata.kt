/*
 * What a RenderPlayerInfo directive says about an audio item: titles, artist, cover URL, length and
 * provider, keyed by the id of the item it belongs to.
 */
package de.torvatec.connected.lib.apis.avs.models

import com.google.gson.annotations.SerializedName
import de.torvatec.connected.lib.audio.models.IAudioMetadata

data class AudioMetadata(
    @SerializedName("audioItemId") override val audioItemId: String,
    @SerializedName("songTitle") override val songTitle: String? = null,
    @SerializedName("artist") override val artist: String? = null,
    @SerializedName("albumTitle") override val albumTitle: String? = null,
    @SerializedName("albumCoverUrl") override val albumCoverUrl: String? = null,
    @SerializedName("mediaLengthInMilliseconds") override val mediaLengthInMillis: Long? = null,
    @SerializedName("provider") override val provider: String? = null
) : IAudioMetadata
