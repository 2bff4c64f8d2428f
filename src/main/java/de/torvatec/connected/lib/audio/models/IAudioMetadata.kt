/*
 * What is known about one audio item for display: titles, artist, cover URL, length and provider,
 * keyed by the item's id.
 */
package de.torvatec.connected.lib.audio.models

interface IAudioMetadata {
    val audioItemId: String
    val songTitle: String?
    val artist: String?
    val albumTitle: String?
    val albumCoverUrl: String?
    val mediaLengthInMillis: Long?
    val provider: String?
}
