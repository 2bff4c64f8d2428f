/*
 * Formats nullable milliseconds as mm:ss.mmm, or "-" for null; e.g. 61234 gives "01:01.234", and
 * -61234 gives "-01:01.234" via absolute parts.
 */
package de.torvatec.connected.lib.util.kotlin_extensions

fun Long?.millisAsDuration() = when {
    this == null -> "-"
    else -> {
        val min = this / 60000L
        val sec = (this % 60000L) / 1000L
        val msec = this % 1000L

        "%02d:%02d.%03d".format(Math.abs(min), Math.abs(sec), Math.abs(msec)).let {
            when {
                this < 0 -> "-" + it
                else -> it
            }
        }
    }
}
