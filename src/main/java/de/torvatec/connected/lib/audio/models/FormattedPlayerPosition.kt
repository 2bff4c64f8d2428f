/*
 * Holds a playback position already prepared for display: times as strings, a played ratio and
 * buffered seconds. toString builds the field listing with a StringBuilder.
 */
package de.torvatec.connected.lib.audio.models

/**
 * Formatted playback position information.
 */
data class FormattedPlayerPosition(val currentPositionTime: String, val totalTime: String, val playedRatio: Double, val bufferedSeconds: Int) {
    override fun toString(): String =
            StringBuilder("FormattedPlayerPosition(currentPositionTime=")
                    .append(currentPositionTime)
                    .append(", totalTime=")
                    .append(totalTime)
                    .append(", playedRatio=")
                    .append(playedRatio)
                    .append(", bufferedSeconds=")
                    .append(bufferedSeconds).append(")")
                    .toString()
}
