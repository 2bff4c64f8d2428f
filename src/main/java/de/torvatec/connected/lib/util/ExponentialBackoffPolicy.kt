/*
 * Computes a retry delay equal to the retry count raised to the exponent, rounded, and cut to an
 * optional cap.
 */
package de.torvatec.connected.lib.util

import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.math.roundToLong

class ExponentialBackoffPolicy(private val exponent: Double = 2.0,
															 private val maxBackoffTime: Long? = 20,
															 private val timeUnit: TimeUnit = TimeUnit.SECONDS): IBackoffPolicy {

	override fun calculateBackoff(timesRetried: Int): TimeDuration {
		// For example, 3 retries with exponent 2.0 give 9, and 0 retries give 0.
		val backoff = timesRetried.toDouble().pow(exponent).roundToLong()

		// With the default cap of 20, 5 retries give 25, which is cut to 20 seconds; a null cap
		// leaves the value unchanged.
		return maxBackoffTime?.let {
			if (backoff > it)
				TimeDuration(it, timeUnit)
			else
				TimeDuration(backoff, timeUnit)
		} ?: run { TimeDuration(backoff, timeUnit) }
	}
}
