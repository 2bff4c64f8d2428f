/*
 * Watches whether the loaded player is ready to play and what the audio volume is, and sends low
 * or very low volume warnings through the car communicator. combineLatest joins the two streams.
 * Only pairs seen while playback is ready pass through, and each new pair runs notifyVolumeLevel
 * inside flatMapCompletable. The first notification after init may try adjustMusicVolume instead
 * and stay silent if that succeeds. Later drops send warnings, and a return to normal resets them.
 * init starts the subscription and deinit clears the shared CompositeDisposable.
 */
package de.torvatec.connected.lib.audio.volume

import de.torvatec.connected.lib.alexa_in_car.car.IAlexaCarCommunicator
import de.torvatec.connected.lib.audio.services.IAudioPlayerServiceHandler
import de.torvatec.connected.lib.audio.source.IBluetoothDeviceInfoProvider
import de.torvatec.connected.lib.audio.volume.IAudioManagerService.AudioMode
import de.torvatec.connected.lib.logging.Loggers
import de.torvatec.connected.lib.util.kotlin_extensions.subscribeOnIO
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Handler which sends specific notifications based on playing media and the available audio volume to
 * Alexa Cars SDK.
 */
class AudioVolumeNotificationHandler(
    private val audioVolumeChangeHandler: IAudioVolumeChangeHandler,
    private val bluetoothDeviceInfoProvider: IBluetoothDeviceInfoProvider,
    private val audioPlayerServiceHandler: IAudioPlayerServiceHandler,
    private val alexaCarCommunicator: IAlexaCarCommunicator,
    private val audioManagerService: IAudioManagerService,
    private val disposables: CompositeDisposable
) : IAudioVolumeNotificationHandler {

    private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)

    /**
     * Set to true by the first notifyVolumeLevel call that gets past the readiness check, and set
     * back to false in init, so the first reported level after init counts as the initial one.
     */
    private var volumeAdjusted: Boolean = false

    /**
     * Emits Unit when the mode is NORMAL or UNKNOWN and completes empty during a call or ringtone.
     * A failure reading the mode is logged and also becomes an empty completion, so the
     * flatMapCompletable that uses this does nothing.
     */
    private fun checkNormalAudio() = Maybe.create<Unit> {
        /*
         * Only handle low audio levels for normal operating mode.
         */
        if (isInSpecialAudioMode()) {
            /*
             * Don't do anything if we are in a phone call, ringtone is playing
             * or some other case where we aren't in NORMAL mode.
             */
            it.onComplete()
        } else {
            it.onSuccess(Unit)
        }
    }.doOnError {
        logger.error("Could not detect the current audio mode", it)
    }.onErrorComplete()

    private fun isInSpecialAudioMode() = when (audioManagerService.getAudioMode()) {
        AudioMode.NORMAL, AudioMode.UNKNOWN -> {
            false
        }
        AudioMode.IN_PHONE_CALL -> {
            logger.info("The user is currently on a phone call!")
            true
        }
        AudioMode.IN_VOIP_CALL -> {
            logger.info("The user is currently on a VoIP call!")
            true
        }
        AudioMode.PLAYING_RINGTONE -> {
            logger.info("The ringtone is currently playing!")
            true
        }
    }

    /**
     * The first branch wins at the shared boundary, so 0.2 and 0.3 give VERY_LOW, 0.4 and 0.5 give
     * LOW, and 0.6 gives NORMAL.
     */
    private fun mapAudioVolumeToVolumeLevel(volume: Float) = when {
        volume <= VERY_LOW_AUDIO_THRESHOLD -> VolumeLevel.VERY_LOW
        volume in VERY_LOW_AUDIO_THRESHOLD..LOW_AUDIO_THRESHOLD -> VolumeLevel.LOW
        else -> VolumeLevel.NORMAL
    }

    private fun notifyVolumeLevel(level: VolumeLevel): Completable {
        // Returning here leaves volumeAdjusted unchanged, so the next call made while the
        // communicator is ready still counts as the initial one.
        if (!alexaCarCommunicator.isReady()) {
            logger.warn("AlexaCarCommunicator is not ready. Can't notify volume level")
            return Completable.complete()
        }

        val deviceName = bluetoothDeviceInfoProvider.getDeviceName()
        logger.debug("Bluetooth Device '" + deviceName + "' has audio volume level " + level)

        // Captured before the flag is set, because the LOW branch reads it later, when the Maybe
        // is subscribed.
        val initialVolume = !volumeAdjusted
        volumeAdjusted = true
        return when (level) {
            VolumeLevel.LOW, VolumeLevel.VERY_LOW -> checkNormalAudio().flatMapCompletable {
                // For the initial level, a true result from adjustMusicVolume suppresses the
                // warning. A false result, or any later low level, sends the warning that matches
                // the band.
                if (initialVolume && audioManagerService.adjustMusicVolume()) {
                    Completable.complete()
                } else {
                    if (level == VolumeLevel.LOW) {
                        alexaCarCommunicator.sendLowVolumeWarning(deviceName)
                    } else {
                        alexaCarCommunicator.sendVeryLowVolumeWarning(deviceName)
                    }
                }
            }
            // A NORMAL first level sends nothing, since no warning has been sent yet that would
            // need resetting.
            VolumeLevel.NORMAL -> if (initialVolume) {
                Completable.complete()
            } else {
                alexaCarCommunicator.resetVolumeWarning()
            }
        }
    }

    /**
     * switchMap drops the previous player's state stream whenever a new player is loaded.
     */
    private fun playbackReadyObservable() = audioPlayerServiceHandler.getLoadedPlayer()
        .switchMap { player ->
            player.stateObservable.map { player.isPlaybackReady }
        }
        .distinctUntilChanged()

    private fun subscribeToPlaybackAndVolumeChanges(): Disposable {
        return Observable.combineLatest(
            playbackReadyObservable(),
            volumeLevelObservable(),
            BiFunction<Boolean, VolumeLevel, VolumeLevelWithPlaybackState> { playbackReady, volumeLevel ->
                VolumeLevelWithPlaybackState(volumeLevel, playbackReady)
            })
            .filter { it.playbackReady }
            .distinctUntilChanged()
            .flatMapCompletable { notifyVolumeLevel(it.volumeLevel) }
            .subscribe(
                { logger.warn("Completed subscription to playback and volume changes unexpectedly") },
                { logger.error("Error while sending VolumeChange information", it) }
            )
    }

    /**
     * Volumes are mapped to bands and deduplicated, so a change from 0.4 to 0.45 emits nothing.
     * The source is subscribed on the IO scheduler.
     */
    private fun volumeLevelObservable() = audioVolumeChangeHandler.getAudioVolume()
        .map {
            logger.debug("Audio volume is $it")
            mapAudioVolumeToVolumeLevel(it)
        }
        .distinctUntilChanged()
        .subscribeOnIO()

    override fun deinit() {
        audioVolumeChangeHandler.deinit()
        disposables.clear()
    }

    override fun init() {
        volumeAdjusted = false
        audioVolumeChangeHandler.init()
        disposables.add(subscribeToPlaybackAndVolumeChanges())
    }

    private enum class VolumeLevel {
        NORMAL, LOW, VERY_LOW
    }

    private data class VolumeLevelWithPlaybackState(
        val volumeLevel: VolumeLevel,
        val playbackReady: Boolean
    )

    companion object {
        const val LOW_AUDIO_THRESHOLD = 0.5f
        const val VERY_LOW_AUDIO_THRESHOLD = 0.3f
    }
}
