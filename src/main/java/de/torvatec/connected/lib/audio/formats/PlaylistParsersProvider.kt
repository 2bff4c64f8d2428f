/*
 * Returns, in list order, each parser whose match accepts the path or Content-Type; since HLS and
 * M3U share one test, an .m3u8 path yields both, HLS first.
 */
package de.torvatec.connected.lib.audio.formats

import okhttp3.MediaType

class PlaylistParsersProvider : IPlaylistParsersProvider {

    private val playlistParsers = listOf(
        HlsPlaylistParser(),
        M3uPlaylistParser(),
        PlsPlaylistParser(),
    )

    override fun findSuitableParsers(urlPath: String, contentType: MediaType?): List<IPlaylistParser> =
        playlistParsers.filter { it.match(urlPath, contentType) }
}
