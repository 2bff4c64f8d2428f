/*
 * Parsed PLS playlist: entries in number order, with title and length optional.
 */
package de.torvatec.connected.lib.audio.formats

class PlsPlaylist(val entries: List<Entry>) {
    data class Entry(
        val file: String,
        val title: String?,
        val length: Int?,
    )
}
