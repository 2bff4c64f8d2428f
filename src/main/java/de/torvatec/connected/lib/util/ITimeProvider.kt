/*
 * The clock, handed in so that time-dependent checks can be tested.
 */
package de.torvatec.connected.lib.util

interface ITimeProvider {
	/** Wall-clock time in milliseconds since the epoch. */
	fun currentTimeMillis(): Long
}
