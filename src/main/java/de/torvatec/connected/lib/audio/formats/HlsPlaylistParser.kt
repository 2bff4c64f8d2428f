/*
 * Recognises HLS playlists by an .m3u or .m3u8 path suffix or an M3U-family MIME subtype, the same
 * test the M3U parser uses, and marks the given stream as HLS.
 */
package de.torvatec.connected.lib.audio.formats

import android.net.Uri
import okhttp3.MediaType
import java.io.IOException

class HlsPlaylistParser : IPlaylistParser {

    override val playlistTypeName = "HLS"

    override fun match(urlPath: String, contentType: MediaType?) =
        M3uPlaylistParser.isM3uSuffix(urlPath) || contentType != null && M3uPlaylistParser.isM3uMime(contentType)

    @Throws(IOException::class)
    override fun parse(input: IPlaylistParser.Input, streamInformation: StreamInformation): List<StreamInformation> {
        val uri = Uri.parse(streamInformation.url.toString())
        // The parser's result is not kept; the stream returned is the input copied with only its
        // type changed.
        com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser().parse(uri, input.inputStream)
        return listOf(streamInformation.copy(streamType = StreamInformation.StreamType.HLS))
    }
}
