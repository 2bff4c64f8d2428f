/*
 * Describes one stream found for a URL: its address, the server's Content-Type if known, and
 * whether it still needs resolving, is HLS, or is a single media file.
 */
package de.torvatec.connected.lib.audio.formats

import okhttp3.MediaType
import java.net.URL

data class StreamInformation(
    /**
     * A Content-Type returned by the server in MIME notation
     */
    val contentType: MediaType?,
    val url: URL,
    /**
     * A type of the stream. If type resolution is necessary, refer to [ContentTypeMediaSource]
     */
    val streamType: StreamType) {
    enum class StreamType {
        /**
         * Stream needs to be resolved before playing a MediaSource
         */
        UNRESOLVED,

        /**
         * Stream of type HLS
         */
        HLS,

        /**
         * Single arbitrary media file
         */
        DIRECT,
    }
}
