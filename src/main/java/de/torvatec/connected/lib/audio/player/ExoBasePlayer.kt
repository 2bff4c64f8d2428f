/*
 * Plays a playlist of audio streams through a SimpleExoPlayer and turns the player's callbacks
 * into IBasePlayerListener events. init must run before anything else, because it creates the
 * main-looper handler and the player and registers the event listener and metadata output. Each
 * item becomes a media source, chosen by its URI extension, and is appended to one
 * ConcatenatingMediaSource, so window indices follow playlist indices. A self-rescheduling progress poll
 * on the handler reports position, releases stream metadata queued in pendingMetadata once
 * playback reaches it, and counts down the warm-up delay that play applies shortly after a media
 * session starts.
 */
package de.torvatec.connected.lib.audio.player

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import de.torvatec.connected.lib.audio.formats.ContentTypeMediaSource
import de.torvatec.connected.lib.audio.formats.IPlaylistParsersProvider
import de.torvatec.connected.lib.audio.formats.StreamResolver
import de.torvatec.connected.lib.audio.models.IPlayerItem
import de.torvatec.connected.lib.audio.models.PlayerState
import de.torvatec.connected.lib.audio.models.Playlist
import de.torvatec.connected.lib.audio.models.StreamMetadata
import de.torvatec.connected.lib.logging.Loggers
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.ParserException
import com.google.android.exoplayer2.metadata.id3.ApicFrame
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.source.ShuffleOrder
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import de.torvatec.connected.lib.util.kotlin_extensions.postBlocking
import java.io.IOException
import okhttp3.OkHttpClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The basic player implementation. This one is based on Google's ExoPlayer.
 *
 * @property context The runtime context.
 * @property mediaSource The media source, i.e. wrapper of all enqueued items.
 */
