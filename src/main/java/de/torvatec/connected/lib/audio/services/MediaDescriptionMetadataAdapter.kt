/*
 * Supplies the media notification with the title, artist, album, large icon and tap intent for the
 * audio player's current item. Every getter queries the player live, so values follow track
 * changes without caching. Text lookups try the playlist item's own metadata, then keys in the
 * player's current metadata map, then provider texts, and finally bundled string resources. Each
 * candidate passes through clean so blank values fall through to the next one.
 */
package de.torvatec.connected.lib.audio.services

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import de.torvatec.connected.lib.alexa_in_car.R
import de.torvatec.connected.lib.audio.models.IPlayerItem
import de.torvatec.connected.lib.audio.player.IAudioPlayer
import com.google.android.exoplayer2.Player
import de.torvatec.connected.lib.setup.IAlexaNotificationProvider

class MediaDescriptionMetadataAdapter
/**
 * @param audioPlayer AudioPlayer instance which must be available during lifetime of this object and will be queried
 * by each method invocation to get the current [de.torvatec.connected.lib.audio.models.IPlayerItem].
 * @param context Context used to resolve dimensions, colors and fallback strings.
 * @param notificationProvider Provider of the notification PendingIntent and of the texts for unknown metadata.
 */
(
        private val audioPlayer: IAudioPlayer,
        private val context: Context,
        private val notificationProvider: IAlexaNotificationProvider
) : IMediaDescriptionMetadataAdapter {

    // Read once at construction and used as both sides of the square fallback bitmap.
    private val coverArtSize: Int = context.resources.getDimensionPixelSize(R.dimen.alexa_cover_art_size)

    // Empty when the player has no current metadata, so key lookups just yield null.
    private val metadata: Map<String, String>
        get() = audioPlayer.currentMetadata?.data ?: emptyMap()

    private val playerItem: IPlayerItem?
        get() = audioPlayer.playlist.currentItem

    // Each access allocates a new, fully transparent square bitmap.
    private val transparentBitmap: Bitmap
        get() {
            val bitmap = Bitmap.createBitmap(coverArtSize, coverArtSize, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(ContextCompat.getColor(context, android.R.color.transparent))
            return bitmap
        }

    // Maps null or whitespace-only text to null so the elvis chains move on; otherwise trims, e.g.
    // "  Song " becomes "Song".
    private fun clean(text: String?): String? {
        if (text.isNullOrBlank()) {
            return null
        }

        return text.trim()
    }

    override fun createCurrentContentIntent(player: Player?): PendingIntent? {
        return notificationProvider.notificationContentIntent
    }

    override fun getCurrentAlbumTitle(): String {
        return clean(playerItem?.audioMetadata?.albumTitle)
                ?: clean(metadata["TALB"])
                ?: clean(notificationProvider.unknownAlbumText)
                ?: context.getString(R.string.media_info_album_unknown)
    }

    // Two metadata keys are tried in order before the provider's unknown-artist text.
    override fun getCurrentContentText(player: Player?): String {
        return clean(playerItem?.audioMetadata?.artist)
                ?: clean(metadata["TPE1"])
                ?: clean(metadata["TPE2"])
                ?: clean(notificationProvider.unknownArtistText)
                ?: context.getString(R.string.media_info_artist_unknown)
    }

    // A stream-title entry is preferred over the second metadata key.
    override fun getCurrentContentTitle(player: Player?): String {
        return clean(playerItem?.audioMetadata?.songTitle)
                ?: clean(metadata["StreamTitle"])
                ?: clean(metadata["TIT2"])
                ?: clean(notificationProvider.unknownTitleText)
                ?: context.getString(R.string.media_info_title_unknown)
    }

    // A cover from the current metadata wins over the item's cover; a recycled item bitmap is
    // skipped, leaving the transparent placeholder.
    override fun getCurrentLargeIcon(player: Player?, callback: PlayerNotificationManager.BitmapCallback?): Bitmap? {
        return audioPlayer.currentMetadata?.coverImage
                ?: playerItem?.coverImage?.takeIf { !it.isRecycled }
                ?: transparentBitmap
    }
}
