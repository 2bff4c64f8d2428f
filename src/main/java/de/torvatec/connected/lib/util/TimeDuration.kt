/*
 * A length of time with its unit, printed like "20 seconds"; the English locale keeps the
 * lowercasing the same on every device.
 */
package de.torvatec.connected.lib.util

import java.util.Locale
import java.util.concurrent.TimeUnit

data class TimeDuration(val time: Long, val unit: TimeUnit) {
	override fun toString(): String = "$time ${unit.toString().toLowerCase(Locale.ENGLISH)}"
}
