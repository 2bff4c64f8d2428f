/*
 * Turns an audio URL into a list of playable stream descriptions. URLs whose file part names a
 * known media extension are returned as direct streams without any request. Any other URL is
 * fetched once, and the response is then either taken as a direct stream or peeked and offered to
 * suitable playlist parsers. A parsed playlist with several entries is trimmed so that it starts
 * at the first entry that can itself be fetched.
 */
package de.torvatec.connected.lib.audio.formats

import de.torvatec.connected.lib.audio.formats.StreamInformation.StreamType
import de.torvatec.connected.lib.audio.player.HttpErrorCodeException
import de.torvatec.connected.lib.logging.Loggers
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.net.URL
import java.util.Locale

class StreamResolver(private val httpCallFactory: Call.Factory, private val playlistParsersProvider: IPlaylistParsersProvider) :
        IStreamResolver {

    private companion object {
        private const val MAX_PLAYLIST_SIZE = 16_777_216L // 16 MiB
        private val STANDALONE_FORMATS_SUPPORTED = listOf(".mp3", ".m4a", ".mp4", ".fmp4", ".webm", ".mkv", ".ogg", ".wav", ".flv", ".amr")

        private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)
    }

    /**
     * Exposes a response to parsers. Each property access calls peekBody again, so the byte stream
     * and the reader each start at the beginning of at most MAX_PLAYLIST_SIZE bytes without
     * consuming the response, and several parsers can read the same data in turn.
     */
    private class HttpResponseInput(val response: Response) : IPlaylistParser.Input {
        private val responseBody: ResponseBody
            @Throws(IOException::class)
            get() = response.peekBody(MAX_PLAYLIST_SIZE)

        override val inputStream: InputStream
            @Throws(IOException::class)
            get() = responseBody.byteStream()

        @get:Throws(IOException::class)
        override val reader: Reader get() = responseBody.charStream()
    }

    /**
     * Parsing must finish before the response is closed, because the input peeks it. If no parser
     * matches, the URL is treated as a direct stream, and a single entry is returned unchanged.
     * Zero or several entries go through startListWithFirstPlayableStream, so an empty playlist
     * yields an empty list.
     */
    private fun resolvePlaylist(response: Response, streamInformation: StreamInformation): List<StreamInformation> {
        val parsedItems = parsePlaylist(streamInformation, response)
        response.close()

        return if (parsedItems == null) {
            logger.warn(StringBuilder("Assuming that ").append(streamInformation.url).append(" is a stream").toString())
            listOf(streamInformation.copy(streamType = StreamType.DIRECT))
        } else if (parsedItems.size == 1) {
            parsedItems.also {
                val stream = it.first()
                logger.debug(StringBuilder("Checking resulted in one stream of type ").append(stream.streamType).append(": ").append(stream.url).toString())
            }
        } else {
            startListWithFirstPlayableStream(parsedItems).also {
                val skipped = parsedItems.size - it.size
                if (it.isNotEmpty()) {
                    logger.debug("Skipping first $skipped items of list that could not be loaded")
                }
            }
        }
    }

    /**
     * Probes entries in order without playlist parsing and returns the tail that starts at the
     * first entry that resolves, with that entry replaced by its resolved description. Example:
     * for entries A, B and C where A throws and B resolves, the result is [resolved B, C]. Empty
     * when every entry fails.
     */
    private fun startListWithFirstPlayableStream(playlistStreams: List<StreamInformation>): List<StreamInformation> {
        playlistStreams.forEachIndexed { index, streamInfo ->
            try {
                val resolvedStreams: List<StreamInformation> = resolveStreamsFromUrl(streamInfo.url, false)
                if (resolvedStreams.isNotEmpty()) {
                    return playlistStreams.subList(index, playlistStreams.size).toMutableList().apply {
                        if (resolvedStreams.size == 1) {
                            this[0] = resolvedStreams[0]
                        }
                    }
                }
            } catch (t: Exception) {
                logger.error(StringBuilder("Could not resolve stream at ").append(streamInfo.url).toString(), t)
            }
        }
        logger.info(StringBuilder("None of the ").append(playlistStreams.size).append(" entries of the playlist is reachable").toString())
        return emptyList()
    }

    /**
     * Tries the parsers the provider picks for the URL path and content type, in order. The first
     * that returns without throwing decides the result. Returns null when there are no parsers or
     * all of them throw.
     */
    private fun parsePlaylist(streamInformation: StreamInformation, response: Response): List<StreamInformation>? {
        val parsers = playlistParsersProvider.findSuitableParsers(streamInformation.url.path, streamInformation.contentType)
        val httpInput = HttpResponseInput(response)

        parsers.forEach { parser ->
            try {
                return parser.parse(httpInput, streamInformation).also {
                    logger.info("Resolved ${it.size} streams from playlist of type ${parser.playlistTypeName}")
                }
            } catch (ex: Exception) {
                logger.debug(StringBuilder("Could not parse the content as a ").append(parser.playlistTypeName).append(" playlist: ").append(ex.message).toString())
            }
        }

        return null
    }

    /**
     * Looks for any listed extension as a substring of the lowercased file part, path plus query;
     * for example, /live/Radio.MP3?x=1 matches .mp3. Locale.US keeps the lowercasing independent
     * of the device locale.
     */
    private fun isDirectStreamUrl(url: URL) = STANDALONE_FORMATS_SUPPORTED.any { url.file.toLowerCase(Locale.US).contains(it) }

    @Throws(IOException::class)
    override fun resolveStreamsFromUrl(url: URL, resolvePlaylist: Boolean): List<StreamInformation> {
        if (isDirectStreamUrl(url)) {
            logger.info("Resolved as a direct stream based on the URL: $url")
            return listOf(StreamInformation(null, url, StreamType.DIRECT))
        }

        logger.info("Resolving streams from url: $url")
        val request = Request.Builder().url(url).build()
        val httpResponse = httpCallFactory.newCall(request).execute()

        if (!httpResponse.isSuccessful) {
            httpResponse.close()
            throw HttpErrorCodeException(httpResponse.code(), httpResponse.message(), url.toString())
        }

        val rawStream: ResponseBody = httpResponse.body() ?: throw IOException("HTTP response has no body")
        val contentType: MediaType? = rawStream.contentType()
        val streamInformation = StreamInformation(contentType, url, StreamType.UNRESOLVED)

        return if (resolvePlaylist) {
            resolvePlaylist(httpResponse, streamInformation)
        } else {
            rawStream.close()
            listOf(streamInformation.copy(streamType = StreamType.DIRECT))
        }
    }
}
