/*
 * Reads an HTTP audio stream and skips the ICY metadata blocks embedded in it, so those blocks
 * never reach the caller's buffer. Once open has taken the interval from the icy-metaint response
 * header, read counts audio bytes down to that interval. At that point it consumes the length byte
 * and the text block through the superclass. Each block becomes a key-value map passed to
 * metadataListener. Without a positive interval, read passes bytes straight through.
 */
package de.torvatec.connected.lib.audio.player

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.Predicate
import com.google.android.exoplayer2.upstream.TransferListener
import de.torvatec.connected.lib.util.kotlin_extensions.mapToFirstValue
import de.torvatec.connected.lib.util.kotlin_extensions.nullTerminatedUtf8String
import de.torvatec.connected.lib.util.kotlin_extensions.splitPairOrNull

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource

/**
 * HTTP source which sends a [ICY_HEADER_META_DATA] header to request ICY metadata (song titles, etc.)
 * from Shoutcast/Icecast servers.
 *
 * @param metadataListener Callback to handle extracted metadata map
 */
class IcyHttpDataSource(userAgent: String?,
                        contentTypePredicate: Predicate<String>?,
                        listener: TransferListener<in DefaultHttpDataSource>?,
                        connectTimeoutMillis: Int,
                        readTimeoutMillis: Int,
                        allowCrossProtocolRedirects: Boolean,
                        defaultRequestProperties: HttpDataSource.RequestProperties,
                        var metadataListener: (Map<String, String>.() -> Unit)? = null) : DefaultHttpDataSource(userAgent,
        contentTypePredicate,
        listener,
        connectTimeoutMillis,
        readTimeoutMillis,
        allowCrossProtocolRedirects,
        defaultRequestProperties) {

    /*
     * Static ICY protocol constants that are used to add or retrieve Shoutcast metadata.
     */
    companion object IcyProtocol {

        /**
         * HTTP header to request metadata (ICY).
         */
        const val ICY_HEADER_META_DATA = "Icy-MetaData"

        /**
         * ICY request header value to indicate that ICY data should be included in the response body.
         */
        const val ICY_HEADER_META_DATA_ON = "1"

        /**
         * HTTP header that indicates the bytes until the next metadata block will be transmitted.
         */
        const val ICY_META_INT = "icy-metaint"
    }

    init {
        // Adds a header to specify accepting ICY metadata data source-wide
        defaultRequestProperties.set(ICY_HEADER_META_DATA, ICY_HEADER_META_DATA_ON)
    }

    // ICY metaint: bytes between metadata blocks; null if disabled
    private var metaIntBytes: Int? = null

    // Next bytes are Icecast-specific metadata
    private var bytesUntilMetadata: Int? = null

    /**
     * Extract the number of bytes until next metadata block if header present.
     * Associated with ICY protocol operations.
     */
    private fun extractMetaInt(responseHeaders: Map<String, String>) {
        // Only a value that parses to a positive integer starts the countdown. A missing,
        // non-numeric or zero header leaves both fields as they were. Example: icy-metaint 16000
        // sets both to 16000.
        responseHeaders[ICY_META_INT]?.toIntOrNull()?.apply {
            if (this > 0) {
                metaIntBytes = this
                bytesUntilMetadata = this
            }
        }
    }

    /**
     * Example: StreamTitle='A - B';StreamUrl='x' yields {StreamTitle=A - B, StreamUrl=x}. Keys and
     * values are trimmed, and items where splitPairOrNull gives null are dropped. A repeated key
     * keeps its last value. Surrounding single quotes are removed only from values at least two
     * characters long.
     */
    private fun parseMetadataBlock(metadataString: String) {
        val metadataMap = mutableMapOf<String, String>()
        metadataString.split(";").forEach { item ->
            item.splitPairOrNull("=")?.let { (key, value) ->
                metadataMap[key.trim()] = value.trim().let { v ->
                    if (v.length > 1 && v.first() == '\'' && v.last() == '\'') {
                        v.substring(1, v.length - 1)
                    } else {
                        v
                    }
                }
            }
        }
        // Runs synchronously inside the read call that reached the block, even when the map is
        // empty.
        metadataListener?.invoke(metadataMap)
    }

    /**
     * Uses super.read so these bytes bypass the countdown in the override. A length byte of 2
     * means 32 bytes of text, and zero means no block this time. A block cut short by the end of
     * the stream is dropped unparsed.
     */
    @Throws(HttpDataSource.HttpDataSourceException::class)
    private fun readMetadataBlock() {
        // read byte: size of data in 16 byte blocks
        val metaLenBuffer = ByteArray(1)
        if (super.read(metaLenBuffer, 0, 1) == 1) {
            ((metaLenBuffer.first().toInt() and 0xFF) * 16).takeIf { it > 0 }?.also { metaLen ->
                val metadataBlock = ByteArray(metaLen)
                var bytesRead = 0
                var bytesRemaining = metaLen
                while (bytesRemaining > 0) {
                    val read = super.read(metadataBlock, bytesRead, bytesRemaining)
                    if (read == C.RESULT_END_OF_INPUT) return
                    bytesRead += read
                    bytesRemaining -= read
                }

                parseMetadataBlock(metadataBlock.nullTerminatedUtf8String())
            }
        }
    }

    /**
     * extractMetaInt runs only after super.open returns, so a failed open leaves the countdown
     * untouched.
     */
    @Throws(HttpDataSource.HttpDataSourceException::class)
    override fun open(dataSpec: DataSpec): Long {
        return super.open(dataSpec).also {
            // extract metadata params
            extractMetaInt(responseHeaders.mapToFirstValue())
        }
    }

    /**
     * Reads never cross a metadata boundary, because each request is capped at the bytes left.
     * Example: with interval 16000, 3712 left and readLength 4096, it asks for 3712. If all 3712
     * arrive, the block is consumed and the count resets to 16000. A short read of 1000 leaves
     * 2712.
     */
    @Throws(HttpDataSource.HttpDataSourceException::class)
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        // metadata read cycle
        bytesUntilMetadata?.also { bytesLeft ->
            val bytesToRead = bytesLeft.coerceAtMost(readLength)
            val bytesRead = super.read(buffer, offset, bytesToRead)
            bytesUntilMetadata = if (bytesRead == bytesLeft) {
                readMetadataBlock()
                metaIntBytes
            } else {
                bytesLeft - bytesRead
            }
            return bytesRead
        }

        // buffer read
        return super.read(buffer, offset, readLength)
    }
}
