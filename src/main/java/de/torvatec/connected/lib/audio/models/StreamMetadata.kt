/*
 * Holds key-value tags read from an audio stream plus an optional cover image, and merges newer
 * metadata into itself. Each merge reports whether any tag or the image changed.
 */
package de.torvatec.connected.lib.audio.models

import android.graphics.Bitmap


/**
 * Represents Audio Stream metadata
 * @property data Map that represents metadata received from the stream.
 * @property coverImage Bitmap That represents the cover image of the album
 * see available publicly Tags [Tag]
 */
class StreamMetadata(val data: MutableMap<String, String> = mutableMapOf(), var coverImage: Bitmap? = null) {

    /**
     * Represents metadata key codes.
     */
    companion object Tag {
        const val ICY_TITLE = "StreamTitle"
        const val ID3_TITLE = "TIT2"
        const val ID3_PERFORMER = "TPE1"
        const val ID3_BAND = "TPE2"
        const val ID3_ALBUM = "TALB"
    }

    /**
     * Describes the data and whether a cover image is present
     */
    override fun toString(): String {
        // Logs only whether a cover image exists, not the bitmap.
        return StringBuilder("StreamMetadata(data=").append(data).append(", coverImage=").append(coverImage != null).append(')').toString()
    }

    /**
     * Only adds or overwrites keys, and keys absent from newMetadata are kept. Example: merging
     * {TIT2=A} into {TIT2=B} returns true, and merging it into {TIT2=A} returns false.
     */
    private fun mergeMaps(metadata: MutableMap<String, String>, newMetadata: Map<String, String>): Boolean {
        var hasChanges = false
        for ((key, value) in newMetadata) {
            if (metadata[key] != value) {
                metadata[key] = value
                hasChanges = true
            }
        }
        return hasChanges
    }

    fun updateWith(newMetadata: StreamMetadata): Boolean {
        var hasChanges = false
        // A null image in newMetadata replaces an existing one, so an update can clear the cover.
        if (coverImage != newMetadata.coverImage) {
            hasChanges = true
            coverImage = newMetadata.coverImage
        }
        // mergeMaps is called first, so the tags are always merged, even when the image already
        // changed.
        return mergeMaps(data, newMetadata.data) || hasChanges
    }
}
