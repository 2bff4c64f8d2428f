/*
 * A playlist entry made from an AVS AudioItem. Skipping is always offered and always goes through
 * AVS, which answers with the next PLAY directive.
 */
package de.torvatec.connected.lib.audio.models

import android.graphics.Bitmap
import de.torvatec.connected.lib.apis.avs.models.AudioItem

class IpaPlayerItem(val audioItem: AudioItem) : IPlayerItem {
    override val id: String? get() = audioItem.id
    override val token: String get() = audioItem.token
    override val streamUri: String get() = audioItem.url
    override val offsetInMs: Long get() = audioItem.offset
    override val prevTrackEnabled: Boolean = true
    override val nextTrackEnabled: Boolean = true
    override val playbackManagedLocally: Boolean = false
    override var audioMetadata: IAudioMetadata? = null
    override var coverImage: Bitmap? = null

    override fun toString(): String = "IpaPlayerItem(audioItem=$audioItem, audioMetadata=$audioMetadata)"
}
