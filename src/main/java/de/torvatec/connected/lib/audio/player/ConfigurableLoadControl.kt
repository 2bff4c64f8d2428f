/*
 * Caps how far ahead the player buffers when maxBufferMs is set, by narrowing the base class's
 * shouldContinueLoading decision. Each call records the buffered duration and moves through a
 * small state machine to estimate how much buffer one loading burst adds. Loading then stops early
 * by that estimate, so the buffer ends up near the cap. With maxBufferMs null, the base class
 * decides alone and the estimate is not updated.
 */
package de.torvatec.connected.lib.audio.player

import com.google.android.exoplayer2.upstream.DefaultAllocator

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl

import kotlin.math.max

/**
 * Custom load control that allows configuring the maximum buffer.
 *
 * You can use `null` to reset to default buffering limits.
 */
class ConfigurableLoadControl(var maxBufferMs: Long? = null, defaultAllocator: DefaultAllocator = DefaultAllocator(1024)) :
    DefaultLoadControl(defaultAllocator, DEFAULT_TRY_BUFFER_MS, DEFAULT_MAX_BUFFER_MS, DEFAULT_BUFFERED_MS_BEFORE_FIRST_PLAYBACK, DEFAULT_BUFFERED_MS_BEFORE_PLAYBACK, C.LENGTH_UNSET, true) {

    companion object {
        /**
         * These four are passed to the base constructor; EFFECTIVE_MIN_BUFFER_US alone is in
         * microseconds.
         */
        private const val DEFAULT_TRY_BUFFER_MS = 3 * 60 * 1000
        private const val DEFAULT_MAX_BUFFER_MS = 5 * 60 * 1000
        private const val DEFAULT_BUFFERED_MS_BEFORE_FIRST_PLAYBACK = 2_000
        private const val DEFAULT_BUFFERED_MS_BEFORE_PLAYBACK = 10_000

        /**
         * Floor for the cap: below 5 s of buffer, loading is allowed however large the estimate
         * grows.
         */
        private const val EFFECTIVE_MIN_BUFFER_US = 5_000_000L
    }

    private val allocator: DefaultAllocator = defaultAllocator

    private enum class BufferingState {
        REQUESTED_MORE, BUFFER_FILLED, BUFFER_DEPLETING
    }

    private var previousBufferUs = 0L
    /**
     * -1 means no estimate yet. The first call replaces it, since any buffered duration minus 0
     * exceeds -1.
     */
    private var estimatedBufferIncreaseUs = -1L
    private var previousBufferBeforeLoadingUs: Long = 0
    private var buffering = BufferingState.BUFFER_DEPLETING

    private fun updateEstimatedBufferIncrease(bufferedDurationUs: Long) {
        val difference = bufferedDurationUs - previousBufferUs
        // Keeps the largest increase seen between two consecutive calls.
        if (difference > estimatedBufferIncreaseUs) {
            estimatedBufferIncreaseUs = difference
        }
        // estimate the increase when we just finished buffering AFTER buffering and player is eating into the last part of the buffer
        if (buffering == BufferingState.BUFFER_FILLED && bufferedDurationUs < previousBufferUs) {
            buffering = BufferingState.BUFFER_DEPLETING
            val increaseSinceBuffering = bufferedDurationUs - previousBufferBeforeLoadingUs
            if (increaseSinceBuffering > estimatedBufferIncreaseUs) {
                estimatedBufferIncreaseUs = increaseSinceBuffering
            } else if (increaseSinceBuffering < estimatedBufferIncreaseUs && increaseSinceBuffering > 0) {
                estimatedBufferIncreaseUs = ((2 * estimatedBufferIncreaseUs) + increaseSinceBuffering) / 3
            }
        }
        else if (buffering == BufferingState.REQUESTED_MORE && bufferedDurationUs > previousBufferUs) {
            buffering = BufferingState.BUFFER_FILLED
        }
    }

    override fun shouldContinueLoading(bufferedDurationUs: Long, playbackSpeed: Float): Boolean {
        maxBufferMs?.let { maxMs ->
            updateEstimatedBufferIncrease(bufferedDurationUs)

            val result = super.shouldContinueLoading(bufferedDurationUs, playbackSpeed)
            // Example: maxBufferMs 60000 with an estimate of 20 s gives 40 s, so loading stops at
            // 40 s and the expected burst brings the buffer close to 60 s. An estimate above the
            // cap makes this negative, and then the 5 s floor applies.
            val effectiveMaxBuffer = (maxMs * 1000L) - estimatedBufferIncreaseUs
            // The base class can still refuse; this only narrows its decision.
            val shouldLoad = result && bufferedDurationUs < max(EFFECTIVE_MIN_BUFFER_US, effectiveMaxBuffer)

            if (shouldLoad) {
                buffering = BufferingState.REQUESTED_MORE
                // Remembered so that the next depletion can measure how much this burst added.
                previousBufferBeforeLoadingUs = bufferedDurationUs
            }

            // Updated on every call, so the differences above always compare consecutive calls.
            previousBufferUs = bufferedDurationUs
            return shouldLoad
        } ?: run {
            return super.shouldContinueLoading(bufferedDurationUs, playbackSpeed)
        }
    }
}
