/*
 * Builds IcyHttpDataSource instances for the superclass, handing each one the request properties
 * the superclass supplies plus this factory's fixed settings. Every source gets a null
 * content-type predicate and shares the same listener and metadataListener. Timeouts default to
 * 8000 milliseconds and cross-protocol redirects default to allowed.
 */
package de.torvatec.connected.lib.audio.player

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener

import com.google.android.exoplayer2.upstream.HttpDataSource

class IcyHttpDataSourceFactory(private val userAgent: String,
                               private val listener: TransferListener<in DataSource>? = null,
                               private val connectTimeoutMillis: Int = DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                               private val readTimeoutMillis: Int = DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
                               private val allowCrossProtocolRedirects: Boolean = true,
                               private val metadataListener: (Map<String, String>.() -> Unit)? = null) : HttpDataSource.BaseFactory() {

    override fun createDataSourceInternal(defaultRequestProperties: HttpDataSource.RequestProperties): HttpDataSource {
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
