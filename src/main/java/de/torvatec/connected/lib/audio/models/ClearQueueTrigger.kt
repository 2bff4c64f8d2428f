/*
 * Why the player's queue was cleared: a PLAY directive replacing everything, or a ClearQueue
 * directive, whole or enqueued part (the only one reported to AVS).
 */
package de.torvatec.connected.lib.audio.models

enum class ClearQueueTrigger {
    PLAY_REPLACE_ALL,
    CLEAR_QUEUE_COMMAND
}
