/*
 * Builds and posts the playback notification for an IAudioPlayer on top of ExoPlayer's
 * PlayerNotificationManager, adding custom previous and next buttons that call back into the same
 * player. updateNotification is the entry point: it sets the chronometer, then calls
 * createNotification, which registers the channel once, and finally posts the result under
 * notificationId and hands it to notificationUpdateListener. The getActions and
 * getActionIndicesForCompactView overrides decide which buttons appear. They read allowNextButton,
 * allowPrevButton, playbackManagedLocally and the player's playlist at call time, so a changed
 * flag shows only once a new notification is built. Button taps arrive as broadcasts and are
 * handled by CustomAudioActionReceiver.
 */
package de.torvatec.connected.lib.audio.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import de.torvatec.connected.lib.alexa_in_car.R
import de.torvatec.connected.lib.audio.models.IPlayerItem
import de.torvatec.connected.lib.audio.models.PlayerStateTrigger
import de.torvatec.connected.lib.audio.player.IAudioPlayer
import com.google.android.exoplayer2.Player
import de.torvatec.connected.lib.logging.Loggers
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The receiver handed to the base class wraps the same audioPlayer this class uses, so
 * notification taps and the playlist checks in getActions refer to one player.
 */
class AudioPlayerNotificationManager(
    private val context: Context,
    private val channelId: String,
    private val channelName: String,
    val notificationId: Int,
    mediaDescriptionAdapter: IMediaDescriptionMetadataAdapter,
    private val audioPlayer: IAudioPlayer,
    private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME),
) : PlayerNotificationManager(context, channelId, notificationId, mediaDescriptionAdapter, CustomAudioActionReceiver(audioPlayer)) {

    /**
     * Set only after the channel is actually created on API 26 and above, so later
     * createNotification calls skip the system call; it is never reset.
     */
    private var channelCreated = false

    /**
     * Invoked after every post in updateNotification with the exact notification that was just
     * posted.
     */
    var notificationUpdateListener: ((Notification) -> Unit)? = null

    /**
     * Used for notify and cancel; createNotificationChannel declares a local val of the same name
     * holding the platform NotificationManager, which shadows this field there.
     */
    private val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)

    private fun createNotificationChannel() {
        logger.debug("create notification channel ")
        // Channels exist only from API 26 on, so on older devices nothing is created and
        // channelCreated stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelCreated.not()) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                enableVibration(false)
                enableLights(false)
                // Clearing the sound keeps the channel silent even though IMPORTANCE_DEFAULT would
                // otherwise play the default notification sound.
                setSound(null, null)
                setShowBadge(false)
            }
            // Once a channel with this id exists, the system keeps its importance and sound
            // settings, so editing the apply block does not change an already created channel.
            notificationManager.createNotificationChannel(notificationChannel)

            channelCreated = true
        }
    }

    fun cancelNotification() {
        // Uses the same id as updateNotification, so it removes whatever notification was posted
        // last; the listener is not told.
        notificationManager.cancel(notificationId)
    }

    /**
     * When false, next is always removed from the actions, whatever the playlist holds.
     */
    var allowNextButton = true
    var allowPrevButton = true
    /**
     * When true, next is also hidden if audioPlayer.playlist reports no next item; when false the
     * playlist is not consulted.
     */
    var playbackManagedLocally = true

    /**
     * Custom action receiver that forwards the previous/next notification actions to the audio player
     */
    class CustomAudioActionReceiver(private val audioPlayer: IAudioPlayer) : CustomActionReceiver {

        private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)

        /**
         * Both actions are always offered, whatever the player; getActions removes them later
         * where needed.
         */
        override fun getCustomActions(player: Player?): List<String> {
            return listOf(
                ACTION_CUSTOM_PREVIOUS,
                ACTION_CUSTOM_NEXT,
            )
        }

        override fun createCustomActions(context: Context): Map<String, NotificationCompat.Action> {
            logger.debug("Creating Custom Audio Action Receiver")
            logger.debug("the SDK BUILD:" + Build.VERSION.SDK_INT.toString())
            // From API 31 on, a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // added there; older versions use FLAG_CANCEL_CURRENT alone.
            val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                logger.debug("FLAG Mutable for SDK 31 and more" )
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                logger.debug("FLAG Cancel Current for SDK 30 and less" )
                PendingIntent.FLAG_CANCEL_CURRENT
            }
            // Both broadcasts use request code 0, but PendingIntent matching compares intent
            // actions, so the two stay distinct. setPackage limits delivery to this app.
            return mapOf(
                Pair(ACTION_CUSTOM_PREVIOUS,
                    NotificationCompat.Action(
                        R.drawable.exo_notification_previous,
                        context.getString(R.string.exo_controls_previous_description),
                        PendingIntent.getBroadcast(context,
                                0,
                                Intent(ACTION_CUSTOM_PREVIOUS).setPackage(context.packageName),
                                pendingIntentFlags),
                    )
                ),
                Pair(ACTION_CUSTOM_NEXT,
                    NotificationCompat.Action(
                        R.drawable.exo_notification_next,
                        context.getString(R.string.exo_controls_next_description),
                        PendingIntent.getBroadcast(context,
                                0,
                                Intent(ACTION_CUSTOM_NEXT).setPackage(context.packageName),
                                pendingIntentFlags),
                    )
                )
            )
        }

        /**
         * Any other action, or a null one, is ignored; both handled actions tag the call with
         * PlayerStateTrigger.Notification.
         */
        override fun onCustomAction(player: Player?, action: String?, intent: Intent?) {
            when (action) {
                ACTION_CUSTOM_NEXT -> {
                    audioPlayer.next(trigger = PlayerStateTrigger.Notification)
                }
                ACTION_CUSTOM_PREVIOUS -> {
                    audioPlayer.prev(trigger = PlayerStateTrigger.Notification)
                }
            }
        }
    }

    override fun createNotification(player: Player?, largeIcon: Bitmap?): Notification {
        // The channel must exist before the base class builds the notification, so it is created
        // here on every build path, including updateNotification.
        createNotificationChannel()

        return super.createNotification(player, largeIcon)
    }

    /**
     * The returned indices are positions in the list getActions returns. For example, [prev,
     * pause, next] gives [0, 1, 2], and in playback state 4 only prev and next remain.
     */
    override fun getActionIndicesForCompactView(player: Player): IntArray {
        // Play/pause and the custom previous/next actions go into the compact view
        val compactActionIndices = mutableListOf<Int>()
        getActions(player).forEachIndexed { index, action ->
            when (action) {
                PlayerNotificationManager.ACTION_PLAY,
                PlayerNotificationManager.ACTION_PAUSE,
                ACTION_CUSTOM_PREVIOUS,
                ACTION_CUSTOM_NEXT -> compactActionIndices.add(index)
            }
        }
        return compactActionIndices.toIntArray()
    }

    override fun getActions(player: Player): MutableList<String> {
        val superActions = super.getActions(player)
        // Next is hidden when it is not allowed or when a locally managed playlist has no next item
        if (!allowNextButton || (playbackManagedLocally && !audioPlayer.playlist.hasNext())) {
            superActions.remove(ACTION_CUSTOM_NEXT)
        }
        // Removing and then re-inserting at index 0 puts previous first, exactly once. For
        // example, [pause, prev, next] becomes [prev, pause, next], or [pause, next] when
        // allowPrevButton is false.
        superActions.remove(ACTION_CUSTOM_PREVIOUS)
        if (allowPrevButton) {
            superActions.add(0, ACTION_CUSTOM_PREVIOUS)
        }
        // No play/pause buttons in playback state 4 (ended)
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            superActions.remove(PlayerNotificationManager.ACTION_PLAY)
            superActions.remove(PlayerNotificationManager.ACTION_PAUSE)
        }
        return superActions
    }

    /**
     * Rebuilds the notification with the item's cover image, posts it and passes it to the update listener.
     */
    fun updateNotification(player: Player, playerItem: IPlayerItem) {
        // No chronometer for items whose media length is 0
        val mediaLengthInMillis = playerItem.audioMetadata?.mediaLengthInMillis
        // Only an exact length of 0 hides the chronometer; a null metadata or null length keeps it
        // shown.
        val forceHideChronometer = mediaLengthInMillis != null && mediaLengthInMillis == 0L
        // Set before createNotification so that the notification built next uses it.
        setUseChronometer(forceHideChronometer.not())

        val notification = createNotification(player, playerItem.coverImage)

        // Posting under the same id replaces the previous notification rather than adding a second
        // one.
        notificationManager.notify(notificationId, notification)

        notificationUpdateListener?.invoke(notification)
    }

    companion object {
        /**
         * These strings are both the broadcast intent actions and the map keys in
         * createCustomActions, so they must match in onCustomAction.
         */
        const val ACTION_CUSTOM_PREVIOUS = "de.torvatec.connected.lib.exoplayer.prev"
        const val ACTION_CUSTOM_NEXT = "de.torvatec.connected.lib.exoplayer.next"
    }
}
