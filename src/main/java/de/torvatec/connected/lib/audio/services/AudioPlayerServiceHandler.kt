/*
 * Ties the player's state stream to audio focus and to the lifetime of PlayerService. Nothing
 * happens until getLoadedPlayer is first called: that subscribes to stateObservable and passes the
 * player to playerLoadedRelay, which callers observe. Whenever the player reports PLAYING,
 * BUFFER_UNDERRUN or IDLE, focus is requested, and PlayerService is started if the request is
 * granted. Later focus changes pause or resume the player. destroy disposes the subscription,
 * stops the service and abandons the focus.
 */
package de.torvatec.connected.lib.audio.services

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import com.jakewharton.rxrelay2.BehaviorRelay
import de.torvatec.connected.lib.audio.models.PlayerState
import de.torvatec.connected.lib.audio.player.IAudioPlayer
import de.torvatec.connected.lib.logging.Loggers
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Class that reacts to a player's state changes and handles lifecycle of its service and requesting
 * audiofocus appropriately.
 */
class AudioPlayerServiceHandler(private val context: Context, private val audioPlayer: IAudioPlayer) : IAudioPlayerServiceHandler,
    AudioManager.OnAudioFocusChangeListener {

    private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)

    /**
     * Receives audioPlayer in init; getLoadedPlayer exposes it only through hide().
     */
    private val playerLoadedRelay: BehaviorRelay<IAudioPlayer> = BehaviorRelay.create()

    /**
     * Guards init so that it runs once; getLoadedPlayer and destroy are both synchronized, so the
     * check and the set happen together.
     */
    private var playerServiceInitialized = false

    private val compositeDisposable = CompositeDisposable()

    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun init() {
        compositeDisposable.add(subscribeToPlayerStates())
        playerLoadedRelay.accept(audioPlayer)
    }

    /**
     * The error handler only logs, and in RxJava an error ends the stream, so after one no later
     * state reaches this handler.
     */
    private fun subscribeToPlayerStates(): Disposable = audioPlayer.stateObservable
        .subscribe(
            { playerState ->
                logger.debug(playerState.name)
                when (playerState) {
                    PlayerState.PLAYING,
                    PlayerState.BUFFER_UNDERRUN,
                    PlayerState.IDLE -> {
                        // Every matching state requests focus and starts the service again. With
                        // delayed gain accepted on API 26 and above, the result can be
                        // AUDIOFOCUS_REQUEST_DELAYED, and then the service is not started here.
                        if (requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            logger.info("Audiofocus granted -> starting player service")
                            PlayerService.startService(context, audioPlayer)
                        }
                    }
                    else -> {
                        // do nothing
                    }
                }
            },
            { error ->
                logger.error("Failed subscribing to player", error)
            }
        )

    /**
     * Lazy, so the API 26 class is built only on the paths that need it, and the same instance is
     * reused so abandonAudioFocusRequest matches the request made.
     */
    private val audioFocusRequest: AudioFocusRequest by lazy {
        buildAudioFocusRequest()
    }

    /**
     * Requests audio focus, through an AudioFocusRequest from API 26 on.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun requestAudioFocus() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        audioManager.requestAudioFocus(audioFocusRequest)
    } else {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    /**
     * Abandons the audio focus.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun abandonAudioFocus(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest)
        } else {
            audioManager.abandonAudioFocus(this)
        }

    /**
     * Called when we're gaining or losing audiofocus from other applications.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        val state = audioPlayer.currentState
        when (focusChange) {
            // Only a permanent loss is handled; transient loss and ducking fall through. A loss
            // during BUFFER_UNDERRUN keeps playback and focus.
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (state != PlayerState.BUFFER_UNDERRUN) {
                    logger.info("Audiofocus lost -> pausing playback and abandoning audio focus")
                    audioPlayer.pause()
                    // After abandoning, no further focus callbacks arrive, so playback resumes
                    // only when a new request is made on the next matching state.
                    abandonAudioFocus()
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Resumes only from PAUSED; a gain that arrives while IDLE, for example, is only
                // logged.
                if (state == PlayerState.PAUSED) {
                    logger.info("Audiofocus gained -> resuming playback")
                    audioPlayer.play()
                } else {
                    logger.debug("Audiofocus gained in state $state -> ignoring")
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun buildAudioFocusRequest(): AudioFocusRequest {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
            .build()

        // The builder requires a listener when delayed focus gain is accepted, which is why
        // setOnAudioFocusChangeListener is always set here.
        return AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(audioAttributes)
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(this)
            .build()
    }

    /**
     * Disposes the state subscription, stops the player service and gives up the audio focus.
     */
    @Synchronized
    override fun destroy() {
        compositeDisposable.clear()
        stopService(reason = "Alexa service termination")
        abandonAudioFocus()
        playerServiceInitialized = false
    }

    /**
     * Initializes on the first call and returns the loaded player.
     */
    @Synchronized
    override fun getLoadedPlayer(): Observable<IAudioPlayer> {
        if (playerServiceInitialized.not()) {
            playerServiceInitialized = true
            init()
        }
        return playerLoadedRelay.hide()
    }

    /**
     * Stops the service that plays the audio.
     */
    override fun stopService(reason: String) {
        logger.info("Requesting player service to stop because of $reason")
        // The player is stopped before the service, with the same reason string that gets logged.
        audioPlayer.requireStopped(reason)
        val serviceIntent = Intent(context, PlayerService::class.java)
        context.stopService(serviceIntent)
    }
}
