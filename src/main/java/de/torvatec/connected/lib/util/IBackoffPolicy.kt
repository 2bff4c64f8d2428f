/*
 * Tells how long to wait before the next retry, given how often a request was retried already.
 */
package de.torvatec.connected.lib.util

interface IBackoffPolicy {
	fun calculateBackoff(timesRetried: Int): TimeDuration
}
