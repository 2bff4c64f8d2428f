/*
 * Turns notification transport actions into audio player commands, each tagged with the
 * notification trigger.
 */
package de.torvatec.connected.lib.audio.services

import de.torvatec.connected.lib.audio.models.PlayerStateTrigger
import de.torvatec.connected.lib.audio.player.IAudioPlayer
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player

class NotificationControlDispatcher(private val audioPlayer: IAudioPlayer) : DefaultControlDispatcher() {

    /**
     * Only direction matters: a target window after the current one calls next, and anything else
     * calls prev, e.g. current 3 and target 3 gives prev.
     */
    override fun dispatchSeekTo(player: Player, windowIndex: Int, positionMs: Long): Boolean {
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
    override fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {
        if (playWhenReady) {
            audioPlayer.play(PlayerStateTrigger.Notification)
        } else {
            audioPlayer.pause(PlayerStateTrigger.Notification)
        }
        return true
    }

}
