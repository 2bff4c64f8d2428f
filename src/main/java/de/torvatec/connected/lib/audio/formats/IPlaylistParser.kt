/*
 * Contract shared by the playlist parsers: a provider asks each one through match whether a URL
 * path or Content-Type fits it, and the matching ones turn the server's response body into a list
 * of streams.
 */
package de.torvatec.connected.lib.audio.formats

import okhttp3.MediaType
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.text.ParseException

interface IPlaylistParser {
    /**
     * Human-readable playlist type to identify in the logs
     */
    val playlistTypeName: String

    /**
     * Check if the playlist parser is capable of parsing a playlist
     * based on the URL and a response Content-Type
     * header from the server. One usage would be to fallback when URL doesn't have
     * a particular extension (such as .pls or .m3u).
     *
     * @param urlPath a URL path to the playlist, without a query portion
     * @param contentType the Content-Type header from the server, if it was transmitted.
     */
    fun match(urlPath: String, contentType: MediaType?): Boolean

    /**
     * Parses a playlist and returns a list of found streams
     *
     * @param input the input wrapper to read contents of the stream
     * @param streamInformation information about the current stream
     */
    @Throws(IOException::class, ParseException::class)
    fun parse(input: Input, streamInformation: StreamInformation): List<StreamInformation>

    /**
     * Wraps raw [InputStream] and [Reader].
     */
    interface Input {
        // Either accessor may throw while opening the body; the PLS and M3U parsers read through
        // reader, the HLS parser through inputStream.
        @get:Throws(IOException::class)
        val inputStream: InputStream

        @get:Throws(IOException::class)
        val reader: Reader
    }
}
