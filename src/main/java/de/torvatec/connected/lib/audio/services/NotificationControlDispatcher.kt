/*
 * Turns notification transport actions into audio player commands, each tagged with the
 * notification trigger.
 */
package de.torvatec.connected.lib.audio.services

import de.torvatec.connected.lib.audio.models.PlayerStateTrigger
import de.torvatec.connected.lib.audio.player.IAudioPlayer
import de.torvatec.connected.lib.player.BaseControlDispatcher
import de.torvatec.connected.lib.player.PlaybackPlayer

class NotificationControlDispatcher(private val audioPlayer: IAudioPlayer) : BaseControlDispatcher() {

    /**
     * Only direction matters: a target window after the current one calls next, and anything else
     * calls prev, e.g. current 3 and target 3 gives prev.
     */
    override fun dispatchSeekTo(player: PlaybackPlayer, windowIndex: Int, positionMs: Long): Boolean {
        if (windowIndex > player.currentWindowIndex) {
            audioPlayer.next(PlayerStateTrigger.Notification)
        } else if (windowIndex <= player.currentWindowIndex) {
            audioPlayer.prev(PlayerStateTrigger.Notification)
        }

        return true
    }

    /**
     * Always reports the action as handled.
     */
    override fun dispatchSetPlayWhenReady(player: PlaybackPlayer, playWhenReady: Boolean): Boolean {
        if (playWhenReady) {
            audioPlayer.play(PlayerStateTrigger.Notification)
        } else {
            audioPlayer.pause(PlayerStateTrigger.Notification)
        }
        return true
    }

}
