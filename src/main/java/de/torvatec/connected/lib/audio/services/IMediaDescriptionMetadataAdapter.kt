/*
 * Extends ExoPlayer's MediaDescriptionAdapter with getCurrentAlbumTitle and redeclares its
 * callbacks against PlaybackPlayer. This gives AudioPlayerNotificationManager one object that
 * supplies the notification's title, text, content intent and large icon.
 */
package de.torvatec.connected.lib.audio.services

import android.app.PendingIntent
import android.graphics.Bitmap
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import de.torvatec.connected.lib.player.PlaybackPlayer

interface IMediaDescriptionMetadataAdapter : PlayerNotificationManager.MediaDescriptionAdapter {

    fun getCurrentAlbumTitle(): String

    override fun createCurrentContentIntent(player: PlaybackPlayer): PendingIntent?

    override fun getCurrentContentText(player: PlaybackPlayer): String?

    override fun getCurrentContentTitle(player: PlaybackPlayer): String

    /**
     * ExoPlayer's contract: return a bitmap now, or return null and deliver it later through the
     * callback.
     */
    override fun getCurrentLargeIcon(player: PlaybackPlayer, callback: PlayerNotificationManager.BitmapCallback): Bitmap?

}
