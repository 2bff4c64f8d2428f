/*
 * Runs an Android service that keeps a shared audio player alive and ties it to a media session
 * and an ExoPlayer notification. A caller first hands the player to the companion's startService,
 * which starts the service in the foreground. onCreate then picks up that player, builds the
 * metadata adapter, notification manager and media session controller, and registers reactive
 * subscriptions. Player state streams decide whether the notification shows and whether the
 * service stays in the foreground, while playlist selection streams refresh the notification
 * buttons. All subscriptions share one CompositeDisposable, which onDestroy clears before stopping
 * the player and releasing the session.
 */
package de.torvatec.connected.lib.audio.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import de.torvatec.connected.lib.audio.models.PlayerState.*
import de.torvatec.connected.lib.audio.models.PlayerStateTrigger
import de.torvatec.connected.lib.audio.player.ExoBasePlayer
import de.torvatec.connected.lib.audio.player.IAudioPlayer
import de.torvatec.connected.lib.audio.player.MediaSessionController
import de.torvatec.connected.lib.logging.Loggers
import de.torvatec.connected.lib.setup.AlexaSetup
import de.torvatec.connected.lib.util.kotlin_extensions.observeOnMain
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

class PlayerService : Service() {

    private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)
    private val binder = LocalBinder()

    private var smallIcon: Int = 0
    /**
     * True while startForeground has been called without a matching stopForeground, so state
     * changes never repeat either call.
     */
    private var isForegroundService: Boolean = false

    /**
     * Guards setNotificationVisible so the player is attached to or detached from the notification
     * only on a real change.
     */
    private var notificationVisible: Boolean = false
    /**
     * Latest notification built or updated by the manager, reused whenever the service returns to
     * the foreground.
     */
    private var notification: Notification? = null

    private lateinit var compositeDisposable: CompositeDisposable

    lateinit var audioPlayer: IAudioPlayer
    lateinit var notificationManager: AudioPlayerNotificationManager
    private lateinit var mediaSessionController: MediaSessionController
    lateinit var mediaDescriptionMetadataAdapter: IMediaDescriptionMetadataAdapter

    override fun onCreate() {
        super.onCreate()
        logger.debug("Creating player service")
        val config = AlexaSetup.alexaNotificationProvider
        logger.debug ("audio player request player")
        // A player already assigned is kept; otherwise the one stored by startService is used, and
        // reading requestedPlayer throws if startService never assigned it.
        if (this::audioPlayer.isInitialized) {
            logger.debug ("audio player isInitialized ")

        } else {
            audioPlayer = requestedPlayer

        }
        logger.debug(StringBuilder("Audio Player value {").append(audioPlayer).append('}').toString())
        // Takes the configured icon only when it is non-null; the default 0 means no custom icon,
        // which registerForNotification checks.
        smallIcon = config.smallIcon ?: smallIcon
        logger.debug("Alexa Config Small Icon value :: {" + config + ".smallIcon}")

        logger.debug("SmallIcon")
        // Must exist before registerForNotification and subscribeToPlayerStates, which both add to
        // it.
        compositeDisposable = CompositeDisposable()
        logger.debug("Media Description Metadata Adapter start")
        mediaDescriptionMetadataAdapter = MediaDescriptionMetadataAdapter(audioPlayer, this, config)
        logger.debug("Media Description Metadata Adapter success")

        logger.debug("Init AudioPlayerNotificationManager")

        notificationManager = AudioPlayerNotificationManager(
                this,
                config.notificationChannelId,
                config.notificationChannelName,
                config.notificationId,
                mediaDescriptionMetadataAdapter,
                audioPlayer
        )
        logger.debug("success AudioPlayerNotificationManager")
        logger.debug("audioPlayer.init()")
        audioPlayer.init()
        logger.debug("Audio success init ")

        logger.debug("Media Session Compact)")
        // An immutable broadcast for ACTION_MEDIA_BUTTON, given to the session as its media button
        // receiver.
        val mediaButtonIntent = PendingIntent.getBroadcast(this, 0, Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_IMMUTABLE)
        val mediaSession = MediaSessionCompat(this, MEDIA_SESSION_TAG_NAME, null, mediaButtonIntent)
        mediaSessionController = MediaSessionController(audioPlayer, mediaSession, mediaDescriptionMetadataAdapter)
        logger.debug(" mediaSessionController Init")
        mediaSessionController.init()
        logger.debug(" mediaSessionController success ")
        // registerForNotification reads the controller's session token, so it must follow the
        // controller's init. showForegroundNotification runs last and calls startForeground, which
        // a service started through startForegroundService must do soon after it starts.
        registerForNotification()
        subscribeToPlayerStates()
        showForegroundNotification()
        logger.debug("Created player service")
    }

    /**
     * Casts on every access, so it always reflects the current audioPlayer.
     */
    private val exoBasePlayer
        get() = audioPlayer.basePlayer as ExoBasePlayer

    private fun registerForNotification() {
        notificationManager.apply {
            setMediaSessionToken(mediaSessionController.mediaSession.sessionToken)
            if (smallIcon != 0) setSmallIcon(smallIcon)
            // Turns off the stop action, rewind and fast-forward (0 ms increments) and navigation,
            // leaving play/pause and the per-item next/previous buttons.
            setOngoing(false)
            setStopAction(null)
            setRewindIncrementMs(0)
            setFastForwardIncrementMs(0)
            setUseNavigationActions(false)

            // Each metadata event switches to the playlist's selection stream and drops items
            // without metadata. It keeps only the latest item per 400 ms window, resubscribes once
            // after an error, waits a further 400 ms and applies the result on the main thread.
            // Example: selections at 0, 100 and 300 ms yield only the 300 ms one, emitted at 400
            // ms and applied near 800 ms.
            compositeDisposable.add(
                    audioPlayer.metadataAvailableObservable
                            // Check/update the UI after metadata has changed,
                            // listening to the playlist selection too.
                            .switchMap { audioPlayer.playlist.selectionObservable }
                            .filter { it.item.audioMetadata != null }
                            .throttleLast(400, TimeUnit.MILLISECONDS)
                            .retry(1)
                            .delay(400, TimeUnit.MILLISECONDS)
                            .observeOnMain()
                            .subscribe({
                                val item = it.item
                                val player = exoBasePlayer.player

                                logger.run {
                                    debug(StringBuilder("Changing to track ").append(item.id).append(" (playWhenReady: ").append(player.playWhenReady).append(')').toString())
                                }
                                // Next and previous buttons follow the selected item's own flags.
                                allowNextButton = item.nextTrackEnabled
                                allowPrevButton = item.prevTrackEnabled

                                playbackManagedLocally = item.playbackManagedLocally

                                setUsePlayPauseActions(true)
                                updateNotification(player, item)
                            }, {
                                logger.error("Playlist item observing failed", it)
                            })
            )

            // Keeps the notification field current, so a later startForeground posts the newest
            // content.
            notificationUpdateListener = { notification ->
                this@PlayerService.notification = notification
                logger.debug(StringBuilder("Updated notification to text: ").append(notification.extras.get(Notification.EXTRA_TEXT)).toString())
            }
            setNotificationListener(object : PlayerNotificationManager.NotificationListener {
                // A dismissed notification stops playback with the Notification trigger and then
                // stops the service, which leads to onDestroy.
                override fun onNotificationCancelled(notificationId: Int) {
                    logger.debug("Notification was cancelled")
                    // Stop the player on cancel
                    audioPlayer.stop(PlayerStateTrigger.Notification)

                    // Stop the service
                    stopSelf()
                }

                // Promotes the service as soon as the library posts its notification.
                override fun onNotificationStarted(notificationId: Int, notification: Notification) {
                    this@PlayerService.notification = notification
                    isForegroundService = true
                    startForeground(notificationManager.notificationId, notification)
                    logger.debug("Set service foreground")
                }

            })
            setControlDispatcher(NotificationControlDispatcher(audioPlayer))
        }
    }

    /**
     * When visible, attaching the ExoPlayer lets the library keep the notification in step with
     * playback. When hidden, detaching and cancelling remove the notification.
     */
    private fun setNotificationVisible(visible: Boolean) {
        if (notificationVisible != visible) {
            notificationVisible = visible
            when {
                visible -> notificationManager.setPlayer(exoBasePlayer.player)
                else -> {
                    notificationManager.setPlayer(null)
                    notificationManager.cancelNotification()
                }
            }
        }
    }

    /**
     * Builds the notification from the current player before any state arrives, so the service
     * enters the foreground straight from onCreate.
     */
    private fun showForegroundNotification() {
        notification = notificationManager.createNotification(exoBasePlayer.player, null)
        setNotificationVisible(true)
        isForegroundService = true
        startForeground(notificationManager.notificationId, notification)
    }

    private fun subscribeToPlayerStates() {
        compositeDisposable.add(
                audioPlayer.stateObservable
                        .subscribe({
                            when (it) {
                                // Playing or underrunning shows the notification and returns the
                                // service to the foreground, but only once a notification exists.
                                PLAYING, BUFFER_UNDERRUN -> {
                                    setNotificationVisible(true)

                                    // Set the service to foreground when we have a notification created.
                                    if (!isForegroundService && notification != null) {
                                        isForegroundService = true
                                        startForeground(notificationManager.notificationId, notification)
                                    }
                                }
                                IDLE, PAUSED, STOPPED, FINISHED -> {
                                    // stopForeground(false) leaves the foreground while keeping
                                    // the notification on screen, so a paused track stays visible.
                                    if (isForegroundService) {
                                        isForegroundService = false
                                        stopForeground(false)
                                    }
                                }
                                // An UNINITIALIZED state breaks the precondition that init ran in
                                // onCreate, so it throws instead of being ignored.
                                UNINITIALIZED -> throw Error("Player should have been initialized")

                                else -> logger.debug("Player service does not handle player state $it")
                            }
                        }, { logger.error("Player state observing failed", it) })
        )

        // Maps each state and trigger pair to a flag that is true only for STOPPED with the
        // Internal trigger. A stop from the notification, for example, yields false and leaves the
        // notification in place.
        compositeDisposable.add(
                audioPlayer.stateWithTriggerObservable
                        .switchMap {
                            // Check if we got an internal stop
                            val removeNotification = if (it.playerState == STOPPED && it.trigger == PlayerStateTrigger.Internal) {
                                logger.debug("Received internal stop")
                                true
                            } else {
                                false
                            }
                            Observable.just(removeNotification)
                        }
                        .observeOnMain()
                        .subscribe({
                            if (it) {
                                logger.debug("Removing the player notification")
                                setNotificationVisible(false)
                            }
                        }, {
                            logger.error("Player state observing failed", it)
                        })
        )
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Clears the subscriptions first, so the stop issued by requireStopped no longer reaches the
     * state handlers that would change the notification.
     */
    override fun onDestroy() {
        logger.debug("start destroy play service")
        compositeDisposable.clear()
        audioPlayer.requireStopped("Android service destroyed")
        logger.debug("Destroying player service")
        mediaSessionController.destroy()
        notificationManager.setPlayer(null)
        notificationManager.cancelNotification()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // The system does not recreate the service after killing it; a new start must come through
        // startService.
        return Service.START_NOT_STICKY
    }

    /**
     * Hands the running service instance to clients in the same process that bind to it.
     */
    inner class LocalBinder : Binder() {
        internal val service: PlayerService
            get() = this@PlayerService
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)

        /**
         * Static handoff from startService to onCreate; each call overwrites it.
         */
        private lateinit var requestedPlayer: IAudioPlayer

        /**
         * Stores the player before starting the service, because onCreate reads it and the intent
         * carries no player.
         */
        fun startService(context: Context,
                         audioPlayer: IAudioPlayer) {
            logger.debug ("start service (audio player)...")
            // Set service configuration
            requestedPlayer = audioPlayer

            val intent = Intent(context, PlayerService::class.java)
            logger.debug ("Playservice intent ...")
            ContextCompat.startForegroundService(context, intent)
            logger.debug("Start foreground Service")
        }

        /**
         * Media session tag name.
         */
        private const val MEDIA_SESSION_TAG_NAME = "Alexa Streaming"
    }
}
