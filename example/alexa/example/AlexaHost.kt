/*
 * The host app's part of the Alexa library, for the example and the tests, under Robolectric: the
 * AVS connection (IAvsApi) that answers payload ids and events from what it was given and keeps
 * every event, the car (IAlexaVehicle) that sends payload ids and keeps what it was sent, and a
 * server on this machine for the audio and the error-recordings archive.
 */
package alexa.example

import android.app.Application
import android.media.AudioManager
import android.os.Looper
import de.torvatec.connected.lib.alexa_in_car.car.IAlexaVehicle
import de.torvatec.connected.lib.alexa_in_car.car.VehicleInfo
import de.torvatec.connected.lib.alexa_in_car.directives.AvsAudioPlayerDirective
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveBehavior
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveName
import de.torvatec.connected.lib.alexa_in_car.directives.DirectivePayloadId
import de.torvatec.connected.lib.alexa_in_car.events.AvsEventRequest
import de.torvatec.connected.lib.apis.avs.IAvsApi
import de.torvatec.connected.lib.apis.avs.models.AudioItem
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerDirectiveContainer
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerEventRequest
import de.torvatec.connected.lib.apis.avs.models.PlaybackControllerRequest
import de.torvatec.connected.lib.audio.models.IAudioMetadata
import de.torvatec.connected.lib.audio.volume.VolumeNotificationType
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.PublishSubject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import de.torvatec.connected.lib.audio.services.PlayerService
import de.torvatec.connected.lib.setup.AlexaSetup
import de.torvatec.connected.lib.setup.IAlexaStreamingFacade
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class HostAvsApi : IAvsApi {
    /** The directives behind each payload id; a missing id fails the fetch. */
    val payloads = Collections.synchronizedMap(HashMap<String, AudioPlayerDirectiveContainer>())
    /** The answers to the next events, in order; an event without one gets no directive. */
    val answers = Collections.synchronizedList(ArrayList<AudioPlayerDirectiveContainer>())
    /** The answer to the next event of a name, used once and before [answers]. */
    val answerTo: MutableMap<String, AudioPlayerDirectiveContainer> = Collections.synchronizedMap(HashMap())
    /** How many of the next events fail before one goes through. */
    @Volatile var failingEvents = 0
    val events: MutableList<AvsEventRequest> = Collections.synchronizedList(ArrayList())
    val fetched: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun fetchDirectiveForPayloadId(payloadId: String): Single<AudioPlayerDirectiveContainer> = Single.fromCallable {
        fetched += payloadId
        payloads[payloadId] ?: throw IllegalStateException("AVS has no payload $payloadId")
    }

    override fun forwardAudioPlayerEvent(request: AudioPlayerEventRequest) = answer(request)

    override fun forwardPlaybackControllerEvent(request: PlaybackControllerRequest) = answer(request)

    private fun answer(request: AvsEventRequest): Single<AudioPlayerDirectiveContainer> = Single.fromCallable {
        if (failingEvents > 0) {
            failingEvents--
            throw IllegalStateException("AVS unreachable")
        }
        events += request
        println("event to AVS: $request")
        answerTo.remove(request.eventName)
            ?: synchronized(answers) { if (answers.isEmpty()) AudioPlayerDirectiveContainer() else answers.removeAt(0) }
    }

    fun eventNames(): List<String> = synchronized(events) { events.map { it.eventName } }
}

class HostVehicle : IAlexaVehicle {
    val payloadIds: PublishSubject<DirectivePayloadId> = PublishSubject.create()
    val owner: PublishSubject<Boolean> = PublishSubject.create()
    val sent: MutableList<String> = Collections.synchronizedList(ArrayList())
    override var vehicleInfo: VehicleInfo? = null

    private fun send(what: String): Completable = Completable.fromAction {
        sent += what
        println("sent to the car: $what")
    }

    override fun ignoreFastForwardCommand() = send("ignoreFastForward")

    override fun sendAudioInfo(audioMetadata: IAudioMetadata) = send("audioInfo ${audioMetadata.songTitle}")

    override fun sendPhoneVolumeNotification(notification: VolumeNotificationType, deviceName: String) = send("volume $notification $deviceName")

    override fun sendNoBluetoothAudioFound() = send("noBluetoothAudio")

    override fun ownerInfoObservable(): Observable<Boolean> = owner

    override fun switchAudioSourceForStreaming(automatically: Boolean) = send("switchAudioSource $automatically")

    override fun directivesObservable(): Observable<DirectivePayloadId> = payloadIds
}

/** Audio and the error-recordings archive on this machine. */
class HostServer(val errorRecordings: () -> ByteArray) : AutoCloseable {
    /** Answers for other paths (a playlist, a long or slow stream, an error status), made anew for each request. */
    val routes: MutableMap<String, () -> MockResponse> = ConcurrentHashMap()

    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path in routes -> routes.getValue(request.path)()
                request.path.startsWith("/audio") -> MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(Buffer().write(audio(64_000)))
                request.path == "/gateway/error-recordings.zip" -> MockResponse().setBody(Buffer().write(errorRecordings()))
                else -> MockResponse().setResponseCode(404)
            }
        }
        start()
    }

    fun url(path: String): String = server.url(path).toString()

    override fun close() = server.shutdown()

    companion object {
        /** Bytes that stand for encoded audio; the player reads them, it decodes nothing. */
        fun audio(size: Int) = ByteArray(size) { (it % 251).toByte() }
    }
}

fun play(token: String, url: String, behavior: DirectiveBehavior = DirectiveBehavior.REPLACE_ALL, previous: String? = null) =
    AvsAudioPlayerDirective(DirectiveName.PLAY, behavior, audioItem = AudioItem("id-$token", url, token, expectedPreviousToken = previous))

fun container(vararg directives: AvsAudioPlayerDirective) = AudioPlayerDirectiveContainer(directives.toList())

fun payload(id: String, preparing: Boolean = false) = DirectivePayloadId(id, Locale.US, preparing)

/**
 * The app and the phone around the library: sets it up with this host's AVS connection, car and
 * server, sends the phone's audio to the car over Bluetooth, and starts and stops the player
 * service as Android would while it waits.
 */
class AlexaHost(bluetooth: Boolean = true) : AutoCloseable {
    val context: Application = RuntimeEnvironment.getApplication()
    val avs = HostAvsApi()
    val car = HostVehicle()
    val server = HostServer { errorRecordings }
    @Volatile var errorRecordings = ByteArray(0)
    var service: PlayerService? = null
    val facade: IAlexaStreamingFacade

    init {
        @Suppress("DEPRECATION")
        context.getSystemService(AudioManager::class.java)!!.isBluetoothA2dpOn = bluetooth
        facade = AlexaSetup.setup(context, avs)
        AlexaSetup.setOmcGatewayUrl(server.url("/gateway/"), "host-key")
    }

    /** The URL of a stream on this machine. */
    fun audio(name: String) = server.url("/audio/$name.mp3")

    /**
     * Runs the main looper, and the player service as Android would, until the condition holds;
     * the clock moves by step milliseconds each round.
     */
    fun waitFor(what: String, step: Long = 20, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            runServices()
            Thread.sleep(5)
        }
    }

    private fun runServices() {
        val app = shadowOf(context)
        generateSequence { app.nextStartedService }.forEach { intent ->
            val running = service ?: Robolectric.buildService(PlayerService::class.java, intent).create().get().also { service = it }
            running.onStartCommand(intent, 0, 0)
        }
        if (app.nextStoppedService != null) {
            service?.onDestroy()
            service = null
        }
    }

    override fun close() {
        facade.destroy()
        server.close()
    }
}
