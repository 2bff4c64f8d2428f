/*
 * Starts and stops the library's streaming features for one car connection. init reads the feature
 * toggle once. When the toggle is on, init contacts the car, initialises the directive, event and
 * volume handlers and keeps four Rx subscriptions in a CompositeDisposable. destroy undoes these
 * steps only if init enabled them. All collaborators are injected, and the flag set in init is the
 * only state shared between the two calls.
 */
package de.torvatec.connected.lib.setup

import android.os.Build
import de.torvatec.connected.lib.alexa_in_car.car.IAlexaCarCommunicator
import de.torvatec.connected.lib.alexa_in_car.car.ICarContext
import de.torvatec.connected.lib.alexa_in_car.directives.IAudioPlayerDirectiveHandler
import de.torvatec.connected.lib.alexa_in_car.events.IAvsAudioPlayerEventHandler
import de.torvatec.connected.lib.alexa_in_car.speech.IAlexaPlaybackErrorHandlerService
import de.torvatec.connected.lib.audio.player.IAudioPlayer
import de.torvatec.connected.lib.audio.services.IAudioPlayerServiceHandler
import de.torvatec.connected.lib.audio.source.IAudioSourceHandler
import de.torvatec.connected.lib.audio.volume.IAudioVolumeNotificationHandler
import de.torvatec.connected.lib.logging.Loggers
import de.torvatec.connected.lib.util.IDynamicFeatureToggle
import de.torvatec.connected.lib.util.kotlin_extensions.observeOnMain
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.slf4j.Logger

/**
 * Facade for AlexaStreaming Feature:
 *
 * - audio player handling (preparing / playing sounds and music from alexa services)
 *
 */
class AlexaStreamingFacade(private val alexaFeatureToggle: IDynamicFeatureToggle<Boolean>,
                           private val alexaCarCommunicator: IAlexaCarCommunicator,
                           private val audioPlayerDirectiveHandler: IAudioPlayerDirectiveHandler,
                           private val audioPlayerServiceHandler: IAudioPlayerServiceHandler,
                           private val avsAudioPlayerEventHandler: IAvsAudioPlayerEventHandler,
                           private val alexaPlaybackErrorHandlerService: IAlexaPlaybackErrorHandlerService,
                           private val audioVolumeNotificationHandler: IAudioVolumeNotificationHandler,
                           private val eventsProvider: IUserEventsProvider,
                           private val audioSourceHandler: IAudioSourceHandler) : IAlexaStreamingFacade {

    private val logger: Logger = Loggers.getAlexaLogger()
    private val disposables = CompositeDisposable()
    /**
     * Written by init and read by destroy, so destroy does nothing when init has not run or found
     * the feature disabled.
     */
    private var alexaInCarEnabled = false

    override fun init(carContext: ICarContext) {
        // The toggle is read only here, so a change to it takes effect at the next init.
        alexaInCarEnabled = alexaFeatureToggle.currentValue
        if (alexaInCarEnabled) {
            alexaCarCommunicator.highFive(carContext)
            audioPlayerDirectiveHandler.init()
            avsAudioPlayerEventHandler.init()
            audioVolumeNotificationHandler.init()
            // Collected so that destroy can end all four subscriptions in one call.
            disposables.addAll(
                    subscribeToErrorFileSynchronization(),
                    subscribeToPlaybackErrorHandlerService(),
                    subscribeToUserLogout(),
                    subscribeToSwitchToAudioSource()
            )
            logger.debug("Alexa connection started (library ${AlexaSetup.versionName}" +
                    "@8549993 in PID ${android.os.Process.myPid()} on Android ${Build.VERSION
                            .RELEASE}) using $carContext")
        } else {
            logger.info("Alexa is disabled")
        }

    }

    /**
     * The two lambdas are the completion and error callbacks. The monitoring stream is expected to
     * run for the whole connection, so completion is only logged as a warning, and an error is
     * logged with its throwable.
     */
    private fun subscribeToPlaybackErrorHandlerService(): Disposable =
            alexaPlaybackErrorHandlerService.monitorPlaybackErrors()
                    .subscribe(
                            { logger.warn("Subscribing to playback errors completed unexpectedly") },
                            { logger.error("Handling playback errors failed", it) }
                    )

    /**
     * Subscribes to a chain built from the two audio source handler streams. As with playback
     * errors, completion is unexpected and only logged, and failures are logged with their cause.
     */
    private fun subscribeToSwitchToAudioSource(): Disposable =
            audioSourceHandler.switchAudioOnPlayCommands()
                    .mergeWith(audioSourceHandler.switchAudioBackAfterFinish())
                    .subscribe(
                            { logger.warn("Automatic audio source switching completed unexpectedly") },
                            { logger.error("Automatic audio source switching failed", it) }
                    )

    /**
     * Each logout event is moved to the main thread by observeOnMain before flatMapCompletable
     * handles it.
     */
    private fun subscribeToUserLogout(): Disposable =
            eventsProvider.userLoggedOut()
                    .observeOnMain()
                    .flatMapCompletable {
                        // stopService is called directly inside the lambda. Only the value of
                        // clearUserAuthentication becomes the Completable that the chain waits on.
                        audioPlayerServiceHandler.stopService("user logout")
                        alexaCarCommunicator.clearUserAuthentication()
                    }
                    .subscribe(
                            { logger.info("Clearing Alexa BON token because user logged out") },
                            { logger.error("Handling user logout of Alexa failed", it) }
                    )

    /**
     * Teardown runs in roughly the same order as init, and the handlers are deinitialised before
     * the subscriptions are disposed.
     */
    override fun destroy() {
        if (alexaInCarEnabled) {
            logger.debug("Alexa connection terminated so unsubscribing from Alexa")
            alexaCarCommunicator.mopUp()
            audioPlayerServiceHandler.destroy()
            audioPlayerDirectiveHandler.deinit()
            avsAudioPlayerEventHandler.deinit()
            audioVolumeNotificationHandler.deinit()
            disposables.clear()
        }
    }

    /**
     * blockingFirst blocks the calling thread until getLoadedPlayer emits. It rethrows the
     * stream's error, or throws NoSuchElementException if the stream completes without emitting.
     */
    override fun getAudioPlayer(): IAudioPlayer {
        return audioPlayerServiceHandler.getLoadedPlayer()
                .blockingFirst()
    }

    /**
     * Each call creates a new subscription. The one made in init is held in disposables, while any
     * other caller owns the Disposable it receives and must dispose of it.
     */
    override fun subscribeToErrorFileSynchronization(): Disposable {

        return alexaPlaybackErrorHandlerService.downloadErrorFilesIfRequired()
                .subscribe(
                        { logger.debug("Alexa Error files synchronized") },
                        { logger.error("Error synchronizing Alexa Error files", it) }
                )

    }


}
