/*
 * The clock the library runs on: the system's wall clock.
 */
package de.torvatec.connected.lib.util

class SystemTimeProvider : ITimeProvider {
	override fun currentTimeMillis(): Long = System.currentTimeMillis()
}
