/*
 * Wraps a media URL whose format is not known in advance and decides, when the player prepares it,
 * which concrete media source will play it. prepareSource asks the stream resolver for the streams
 * behind the URL and takes the first one. It then builds a progressive source, an HLS source or
 * another nested resolving source from that stream's type. Every later call is forwarded to that
 * inner source. A listener registered before preparation is kept with its handler and attached
 * once the inner source exists.
 */
package de.torvatec.connected.lib.audio.formats

import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import java.io.IOException
import java.net.URL

internal class ContentTypeMediaSource(
    private val mainUri: Uri,
    private val dataSourceFactory: DataSource.Factory,
    private val streamResolver: StreamResolver) : MediaSource {

    /**
     * Inner source chosen in prepareSource; it stays null until then, which the delegating methods
     * check.
     */
    private var source: MediaSource? = null
    /**
     * The listener and handler are remembered so that one added before preparation can still be
     * attached to the inner source.
     */
    private var eventListener: MediaSourceEventListener? = null
    private var handler: Handler? = null

    private fun createMediaSource(streamInformation: StreamInformation): MediaSource =
        Uri.parse(streamInformation.url.toString()).let { uri ->
            when (streamInformation.streamType) {
                StreamInformation.StreamType.DIRECT ->
                    ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
                StreamInformation.StreamType.HLS ->
                    HlsMediaSource.Factory(DefaultHlsDataSourceFactory(dataSourceFactory)).createMediaSource(uri)
                // An entry that still needs resolving, such as a URL listed in a playlist, is
                // wrapped in a new instance that resolves it in turn when prepared.
                StreamInformation.StreamType.UNRESOLVED ->
                    ContentTypeMediaSource(uri,
                        dataSourceFactory,
                        streamResolver)
            }
        }

    override fun prepareSource(
        player: ExoPlayer?,
        isTopLevelSource: Boolean,
        refreshListener: MediaSource.SourceInfoRefreshListener?) {

        (streamResolver.resolveStreamsFromUrl(URL(mainUri.toString())))
            .also {
                // The resolver runs on the calling thread, and an empty result ends preparation
                // with an IOException.
                if (it.isEmpty()) {
                    throw IOException("No streams were found at ${mainUri}")
                }
            }
            .run {
                // When several streams come back, only the first is played and the rest are
                // ignored.
                first()
            }
            .let {
                createMediaSource(it)
            }
            .let {
                // proxy events from the original media source
                source = it
                // Replays a listener registered earlier through addEventListener, using the
                // handler that came with it.
                eventListener?.let { listener ->
                    it.addEventListener(handler, listener)
                }
                it.prepareSource(player, isTopLevelSource, refreshListener)
            }
    }

    /**
     * Throws when createPeriod, releasePeriod or maybeThrowSourceInfoRefreshError runs before
     * prepareSource has set the inner source.
     */
    private val requiredSource
        get() = source ?: throw RuntimeException("No source type was found yet")

    override fun addEventListener(handler: Handler, eventListener: MediaSourceEventListener) {
        this.handler = handler
        this.eventListener = eventListener
        // Before preparation there is no inner source, so the pair is only stored here and
        // attached later in prepareSource.
        source?.addEventListener(handler, eventListener)
    }

    override fun createPeriod(
        id: MediaSource.MediaPeriodId?,
        allocator: Allocator?): MediaPeriod =
        requiredSource.createPeriod(id, allocator)

    @Throws(IOException::class)
    override fun maybeThrowSourceInfoRefreshError() {
        requiredSource.maybeThrowSourceInfoRefreshError()
    }

    override fun releasePeriod(mediaPeriod: MediaPeriod?) {
        requiredSource.releasePeriod(mediaPeriod)
    }

    /**
     * Does nothing when the source was never prepared.
     */
    override fun releaseSource(listener: MediaSource.SourceInfoRefreshListener?) {
        source?.releaseSource(listener)
    }

    override fun removeEventListener(eventListener: MediaSourceEventListener) {
        this.eventListener = null
        source?.removeEventListener(eventListener)
    }
}
