/*
 * The states an audio player goes through, from UNINITIALIZED before init to DESTROYED after its
 * media session ends.
 */
package de.torvatec.connected.lib.audio.models

enum class PlayerState {
    UNINITIALIZED,
    IDLE,
    PLAYING,
    PAUSED,
    STOPPED,
    BUFFER_UNDERRUN,
    FINISHED,
    DESTROYED
}
