/*
 * Extends ExoPlayer's MediaDescriptionAdapter with getCurrentAlbumTitle and redeclares its
 * callbacks against Player. This gives AudioPlayerNotificationManager one object that
 * supplies the notification's title, text, content intent and large icon.
 */
package de.torvatec.connected.lib.audio.services

import android.app.PendingIntent
import android.graphics.Bitmap
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.Player

interface IMediaDescriptionMetadataAdapter : PlayerNotificationManager.MediaDescriptionAdapter {

    fun getCurrentAlbumTitle(): String

    override fun createCurrentContentIntent(player: Player?): PendingIntent?

    override fun getCurrentContentText(player: Player?): String

    override fun getCurrentContentTitle(player: Player?): String

    /**
     * ExoPlayer's contract: return a bitmap now, or return null and deliver it later through the
     * callback.
     */
    override fun getCurrentLargeIcon(player: Player?, callback: PlayerNotificationManager.BitmapCallback?): Bitmap?

}
