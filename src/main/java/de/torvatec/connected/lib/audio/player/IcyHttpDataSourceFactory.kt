/*
 * Builds IcyHttpDataSource instances for the superclass, handing each one the request properties
 * the superclass supplies plus this factory's fixed settings. Every source gets a null
 * content-type predicate and shares the same listener and metadataListener. Timeouts default to
 * 8000 milliseconds and cross-protocol redirects default to allowed.
 */
package de.torvatec.connected.lib.audio.player

import de.torvatec.connected.lib.player.MediaDataSource
import de.torvatec.connected.lib.player.MediaTransferListener

import h.k.a.b.a3.l0

class IcyHttpDataSourceFactory(private val userAgent: String,
                               private val listener: MediaTransferListener<in MediaDataSource>? = null,
                               private val connectTimeoutMillis: Int = 8000,
                               private val readTimeoutMillis: Int = 8000,
                               private val allowCrossProtocolRedirects: Boolean = true,
                               private val metadataListener: (Map<String, String>.() -> Unit)? = null) : l0.a() {

    override fun createDataSourceInternal(defaultRequestProperties: l0.e_2): l0 {
        return IcyHttpDataSource(
                userAgent,
                null,
                listener,
                connectTimeoutMillis,
                readTimeoutMillis,
                allowCrossProtocolRedirects,
                defaultRequestProperties,
                metadataListener
        )
    }
}
