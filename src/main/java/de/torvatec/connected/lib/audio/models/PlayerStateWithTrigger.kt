/*
 * Pairs a player state with its trigger and position. An omitted position defaults to zero played,
 * zero buffered and a null total.
 */
package de.torvatec.connected.lib.audio.models

data class PlayerStateWithTrigger(val playerState: PlayerState, val trigger: PlayerStateTrigger, val playerPosition: PlayerPosition = START_POSITION) {

    companion object {
        private val START_POSITION: PlayerPosition = PlayerPosition(0L, 0L, null)
        /**
         * Starting value: UNINITIALIZED, triggered internally, at the start position.
         */
        val INIT : PlayerStateWithTrigger = PlayerStateWithTrigger(PlayerState.UNINITIALIZED, PlayerStateTrigger.Internal, START_POSITION)
    }

    override fun toString(): String {
        return StringBuilder("PlayerStateWithTrigger(playerState=")
                .append(playerState)
                .append(", trigger=")
                .append(trigger)
                .append(", playerPosition=")
                .append(playerPosition)
                .append(")")
                .toString()
    }
}
