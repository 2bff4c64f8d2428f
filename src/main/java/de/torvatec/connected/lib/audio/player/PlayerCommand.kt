/*
 * Pairs a playback action type with a player state trigger; toString prints the same text a
 * generated one would.
 */
package de.torvatec.connected.lib.audio.player

import de.torvatec.connected.lib.audio.models.PlaybackActionType
import de.torvatec.connected.lib.audio.models.PlayerStateTrigger

data class PlayerCommand(
        val playbackActionType: PlaybackActionType,
        val trigger: PlayerStateTrigger) {

    override fun toString(): String {
        return "PlayerCommand(playbackActionType=$playbackActionType, trigger=$trigger)"
    }
}
