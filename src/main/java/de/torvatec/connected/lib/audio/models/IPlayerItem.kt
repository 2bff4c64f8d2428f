/*
 * One entry of the player's playlist: the stream to play, where to start, which skip buttons it
 * allows, and the metadata and cover image the player attaches to it once they are known.
 */
package de.torvatec.connected.lib.audio.models

import android.graphics.Bitmap

interface IPlayerItem {
    val id: String?
    val token: String
    val streamUri: String
    val offsetInMs: Long
    val prevTrackEnabled: Boolean
    val nextTrackEnabled: Boolean
    /** True when next and previous move through the local playlist instead of asking AVS. */
    val playbackManagedLocally: Boolean
    var audioMetadata: IAudioMetadata?
    var coverImage: Bitmap?
}
