/*
 * The transport commands a player issues, each reported as a PlayerCommand.
 */
package de.torvatec.connected.lib.audio.models

enum class PlaybackActionType {
    PLAY,
    PAUSE,
    NEXT,
    PREVIOUS,
    SKIP_FORWARD,
    SKIP_BACKWARD
}
