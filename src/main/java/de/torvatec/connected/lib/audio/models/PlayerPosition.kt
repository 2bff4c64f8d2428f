/*
 * Raw playback position, with played and buffered positions in milliseconds and a total that may
 * be null. toString lists all three fields.
 */
package de.torvatec.connected.lib.audio.models

/**
 * Player position data class that represents the current playback position of the player:
 * @param playingMs - playing position in milliseconds
 */
data class PlayerPosition(val playingMs: Long, val bufferedPositionMs: Long, val totalMs: Long?) {
    override fun toString(): String = StringBuilder("PlayerPosition(playingMs=")
            .append(playingMs)
            .append(", bufferedPositionMs=")
            .append(bufferedPositionMs).append(", totalMs=")
            .append(totalMs)
            .append(")").toString()
}
