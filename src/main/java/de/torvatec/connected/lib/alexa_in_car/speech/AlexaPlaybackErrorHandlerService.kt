/*
 * Plays a spoken error message stored on the device when the loaded audio player reports an error.
 * It also keeps the set of recordings current by downloading and unzipping an archive at most once
 * every 24 hours. monitorPlaybackErrors feeds each player error to playPlaybackErrorMessage, which
 * switches the car to Bluetooth, plays the recording for the stored Alexa language, then reports
 * streaming as finished. Playback is throttled through the shared earliestAllowedTime, guarded by
 * synchronized(this). Downloads retry with backoff, and the sync check is repeated under a lock
 * before unzipping.
 */
package de.torvatec.connected.lib.alexa_in_car.speech

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import de.torvatec.connected.lib.alexa_in_car.car.IAlexaCarCommunicator
import de.torvatec.connected.lib.apis.avs.IAvsPrerecordedAudioApi
import de.torvatec.connected.lib.audio.player.PlayerError
import de.torvatec.connected.lib.audio.services.IAudioPlayerServiceHandler
import de.torvatec.connected.lib.logging.IAlexaAnalytics
import de.torvatec.connected.lib.logging.Loggers
import de.torvatec.connected.lib.util.ExponentialBackoffPolicy
import de.torvatec.connected.lib.util.IConnectivityProvider
import de.torvatec.connected.lib.util.ZipUtils
import de.torvatec.connected.lib.util.kotlin_extensions.observeOnIO
import de.torvatec.connected.lib.util.kotlin_extensions.observeOnMain
import de.torvatec.connected.lib.util.kotlin_extensions.subscribeOnIO
import de.torvatec.connected.lib.util.kotlin_extensions.subscribeOnMain
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import okhttp3.ResponseBody
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class AlexaPlaybackErrorHandlerService(
    private val internalAppFolder: File,
    private val avsPrerecordedAudioApi: IAvsPrerecordedAudioApi,
    private val audioPlayerServiceHandler: IAudioPlayerServiceHandler,
    private val alexaCarCommunicator: IAlexaCarCommunicator,
    private val context: Context,
    private val alexaErrorMessageLastSyncStorageService: IAlexaErrorMessageLastSyncStorageService,
    private val alexaLanguageStorageService: IAlexaLanguageStorageService,
    private val alexaAnalytics: IAlexaAnalytics,
    private val connectivityProvider: IConnectivityProvider

) : IAlexaPlaybackErrorHandlerService {

    private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)

    /**
     * Created on first access only. mkdir makes just the last directory, so internalAppFolder must
     * already exist; if the folder is already there, nothing changes.
     */
    private val errorRecordingsFolder by lazy {
        File(internalAppFolder, ERROR_RECORDINGS_FOLDER_NAME).apply {
            mkdir()
        }
    }

    /**
     * Recomputed on every access and always points at the en_US path, whether or not the file
     * exists.
     */
    private val defaultAudioFile: File
        get() = File(errorRecordingsFolder, ERROR_RECORDING_FILENAME_EN_US)

    /**
     * For Locale("de", "DE") this looks for "alexa_error_de_DE.mp3". The en_US fallback is not
     * checked here, so callers still have to test exists() on the result.
     */
    override fun getErrorRecordingForLanguage(alexaLanguage: Locale): File {
        val errorMessageFileName = getFilenameForLanguage(alexaLanguage)
        var file = File(errorRecordingsFolder, errorMessageFileName)

        if (!file.exists()) {
            logger.debug(
                    "Could not find the audio file for language ".plus(alexaLanguage.displayLanguage)
                            .plus(" named ")
                            .plus(
                                    errorMessageFileName
                            )
                            .plus(", falling back to English")
            )
            file = defaultAudioFile
        }
        return file
    }

    /**
     * Runs only on subscription (the caller subscribes it on the main thread). The session is
     * marked active with STATE_PLAYING at position 0 and speed 1.0. The player gets no data source
     * here; playStream adds it.
     */
    private fun createPlayerAndSession(): Single<MediaPlayerWithSession> {
        return Single.fromCallable {
            logger.debug("Creating audio player for audio error message")

            val mediaSession = MediaSessionCompat(this.context, "Streaming Failure Message")
            mediaSession.isActive = true
            mediaSession.setPlaybackState(
                    PlaybackStateCompat.Builder()
                            .setState(
                                    PlaybackStateCompat.STATE_PLAYING,
                                    0L,
                                    1.0f
                            )
                            .setBufferedPosition(0)
                            .build()
            )

            val mediaPlayer = MediaPlayer().apply {
                val audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()

                setAudioAttributes(audioAttributes)
            }

            MediaPlayerWithSession(mediaPlayer, mediaSession)
        }
    }

    /**
     * Uptime in ms before which no new message may start. It starts at 0 and uptimeMillis is never
     * negative, so the first request always plays.
     */
    private var earliestAllowedTime = 0L

    private fun playAudioErrorMessage(locale: Locale): Completable {
        // Deferred so the throttle is checked when subscribed, not when the Completable is built.
        return Completable.defer {
            synchronized(this) {
                // The check and the update share one lock, so two errors arriving together cannot
                // both start playback.
                if (time() < earliestAllowedTime) {
                    // Do nothing if we are before the earliest allowed time
                    return@defer Completable.complete()
                }
                // Example: a start at uptime 50000 blocks further starts until 60000. If playback
                // completes at 54000, doOnComplete moves the limit to 57000.
                earliestAllowedTime = time() + MINIMUM_SPEECH_DURATION_MS
            }

            val audioRecording = getErrorRecordingForLanguage(locale)

            if (audioRecording.exists()) {
                // Creation runs on main and preparing and playing on IO; release happens back on
                // main. If the completion listener has not fired within DELAY_DESTROY_PLAYER_MS,
                // timeout ends the chain with an error, and playStream releases the player. The
                // steps after it are then skipped, so the 10000 ms block set above stays in force.
                createPlayerAndSession()
                        .subscribeOnMain()
                        .observeOnIO()
                        .flatMap(playStream(audioRecording.absolutePath))
                        .timeout(DELAY_DESTROY_PLAYER_MS, TimeUnit.MILLISECONDS)
                        .observeOnMain()
                        .flatMapCompletable(stopPlayer())
                        .doOnComplete {
                            synchronized(this) {
                                earliestAllowedTime =
                                        time() + DELAY_TO_NEXT_SPEECH_MS
                            }
                        }
            } else {
                // earliestAllowedTime was already moved forward, so further requests stay blocked
                // for the full window even though nothing played.
                logger.error(
                        "Audio error message file for " + locale + " could not " +
                                "be found: " + audioRecording
                )
                Completable.complete()
            }
        }
    }

    /**
     * Returns a function for flatMap. The Single emits only when MediaPlayer reports completion.
     * prepare() is synchronous and blocks the IO thread until the file is ready. Exceptions from
     * setDataSource or prepare inside create reach the chain as errors. On an error, or when the
     * timeout or a newer message cancels the wait, the player and session are released here.
     */
    private fun playStream(path: String): (MediaPlayerWithSession) -> Single<MediaPlayerWithSession> {
        return { mediaPlayerWithSession ->
            Single.create<MediaPlayerWithSession> { sessionEmitter ->
                logger.debug("Playing audio error message now")
                mediaPlayerWithSession.mediaPlayer.apply {
                    setDataSource(path)
                    setOnCompletionListener {
                        sessionEmitter.onSuccess(mediaPlayerWithSession)
                    }
                    prepare()
                    start()
                }
            }
                    .doOnError { stopPlayer()(mediaPlayerWithSession).subscribe() }
                    .doOnDispose { stopPlayer()(mediaPlayerWithSession).subscribe() }
        }
    }

    /**
     * True when the last sync is more than 24 hours old or the en_US recording is missing.
     * Example: a last sync 25 hours ago gives true; one 2 hours ago gives true only if the default
     * file is absent.
     */
    private fun shouldSynchronize(): Boolean {
        val earliestAllowedDate = Calendar.getInstance().apply { this.add(Calendar.HOUR, -SYNCHRONIZATION_INTERVAL_HOURS) }

        return alexaErrorMessageLastSyncStorageService
                .lastCheckedOn
                .before(earliestAllowedDate.time) || !File(
                errorRecordingsFolder,
                ERROR_RECORDING_FILENAME_EN_US
        ).exists()
    }

    /**
     * Destructures through the data class component functions, then releases the player before the
     * session. It runs on main because of the observeOnMain before it.
     */
    private fun stopPlayer(): (MediaPlayerWithSession) -> Completable {
        return { (mediaPlayer, mediaSession) ->
            Completable.fromCallable {
                logger.debug("Playing the audio error message finished")
                mediaPlayer.release()
                mediaSession.release()
            }
        }
    }

    override fun downloadErrorFilesIfRequired(): Completable {
        // Deferred so shouldSynchronize runs at subscription; the whole chain is subscribed on IO.
        return Completable.defer {
            if (shouldSynchronize()) {
                val retryWithNetwork =
                        connectivityProvider.backoffWithNetwork(ExponentialBackoffPolicy(), MAX_DOWNLOAD_ATTEMPTS)

                // Each download error is zipped with the next item from retryWithNetwork, and each
                // pair resubscribes to getZipFile. When retryWithNetwork completes, the zipped
                // stream completes too, and retryWhen then completes this Completable without an
                // error. Running out of attempts is therefore only logged.
                avsPrerecordedAudioApi.getZipFile()
                        .flatMapCompletable(::downloadZipFile)
                        .retryWhen { errors: Flowable<Throwable> ->
                            errors.zipWith(
                                    retryWithNetwork,
                                    BiFunction { e: Throwable, i: Int ->
                                        logger.error(
                                                "Alexa Error files could not be downloaded in " +
                                                        "attempt $i/$MAX_DOWNLOAD_ATTEMPTS", e
                                        )
                                    }
                            ).doOnComplete {
                                logger.error(
                                        "Alexa Error files could not be downloaded after $MAX_DOWNLOAD_ATTEMPTS retries"
                                )
                            }
                        }
            } else {
                logger.debug("Alexa Error files did not yet require a synchronization")
                Completable.complete()
            }
        }.subscribeOnIO()
    }

    private fun downloadZipFile(responseBody: ResponseBody): Completable {
        // Locks on the string constant, a single object shared by every instance. Concurrent
        // downloads therefore unzip one at a time.
        synchronized(ERROR_RECORDINGS_FOLDER_NAME) {
            // Rechecked under the lock, so a download that finished while this one waited is not
            // unzipped again.
            if (shouldSynchronize()) {
                // Reads the whole archive into memory before extracting it.
                val downloadedZipFile = responseBody.bytes()
                val filesExtracted = ZipUtils.unzipIntoFolder(
                        downloadedZipFile,
                        errorRecordingsFolder
                )

                // Set only after extraction succeeds. If unzipping throws, the date stays old and
                // the error reaches retryWhen.
                alexaErrorMessageLastSyncStorageService.lastCheckedOn = Date()

                logger.info("Alexa Error files were synchronized: $filesExtracted files extracted")
                // A missing default file keeps shouldSynchronize true, so the next call downloads
                // again despite the fresh date.
                if (!defaultAudioFile.exists()) {
                    logger.warn("Did not find default audio file: $defaultAudioFile")

                    val files = errorRecordingsFolder.list()
                    logger.debug("Recordings: ${files.joinToString(", ")}")
                }

            } else {
                logger.debug("Alexa Error files were already synchronized")
                responseBody.close()
            }
        }

        return Completable.complete()
    }

    override fun monitorPlaybackErrors(): Completable {
        // switchMap follows only the most recently loaded player's errors. switchMapCompletable
        // cancels a message still running when a new error arrives.
        return audioPlayerServiceHandler
                .getLoadedPlayer()
                .switchMap { player -> player.errorObservable }
                .observeOnIO()
                .switchMapCompletable { error: PlayerError ->
                    when {
                        // Internal client errors are skipped, so no message plays for them.
                        error.errorType == PlayerError.ErrorType.INTERNAL_CLIENT_ERROR -> {
                            logger.info("Not playing the no Internet error message for the internal problem")
                            Completable.complete()
                        }
                        else -> {
                            logger.info(
                                    "Playing audio error message " +
                                            "because of player error of" + " type ${error.errorType}"
                            )
                            alexaAnalytics.onPlaybackError(error.toString())
                            // onErrorComplete turns a failed playback into completion, so one
                            // failure does not end the monitoring stream.
                            playPlaybackErrorMessage()
                                    .onErrorComplete {
                                        logger.error("Playing audio error message failed", it)
                                        true
                                    }
                        }
                    }
                }
    }

    override fun playPlaybackErrorMessage(): Completable {
        // The order is to switch to Bluetooth, then play, then report streaming finished. The
        // language is read when this method is called, not when the result is subscribed.
        return alexaCarCommunicator
                .switchAutomaticallyToBluetooth()
                .observeOnIO()
                .andThen(
                        playAudioErrorMessage(
                                alexaLanguageStorageService
                                        .alexaLanguage
                        )
                )
                .andThen(alexaCarCommunicator.reportStreamingFinished())
    }

    /**
     * Keeps the player and its session together through the chain, so stopPlayer can release both.
     */
    private data class MediaPlayerWithSession(
        val mediaPlayer: MediaPlayer,
        val mediaSession: MediaSessionCompat
    )

    private companion object {
        private const val SYNCHRONIZATION_INTERVAL_HOURS: Int = 24
        private const val MAX_DOWNLOAD_ATTEMPTS: Int = 5

        /**
         * Upper bound for creating, preparing and playing one message before timeout fires.
         */
        private const val DELAY_DESTROY_PLAYER_MS = 3000L
        // Blocks further playbacks for this long after one has started, so repeated errors don't retrigger it
        private const val MINIMUM_SPEECH_DURATION_MS = 10000L
        /**
         * Gap enforced after a message completes normally; it replaces the longer block set at
         * start.
         */
        private const val DELAY_TO_NEXT_SPEECH_MS = 3000L

        private const val ERROR_RECORDINGS_FOLDER_NAME = "errorRecordings"
        private const val ERROR_RECORDING_FILENAME_EN_US = "alexa_error_en_US.mp3"

        /**
         * Uses Locale.toString(): Locale.US gives "alexa_error_en_US.mp3", matching the default
         * name, and Locale("de") gives "alexa_error_de.mp3".
         */
        fun getFilenameForLanguage(locale: Locale): String {
            return "alexa_error_${locale}.mp3"
        }

        /**
         * Uptime since boot is unaffected by wall-clock changes, so the throttle cannot be shifted
         * by a time change.
         */
        fun time(): Long {
            return SystemClock.uptimeMillis()
        }
    }
}
