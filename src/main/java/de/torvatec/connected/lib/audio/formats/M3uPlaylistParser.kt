/*
 * Reads a plain M3U playlist line by line into unresolved streams, one per URL line, and holds the
 * suffix and MIME tests that the HLS parser reuses.
 */
package de.torvatec.connected.lib.audio.formats

import okhttp3.MediaType
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

/**
 * M3U playlist parser.
 */
class M3uPlaylistParser : IPlaylistParser {

    override val playlistTypeName = "M3U"

    override fun match(urlPath: String, contentType: MediaType?) =
        isM3uSuffix(urlPath) ||
                contentType != null && isM3uMime(contentType)

    @Throws(IOException::class)
    override fun parse(input: IPlaylistParser.Input, streamInformation: StreamInformation): List<StreamInformation> {
        return input.reader.readLines()
            .mapNotNull {
                // Lines starting with # are comments or directives such as #EXTINF and are
                // dropped.
                if (it.startsWith("#")) {
                    null
                } else {
                    try {
                        // Relative entries and other lines that aren't absolute URLs fail here and
                        // are left out, so the result may be empty.
                        StreamInformation(contentType = null,
                            url = URL(it),
                            streamType = StreamInformation.StreamType.UNRESOLVED)
                    } catch (e: MalformedURLException) {
                        null // skipping malformed entries
                    }
                }
            }
    }

    companion object {
        private val hlsMimeSubtypes = setOf("vnd.apple.mpegurl",
            "vnd.apple.mpegurl.audio",
            "x-mpegurl", "mpegurl", "m3u", "m3u8", "hls")

        /**
         * Only the subtype is compared, ignoring case, so audio/x-mpegurl and
         * application/x-mpegurl both match.
         */
        fun isM3uMime(contentType: MediaType) =
            contentType.subtype().lowercase() in hlsMimeSubtypes

        fun isM3uSuffix(path: String) =
            path.endsWith(".m3u", ignoreCase = true) || path.endsWith(".m3u8", ignoreCase = true)
    }
}