class ExoBasePlayer(private val context: Context,
                    private val httpClient: OkHttpClient,
                    private val playlistParsersProvider: IPlaylistParsersProvider) : IBasePlayer {

    private val logger : Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)

    /**
     * Set only by init and reused by the progress poll; touching it or player before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit private var handler: Handler
    lateinit var player: SimpleExoPlayer
    /**
     * Null means nothing is enqueued. play enqueues the whole playlist only in that case, and stop
     * and clearPlaylist reset it to null.
     */
    private var mediaSource: ConcatenatingMediaSource? = null
    override var listener: IBasePlayerListener? = null

    /**
     * Elapsed-realtime mark of the last mediaSessionStarted call, or null when no session is
     * active. calculateWarmUp measures the warm-up window from it.
     */
    private var mediaSessionStartedRealtimeMs: Long? = null
    /**
     * Updated by stopPlayback only when the player was actually playing.
     */
    private var lastStopElapsedRealtimeMs: Long = 0

    /**
     * True while updateProgressAction is scheduled. It lets STATE_READY start the poll without
     * starting a second one.
     */
    private var pollingProgress = false
    /**
     * Set when an item is appended after playback ended. The next dynamic timeline change then
     * calls next and resumes playback.
     */
    private var playNextWhenTimelineUpdated = false
    /**
     * Remaining warm-up in ms before play switches on playWhenReady. Each progress tick decrements
     * it, and null means no warm-up is pending.
     */
    private var warmUpDelayMs: Long? = null

    /**
     * Held as one instance so handler.removeCallbacks can cancel the pending poll before a new one
     * is posted.
     */
    private val updateProgressAction: Runnable = Runnable { updateProgress() }

    /**
     * Passed to the player in init, so maxBufferMs changes made through this class reach the live
     * player's buffering.
     */
    private val configurableLoadControl = ConfigurableLoadControl()

    /**
     * Ordered by window index, then position. Two updates with equal window and position compare
     * as equal, so the second add is silently dropped.
     */
    private val pendingMetadata = sortedSetOf<TimedMetadataUpdate>()

    override val currentPositionMs: Long
        get() = player.currentPosition

    /**
     * Maps the TIME_UNSET sentinel to null, so callers get null while the stream length is
     * unknown, as with a live stream.
     */
    override val durationMs: Long?
        get() {
            val duration = player.duration
            return if (duration == C.TIME_UNSET) null else duration
        }

    override val bufferPositionMs: Long
        get() = player.bufferedPosition

    /**
     * Reads and writes go straight to configurableLoadControl, and no value is cached here.
     */
    override var maxBufferMs : Long?
        get() = configurableLoadControl.maxBufferMs
        set(value) {configurableLoadControl.maxBufferMs = value}

    /**
     * Checks pending timed metadata if we need to promote them because the playback time has been
     * or over the metadata's threshold.
     *
     * @param positionMs The current playback position.
     */
    private fun checkPendingMetadata(positionMs: Long) {
        // Only the head of the sorted set is examined, so at most one update is delivered per
        // call. The rest wait for later progress ticks.
        synchronized(this.pendingMetadata) {
            // Updates for a window already left are dropped, so they don't hold up the rest.
            this.pendingMetadata.removeAll { it.windowIndex < player.currentWindowIndex }
            val update = this.pendingMetadata.firstOrNull()
            // Both conditions must hold. For example, an update at window 1, 5000 ms is not
            // delivered while window 0 plays, or while window 1 is at 4900 ms.
            if (update != null && positionMs >= update.positionMs && player.currentWindowIndex == update.windowIndex) {
                this.pendingMetadata.remove(update)
                listener?.onMetadataExtracted(update.metadata, update.item)
            }
        }
    }

    /**
     * Builds the media source for one item. Each source gets its own bandwidth meter and data
     * source factory, and that factory queues any stream metadata it sees into pendingMetadata
     * tagged with the item's playlist index.
     */
    private fun createMediaSource(playlistItem: Playlist.PlaylistItem): MediaSource {
        val bandwidthMeter = DefaultBandwidthMeter()
        val packageName = context.packageName
        // Falls back to "?" when the package cannot be looked up, so the user agent string is
        // always built.
        val versionName = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "?"
        }
        val userAgent = "$packageName/$versionName (Linux;Android ${Build.VERSION.RELEASE}) ExoPlayerLib/2.8.2"
        val icyHttpDataSourceFactory = IcyHttpDataSourceFactory(userAgent, bandwidthMeter) { val metadata = this
            synchronized(this@ExoBasePlayer.pendingMetadata) {
                // For the window currently playing, the update is timed to the buffered position,
                // so it surfaces when playback reaches the audio just loaded. For an item buffered
                // ahead, it uses 0 and surfaces as soon as that window becomes current.
                val update = TimedMetadataUpdate(
                        windowIndex = playlistItem.index,
                        positionMs = if (playlistItem.index == player.currentWindowIndex) player.bufferedPosition else 0L,
                        item = playlistItem.item,
                        metadata = StreamMetadata(metadata.toMutableMap()))
                this@ExoBasePlayer.pendingMetadata.add(update)
            }
        }
        val uri = Uri.parse(playlistItem.item.streamUri)

        // Infer the content type from the file extension of the URI path.
        val path = uri.path
        val contentType = if (path != null) {
            val lowerPath = Util.toLowerInvariant(path)
            when {
                lowerPath.endsWith(".mpd") -> C.TYPE_DASH
                lowerPath.endsWith(".m3u8") -> C.TYPE_HLS
                // Matches Smooth Streaming paths such as ".ism", ".isml", ".ism/manifest" or
                // ".isml/manifest(format=x)". The last ends with ")" and so does not hit the
                // ".m3u8" test above.
                lowerPath.matches(Regex(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) -> C.TYPE_SS
                else -> C.TYPE_OTHER
            }
        } else {
            // A URI with no path, as well as any unmatched extension, goes to
            // ContentTypeMediaSource, which gets a StreamResolver built from the HTTP client and
            // the playlist parsers.
            C.TYPE_OTHER
        }

        return when (contentType) {
            C.TYPE_SS -> SsMediaSource.Factory(
                    DefaultSsChunkSource.Factory(icyHttpDataSourceFactory), icyHttpDataSourceFactory).createMediaSource(uri)

            C.TYPE_HLS -> HlsMediaSource.Factory(
                    DefaultHlsDataSourceFactory(icyHttpDataSourceFactory)).createMediaSource(uri)

            C.TYPE_DASH -> DashMediaSource.Factory(
                    DefaultDashChunkSource.Factory(icyHttpDataSourceFactory), icyHttpDataSourceFactory).createMediaSource(uri)

            C.TYPE_OTHER -> ContentTypeMediaSource(
                    uri,
                    icyHttpDataSourceFactory,
                    StreamResolver(this.httpClient, this.playlistParsersProvider))

            else -> {
                // Needed because a when over an Int must be exhaustive. contentType only takes the
                // four values above.
                throw IllegalStateException("Unsupported type: $contentType")
            }
        }
    }

    /**
     * Appends one item to the shared queue and returns the queue size afterwards, for example 3
     * after the third call.
     */
    override fun enqueueItem(playlistItem: Playlist.PlaylistItem): Int {
        var targetMediaSource = mediaSource
        val sourceToEnqueue = createMediaSource(playlistItem)

        // The first item creates the queue and prepares the player with it. Any start offset is
        // applied by seeking and reported as progress with an unknown duration.
        if (targetMediaSource == null) {
            val offsetMs = playlistItem.item.offsetInMs
            logger.debug("Enqueueing item to new media source, starting at offset ${offsetMs}")
            targetMediaSource = ConcatenatingMediaSource(ShuffleOrder.DefaultShuffleOrder())
            // A new queue numbers its windows from 0 again, so updates left from the last one go.
            synchronized(pendingMetadata) { pendingMetadata.clear() }
            targetMediaSource.addMediaSource(sourceToEnqueue)
            player.prepare(targetMediaSource)

            if (offsetMs > 0) {
                player.seekTo(offsetMs)
            }

            listener?.onProgressChanged(offsetMs, offsetMs, null)
        } else {
            logger.debug("Enqueueing item to existing media source")
            targetMediaSource.addMediaSource(sourceToEnqueue)

            // After playback has ended, appending does not restart the player by itself. The flag
            // makes onTimelineChanged advance to the new window once the queue's timeline updates.
            if (player.playbackState == Player.STATE_ENDED) {
                playNextWhenTimelineUpdated = true
            }
        }

        mediaSource = targetMediaSource

        return targetMediaSource.size
    }

    /**
     * Must be called once before any other method. It builds the player through postBlocking on
     * the main-looper handler, then attaches the listener and the metadata output.
     */
    override fun init() {
        handler = Handler(Looper.getMainLooper())

        val renderersFactory = CustomRenderersFactory(context)
        val bandwidthMeter = DefaultBandwidthMeter()
        val trackSelector = DefaultTrackSelector(
                AdaptiveTrackSelection.Factory(bandwidthMeter))

        player = handler.postBlocking {
            ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, configurableLoadControl)
        }

        player.addListener(object : Player.EventListener {

            /**
             * The window announced last. A prepared or reset timeline starts again from its
             * current window.
             */
            private var windowIndex = 0

            /**
             * Returns the previously played [Timeline.Period]. This method is only possible to be
             * called from [.onPositionDiscontinuity], not from [.onTimelineChanged],
             * as the period is not reliable when the timeline changing.
             *
             * @return A NEW instance of a [Timeline.Period] object from the last finished playlist item.
             */
            private fun getPreviousPeriod(): Timeline.Period {
                val previousPeriod = Timeline.Period()
                if (player.currentWindowIndex > 0) {
                    player.currentTimeline.getPeriod(player.currentPeriodIndex -1, previousPeriod, false)
                }
                return previousPeriod
            }

            // A period transition means one queue item ended naturally. The finished item is
            // reported at its full duration and as FINISHED, and control then falls through to
            // announce the new item as PLAYING.
            override fun onPositionDiscontinuity(reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_PERIOD_TRANSITION) {
                    val finishedDurationMs = C.usToMs(getPreviousPeriod().durationUs)
                    logger.info("Proceeding to next track, but previous one ended at $finishedDurationMs")
                    listener?.onProgressChanged(finishedDurationMs, finishedDurationMs, finishedDurationMs)
                    listener?.onStateChanged(PlayerState.FINISHED)
                } else if (reason == Player.DISCONTINUITY_REASON_SEEK ||
                        reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
                    // A seek that stays inside the same item is not a track change, so no
                    // onItemPlaying or PLAYING event is sent. Other seeks fall through and are
                    // announced.
                    if (isCurrentPlaylistItem()) {
                        logger.debug("Ignore seek within current playlist item with reason=$reason")
                        return
                    }
                }

                windowIndex = player.currentWindowIndex
                logger.info("Playing window ${player.currentWindowIndex} and period ${player.currentPeriodIndex}")
                listener?.onItemPlaying(player.currentWindowIndex)
                listener?.onStateChanged(PlayerState.PLAYING)
            }

            /**
             * Categorizes an error based on a Throwable received from Exoplayer into one of the types from [ErrorType].
             *
             * The error is analyzed for a root cause matching one of the checks below and the matching
             * error type is assigned. The order in which the checks are used, i.e. the prioritization, is taken into
             * account.
             *
             * If no match is found the error is marked as an [ErrorType.UNKNOWN]
             *
             * @param error error object received from Exoplayer's onPlayerError
             * @return the categorized error, one of [ErrorType] types
             */
            private fun categorizeError(error: ExoPlaybackException?): PlayerError.ErrorType {
                if (error == null) {
                    return PlayerError.ErrorType.UNKNOWN
                }

                val httpException = getCauses(error).filterIsInstance<HttpErrorCodeException>().firstOrNull()
                if (httpException != null) {
                    return when (httpException.httpCode) {
                        in 400..499 -> PlayerError.ErrorType.INVALID_REQUEST
                        in 500..599 -> PlayerError.ErrorType.SERVER_ERROR
                        else -> PlayerError.ErrorType.UNKNOWN
                    }
                }

                // Checked before the IOException rule, so a chain containing a ParserException yields
                // UNKNOWN even if it also contains an IOException.
                if (getCauses(error).filterIsInstance<ParserException>().isNotEmpty()) {
                    return PlayerError.ErrorType.UNKNOWN
                }

                if (getCauses(error).filterIsInstance<IOException>().isNotEmpty()) {
                    return PlayerError.ErrorType.SERVICE_UNAVAILABLE
                }

                if (getCauses(error).filterIsInstance<Error>().isNotEmpty()) {
                    return PlayerError.ErrorType.INTERNAL_CLIENT_ERROR
                }


                return PlayerError.ErrorType.UNKNOWN
            }

            private fun isCurrentPlaylistItem() : Boolean {
                // Compares the window announced last with the current window. Equality means the
                // seek did not leave the item.
                return windowIndex == player.currentWindowIndex
            }

            override fun onPlayerError(error: ExoPlaybackException?) {
                val errType = categorizeError(error)
                logger.error("Exoplayer reported an error of type $errType", error)
                // The listener always receives a non-null throwable. A null failure is replaced by
                // a generic Exception after being categorized as UNKNOWN.
                listener?.onError(errType, error ?: Exception("unknown playback exception (null)"))
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                logger.debug("Changing player to state: $playbackState and playing when ready = $playWhenReady")

                when (playbackState) {
                    // Reaching READY starts the progress poll if it is not already running.
                    // PLAYING is reported only when playback is also requested, so a prepared but
                    // paused player stays silent.
                    Player.STATE_READY -> {
                        if (!pollingProgress) {
                            updateProgress()
                        }

                        if (!playWhenReady) {
                            logger.debug("Exo-Player is ready but playWhenReady is still false")
                            return
                        }

                        listener?.onStateChanged(PlayerState.PLAYING)
                    }

                    // Buffering is reported as an underrun only while playback is wanted, for
                    // example not while paused on a seek.
                    Player.STATE_BUFFERING -> {
                        if (!playWhenReady) {
                            return
                        }

                        listener?.onStateChanged(PlayerState.BUFFER_UNDERRUN)
                    }

                    Player.STATE_ENDED -> {
                        // A final progress update reports the end position, and polling stops
                        // there because the state is ENDED. States other than these three are
                        // ignored.
                        updateProgress()
                        listener?.onStateChanged(PlayerState.FINISHED)
                    }
                }
            }

            override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
                if (reason != Player.TIMELINE_CHANGE_REASON_DYNAMIC) windowIndex = player.currentWindowIndex
                // Only a dynamic timeline change clears the flag. So the next call and resume
                // happen once the appended item's window exists in the timeline.
                if (playNextWhenTimelineUpdated && reason == Player.TIMELINE_CHANGE_REASON_DYNAMIC) {
                    playNextWhenTimelineUpdated = false
                    logger.debug("Timeline was updated so the next stream can be played")
                    next()
                    player.setPlayWhenReady(true)
                }
            }

            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
                val metadata = StreamMetadata()
                var foundAny = false

                // Walks every selected track format and merges all text and picture entries into
                // one StreamMetadata. The listener is notified only if at least one entry was
                // extracted, with no item attached.
                for (i in 0 until trackSelections.length) {
                    val trackSelection = trackSelections.get(i)
                    if (trackSelection != null) {
                        for (trackIndex in 0 until trackSelection.length()) {
                            val trackMetadata = trackSelection.getFormat(trackIndex).metadata
                            if (trackMetadata != null) {
                                foundAny = foundAny or extractMetadata(trackMetadata, metadata)
                            }
                        }
                    }
                }

                if (foundAny) {
                    listener?.onMetadataExtracted(metadata, null)
                }
            }
        })

        // Metadata emitted during playback follows the same extraction path as track metadata, and
        // is delivered only when something usable is found.
        player.setMetadataOutput { metadata ->
            val streamMetadata = StreamMetadata()
            if (extractMetadata(metadata, streamMetadata)) {
                listener?.onMetadataExtracted(streamMetadata, null)
            }
        }
    }

    /**
     * Sub-method to extract metadata from an Exoplayer [Metadata] object.
     *
     * @param metadata The [Metadata] object from Exoplayer.
     * @param extractedMetaData The resulting object with relevant meta data attributes.
     * @return `true` if something could be extracted from the [Metadata] object, `false` if not.
     */
    private fun extractMetadata(metadata: Metadata, extractedMetaData: StreamMetadata): Boolean {
        // Text entries are stored under their id, and pictures become the cover bitmap. It returns
        // true if at least one entry was used, and other entry types are ignored.
        var returnValue = false

        (0 until metadata.length()).forEach { entryIndex ->
            val entry: Metadata.Entry = metadata.get(entryIndex)
            when (entry) {
                is TextInformationFrame -> {
                    extractedMetaData.data.put(entry.id, entry.value)
                    returnValue = true
                }

                is ApicFrame -> {
                    val imageData = entry.pictureData
                    val cover = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                    // decodeByteArray returns null for data it cannot decode. In that case the
                    // cover is left untouched and the entry does not count as extracted.
                    if (cover != null) {
                        extractedMetaData.coverImage = cover
                        returnValue = true
                    } else {
                        logger.warn("Could not decode the metadata picture")
                    }
                }
            }
        }

        return returnValue
    }

    // The chain of causes of the given throwable, not including the throwable itself.
    private fun getCauses(throwable: Throwable): Iterable<Throwable> =
            generateSequence(throwable.cause) { it.cause }.asIterable()

    /**
     * Returns the milliseconds left until WARMUP_MILLIS have passed since mediaSessionStarted. For
     * a start at 10000 and now 10500, it returns 11600 - 10500 = 1100. With no active session it
     * returns the full 1600, and long after the start it goes negative.
     */
    private fun calculateWarmUp(): Long {
        // Check the elapsedRealtime as it continues to move even when the device is in sleep.
        val now = SystemClock.elapsedRealtime()

        val isPreparing = mediaSessionStartedRealtimeMs?.let {
            val correctedStartTime = it + WARMUP_MILLIS
            val remaining = correctedStartTime - now
            return@let Pair(correctedStartTime > now, remaining)}
        val isPlayerStopped = (lastStopElapsedRealtimeMs + WARMUP_MILLIS <= now)

        logger.debug("Media session preparing: ${isPreparing?.first?:true}, player stopped: $isPlayerStopped")
        return isPreparing?.second?:WARMUP_MILLIS
    }

    override fun mediaSessionStarted() {
        mediaSessionStartedRealtimeMs = SystemClock.elapsedRealtime()
    }

    override fun mediaSessionStopped() {
        mediaSessionStartedRealtimeMs = null
    }

    /**
     * Seeks to the start of the following window without checking that one exists.
     */
    override fun next() {
        val destinationIndex = player.currentWindowIndex + 1
        logger.debug("Proceeding to next stream: #$destinationIndex")
        player.seekTo(destinationIndex, 0L)
    }

    override fun pause() {
        // Pausing also cancels any pending warm-up start. The progress update then reports the
        // paused position and stops polling.
        stopPlayback()
        updateProgress()
    }

    @Synchronized
    override fun play(playlist: Playlist) {
        // The playlist is enqueued only when no queue exists, so calling play again just resumes
        // the current queue.
        if (mediaSource == null) {
            playlist.items.forEachIndexed { index, playerItem ->
                enqueueItem(Playlist.PlaylistItem(playerItem, index))
            }
        }

        val warmUpDelay = calculateWarmUp()
        // A positive warm-up delays playback. The state is reported as an underrun, and
        // updateProgress starts the countdown that later switches on playWhenReady. A value of 0
        // or below, for example long after the session started, plays at once.
        if (!player.isPlaying && warmUpDelay > 0) {
            this.warmUpDelayMs = warmUpDelay
            logger.debug("Playing after short warm-up of $warmUpDelay ms")
            listener?.onStateChanged(PlayerState.BUFFER_UNDERRUN)
            updateProgress()
        } else {
            player.setPlayWhenReady(true)
            this.warmUpDelayMs = null
        }

        listener?.onItemPlaying(player.currentWindowIndex)

        // Report buffering if the player is already buffering.
        if (player.playbackState == Player.STATE_BUFFERING) {
            listener?.onStateChanged(PlayerState.BUFFER_UNDERRUN)
        }
    }

    override fun prev() {
        // Clamped so that prev on the first window restarts it instead of seeking to -1.
        val destinationIndex = Math.max(0, player.currentWindowIndex - 1)
        logger.debug("Proceeding to previous stream: #$destinationIndex")
        player.seekTo(destinationIndex, 0L)
    }

    override fun seek(windowIndex: Int, positionMs: Long) {
        logger.debug("Seeking to windowIndex ${windowIndex} and position: $positionMs")
        // Indices outside 0 to the timeline's last window are logged and ignored instead of being
        // passed to the player.
        if (windowIndex >= 0 && windowIndex <= player.currentTimeline.getLastWindowIndex(false)) {
            player.seekTo(windowIndex, positionMs)
        } else {
            logger.warn("Cannot seek to specified windowIndex: $windowIndex and position: $positionMs")
        }
    }

    override fun seek(positionMs: Long) {
        logger.debug("Seeking to position: $positionMs")
        player.seekTo(positionMs)
    }

    @Synchronized
    override fun stop() {
        logger.debug("Player received stop command")
        // Dropping the queue makes the next play rebuild it from its playlist. stop passes true to
        // player.stop, while clearPlaylist passes false.
        mediaSource = null
        stopPlayback()
        player.stop(true)
    }

    override fun destroy() {
        // Ends the player's use. The pending progress tick is removed first, so that it does not
        // touch the released player.
        handler.removeCallbacks(updateProgressAction)
        pollingProgress = false
        player.release()
    }

    private fun stopPlayback() {
        // Cleared first so that an already scheduled progress tick cannot start playback after a
        // stop or pause.
        this.warmUpDelayMs = null
        if (player.isPlaying()) {
            player.setPlayWhenReady(false)
            lastStopElapsedRealtimeMs = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Trigger & check the progress of the playback.
     */
    private fun updateProgress() {
        // Runs on each poll tick and from several state callbacks. It reports progress, delivers
        // due metadata, advances the warm-up countdown and decides whether to keep polling.
        val position = player.currentPosition
        val duration = player.duration

        // When the duration is Long.MIN_VALUE, the method returns before rescheduling, so polling
        // is not renewed from this call.
        if (duration == Long.MIN_VALUE) {
            return
        }

        if (position != C.TIME_UNSET) {
            checkPendingMetadata(position)

            listener?.onProgressChanged(
                position,
                player.bufferedPosition,
                if (duration == C.TIME_UNSET) { null } else { duration })
        }

        // Aims the next tick at the next whole second but waits at most 100 ms. At 12345 ms it
        // waits min(100, 655) = 100, and at 12950 ms it waits min(100, 50) = 50.
        val delayMs = Math.min(100L, 1000 - position % 1000)
        val warmUpDelay = this.warmUpDelayMs
        if (warmUpDelay != null) {
            // The countdown subtracts the tick length, not the wall time. For example, 1100 ms of
            // warm-up at 100 ms per tick ends on the eleventh tick.
            val remainingWarmUpMs = warmUpDelay - delayMs
            if (remainingWarmUpMs <= 0) {
                player.setPlayWhenReady(true)
                this.warmUpDelayMs = null
            } else {
                this.warmUpDelayMs = remainingWarmUpMs
            }
        }

        handler.removeCallbacks(updateProgressAction)
        // Polling continues while the player is playing or a warm-up is still counting down, and
        // stops when playback has ended.
        if (player.playbackState == Player.STATE_ENDED || !player.isPlaying() && this.warmUpDelayMs == null) {
            pollingProgress = false
        } else {
            pollingProgress = true
            // Schedule the next update.
            handler.postDelayed(updateProgressAction, delayMs)
        }
    }

    @Synchronized
    override fun clearPlaylist() {
        logger.debug("Clearing playlist")
        // Unlike stop, this passes false to player.stop. Both drop the queue so that the next play
        // enqueues afresh.
        stopPlayback()
        player.stop(false)

        this.mediaSource = null
    }

    @Synchronized
    override fun clearEnqueued() {
        // Removes every item after the one now playing. With 5 items and window 1 current, index 2
        // is removed three times, leaving 2 items.
        mediaSource?.let { source ->
            while (source.size > player.currentWindowIndex + 1) {
                source.removeMediaSource(player.currentWindowIndex + 1)
            }
        }
    }

    // Represents a timed metadata update that we received while buffering the next song. This is
    // basically just a struct.
    private data class TimedMetadataUpdate(val windowIndex: Int,
                                           val positionMs: Long,
                                           val item: IPlayerItem,
                                           val metadata: StreamMetadata) : Comparable<TimedMetadataUpdate> {

        /**
         * Sorting by window and then position keeps the earliest due update at the head, which is
         * the only one checkPendingMetadata inspects.
         */
        override fun compareTo(other: TimedMetadataUpdate)
                = compareValuesBy(this, other, TimedMetadataUpdate::windowIndex,
                    TimedMetadataUpdate::positionMs)
    }

    private companion object {

        // The time to warm up the audio player before playback starts.
        const val WARMUP_MILLIS = 1600L
    }
}
