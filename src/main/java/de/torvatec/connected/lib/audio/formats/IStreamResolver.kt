/*
 * Turns an audio URL into the streams it stands for, parsing playlists unless told not to.
 */
package de.torvatec.connected.lib.audio.formats

import java.io.IOException
import java.net.URL

interface IStreamResolver {
    @Throws(IOException::class)
    fun resolveStreamsFromUrl(url: URL, resolvePlaylist: Boolean = true): List<StreamInformation>
}
