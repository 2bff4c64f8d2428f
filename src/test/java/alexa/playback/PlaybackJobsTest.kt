/*
 * The Alexa library's playback jobs (issue 5), each run from AlexaSetup.setup and init through
 * AlexaHost: the host's AVS connection and car, audio served on this machine, and the player
 * service run as Android would.
 */
package alexa.playback

import alexa.example.AlexaHost
import alexa.example.HostAvsApi
import alexa.example.HostServer
import alexa.example.container
import alexa.example.payload
import alexa.example.play
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioManager
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import de.torvatec.connected.lib.alexa_in_car.R
import de.torvatec.connected.lib.alexa_in_car.car.ICarContext
import de.torvatec.connected.lib.alexa_in_car.directives.AvsAudioPlayerDirective
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveBehavior.CLEAR_ALL
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveBehavior.CLEAR_ENQUEUED
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveBehavior.ENQUEUE
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveBehavior.REPLACE_ALL
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveBehavior.REPLACE_ENQUEUED
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveName
import de.torvatec.connected.lib.apis.avs.models.AudioItem
import de.torvatec.connected.lib.apis.avs.models.AudioMetadata
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerEventRequest
import de.torvatec.connected.lib.audio.models.PlayerState
import de.torvatec.connected.lib.audio.player.HttpErrorCodeException
import de.torvatec.connected.lib.audio.player.MediaSessionController
import de.torvatec.connected.lib.audio.player.PlayerError
import de.torvatec.connected.lib.audio.player.PlayerError.ErrorType
import de.torvatec.connected.lib.audio.player.PlayerError.FailurePoint
import de.torvatec.connected.lib.audio.services.AudioPlayerNotificationManager
import de.torvatec.connected.lib.audio.services.PlayerService
import de.torvatec.connected.lib.setup.AlexaSetup
import io.reactivex.Scheduler
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * JUnit makes a new instance for every test, so each test starts with its own AlexaHost, its own
 * setup and an empty errors list. Each test drives the library only through the host's car
 * subjects, its AVS maps, broadcasts and the media session.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    private val host = AlexaHost()
    /**
     * The list is synchronized because errors are appended from the error subscription made in
     * init while the test thread reads them.
     */
    private val errors: MutableList<PlayerError> = Collections.synchronizedList(ArrayList())

    @After
    fun close() {
        // reset removes the computation scheduler handler that job3SendingGivesUpPastItsLimit
        // installs. Without it, the shortened delays would stay in place for the next test.
        RxJavaPlugins.reset()
        host.close()
    }

    /**
     * The player is read through host.facade on every access. After job1 builds a second setup,
     * player still means the first facade's player, not the one from again.
     */
    private val player get() = host.facade.getAudioPlayer()
    /**
     * This counts the "switchAudioSource false" messages sent to the car. job3 expects 3 and job4
     * expects 2.
     */
    private val offCount get() = snapshot(host.car.sent).count { it == "switchAudioSource false" }

    /**
     * The copy is made while holding the list's monitor, so assertions work on a fixed list even
     * if other threads are still appending.
     */
    private fun <T> snapshot(list: List<T>) = synchronized(list) { list.toList() }

    /** Starts the library for the car and waits until it listens to the car (it subscribes on another thread). */
    private fun init() {
        host.facade.init(host.car)
        until("the car to be heard") { host.car.payloadIds.hasObservers() && host.car.owner.hasObservers() }
        // From here on, every PlayerError the player emits is collected, in order, for the
        // assertions on errors.
        player.errorObservable.subscribe { errors += it }
    }

    /** Serves seconds of audio at path (a stand-in byte stream, 16 000 bytes a second). */
    private fun long(path: String, seconds: Int): String {
        // The route is a lambda, so each request gets a new body of seconds × 16 000 bytes. For
        // example, long(path, 30) serves 480 000 bytes. job3 relies on this rate when it expects a
        // 25 s item to finish at offset 25000.
        host.server.routes[path] = { MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(Buffer().write(HostServer.audio(seconds * 16_000))) }
        return host.server.url(path)
    }

    private fun send(id: String, vararg directives: AvsAudioPlayerDirective) {
        // The payload must be stored before its id is emitted, because the library fetches it by
        // that id from host.avs once the car announces it.
        host.avs.payloads[id] = container(*directives)
        host.car.payloadIds.onNext(payload(id))
    }

    private fun until(what: String, step: Long = 20, condition: () -> Boolean) = host.waitFor(what, step, condition)

    /** Lets the looper, the player and the event threads run for a number of rounds. */
    private fun settle(rounds: Int = 25) {
        // Each check increments round and passes only once the old value reaches rounds. With the
        // default of 25, the wait therefore lasts through 25 failed checks and ends on the 26th.
        var round = 0
        host.waitFor("settling") { round++ >= rounds }
    }

    /**
     * The non-null fields are joined in this order: event name, token, offset, error type,
     * triggering directive. For example, a stop caused by STOP at 1234 ms reads
     * "PlaybackStopped/a/1234/STOP", and other events fall back to their bare name.
     */
    private fun events(): List<String> = snapshot(host.avs.events).map { e ->
        if (e is AudioPlayerEventRequest) listOfNotNull(e.eventName, e.token, e.offset, e.errorType, e.triggeredByDirective).joinToString("/")
        else e.eventName
    }

    private fun tokens() = player.playlist.items.map { it.token }

    /**
     * setPackage makes the broadcast explicit for this app, so the intent is delivered to
     * receivers registered inside the app.
     */
    private fun notify(action: String) = host.context.sendBroadcast(Intent(action).setPackage(host.context.packageName))

    /**
     * This reaches the session callback by reflection. It reads PlayerService's private
     * mediaSessionController from the running service, then MediaSessionCompat's private mImpl,
     * then calls getCallback on that. Tests can then call onSkipToPrevious and onStop the way a
     * media controller would. The steps depend on those private field names.
     */
    private fun session(): MediaSessionCompat.Callback {
        val controller = PlayerService::class.java.getDeclaredField("mediaSessionController").apply { isAccessible = true }.get(host.service)
        val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }
            .get((controller as MediaSessionController).mediaSession)
        return impl.javaClass.getMethod("getCallback").invoke(impl) as MediaSessionCompat.Callback
    }

    // Job 1: start and stop

    @Test
    fun job1SetupInitDestroyAndSetupAgain() {
        host.facade.destroy() // before init: nothing to undo
        // An ICarContext object with no members of its own must be refused with an Error. The init
        // with host.car right after shows the facade still works after that refusal.
        assertThrows(Error::class.java) { host.facade.init(object : ICarContext {}) }
        init() // listens to the car
        send("p1", play("a", host.audio("a")))
        until("a to play") { "PlaybackStarted" in host.avs.eventNames() }
        val first = player
        // The player from the facade is the same object the running PlayerService holds.
        assertSame(first, host.service!!.audioPlayer)

        // destroy must do three things: stop the service, drop both car subscriptions and leave
        // the old player STOPPED.
        host.facade.destroy()
        until("the service to stop") { host.service == null }
        assertFalse(host.car.payloadIds.hasObservers() || host.car.owner.hasObservers())
        assertEquals(PlayerState.STOPPED, first.currentState)

        val avs = HostAvsApi()
        // A second setup on the same context, with a fresh HostAvsApi, builds a new graph. Its
        // fetches go to avs, which is why host.avs.fetched still holds only p1.
        val again = AlexaSetup.setup(host.context, avs)
        again.init(host.car)
        until("the car to be heard again") { host.car.payloadIds.hasObservers() }
        avs.payloads["p2"] = container(play("b", host.audio("b")))
        host.car.payloadIds.onNext(payload("p2"))
        until("b to play") { "PlaybackStarted" in avs.eventNames() }
        assertNotSame(first, again.getAudioPlayer())
        assertEquals(listOf("p1"), host.avs.fetched)
        // again is not host.facade, so the test destroys it here itself.
        again.destroy()
    }

    // Job 2: directives from the car

    @Test
    fun job2DirectivesChangeTheQueueAndPlayback() {
        init()
        // a lasts 30 s so it keeps playing while the later directives change the queue around it.
        // Only c's previous token matches the item queued before it.
        send("p1", play("a", long("/long/a", 30)), play("b", host.audio("b"), ENQUEUE, previous = "x"), play("c", host.audio("c"), ENQUEUE, previous = "a"),
            AvsAudioPlayerDirective(DirectiveName.RENDER_PLAYER_INFO, audioMetadata = AudioMetadata("id-a", songTitle = "Song A")))
        until("a to play") { player.currentState == PlayerState.PLAYING }
        assertEquals(listOf("a", "c"), tokens()) // b expected another previous token
        assertTrue("audioInfo Song A" in host.car.sent)
        assertEquals("Song A", player.playlist.currentItem!!.audioMetadata!!.songTitle)

        // REPLACE_ENQUEUED swaps only the enqueued items and keeps a as the current item.
        // CLEAR_ENQUEUED then removes d while a keeps playing.
        send("p2", play("d", host.audio("d"), REPLACE_ENQUEUED))
        until("d to replace c") { tokens() == listOf("a", "d") }
        send("p3", AvsAudioPlayerDirective(DirectiveName.CLEAR_QUEUE, CLEAR_ENQUEUED))
        until("d to go") { tokens() == listOf("a") }
        assertEquals(PlayerState.PLAYING, player.currentState)
        send("p4", AvsAudioPlayerDirective(DirectiveName.STOP))
        until("a to stop") { player.currentState == PlayerState.STOPPED }

        send("p5", play("e", long("/long/e", 30)))
        until("e to start at its beginning") { "PlaybackStarted/e/0" in events() }
        send("p6", AvsAudioPlayerDirective(DirectiveName.CLEAR_QUEUE, CLEAR_ALL))
        // Two PlaybackQueueCleared events are expected: the first from p3's CLEAR_ENQUEUED and the
        // second from p6's CLEAR_ALL.
        until("the queue cleared") { host.avs.eventNames().count { it == "PlaybackQueueCleared" } == 2 }
        assertEquals(emptyList<String>(), tokens())
        assertEquals(PlayerState.STOPPED, player.currentState)
        val stops = events().filter { it.startsWith("PlaybackStopped") || it.startsWith("PlaybackQueue") }
        // The regex removes every "/<digits>" offset, so the list compares only event, token and
        // triggering directive. The expected order is p3's clear, p4's stop of a, and then p6's
        // stop of e followed by its clear.
        assertEquals(listOf("PlaybackQueueCleared", "PlaybackStopped/a/STOP", "PlaybackStopped/e/CLEAR_QUEUE", "PlaybackQueueCleared"),
            stops.map { it.replace(Regex("/\\d+"), "") })
    }

    @Test
    fun job2PreparedPayloadRunsOnce() {
        init()
        host.avs.payloads["p1"] = container(play("a", long("/long/a", 30)))
        // A preparing payload is fetched and queued but not played, so after settling the player
        // must still be UNINITIALIZED.
        host.car.payloadIds.onNext(payload("p1", preparing = true))
        host.car.payloadIds.onNext(payload("p1", preparing = true)) // prepared again: nothing to prepare
        until("a to be queued") { tokens() == listOf("a") }
        settle()
        assertEquals(PlayerState.UNINITIALIZED, player.currentState)
        // Announcing the same id without preparing starts the queued item with no second fetch. A
        // repeat announcement then adds no second PlaybackStarted.
        host.car.payloadIds.onNext(payload("p1"))
        until("a to play") { "PlaybackStarted" in host.avs.eventNames() }
        host.car.payloadIds.onNext(payload("p1"))
        settle()
        assertEquals(listOf("p1"), host.avs.fetched)
        assertEquals(listOf("a"), tokens())
        assertEquals(1, host.avs.eventNames().count { it == "PlaybackStarted" })
    }

    @Test
    fun job2RefusalsAndFailures() {
        init()
        @Suppress("DEPRECATION")
        host.context.getSystemService(AudioManager::class.java)!!.isBluetoothA2dpOn = false
        send("p1", play("a", host.audio("a")))
        until("the car told") { "noBluetoothAudio" in host.car.sent }
        assertEquals(emptyList<String>(), tokens())

        @Suppress("DEPRECATION")
        host.context.getSystemService(AudioManager::class.java)!!.isBluetoothA2dpOn = true
        send("p2", play("b", long("/long/b", 30)))
        until("b to play") { player.currentState == PlayerState.PLAYING }
        host.car.owner.onNext(false) // the same owner
        settle()
        assertEquals(PlayerState.PLAYING, player.currentState)
        // Only a true on owner stops the player. The false before it leaves b playing.
        host.car.owner.onNext(true)
        until("b to stop") { player.currentState == PlayerState.STOPPED }

        send("p3", play("c", long("/long/c", 30)))
        until("c to play") { player.currentState == PlayerState.PLAYING }
        // No payload is stored under "missing", so the fetch fails and the playing item c fails
        // with SERVICE_UNAVAILABLE at FETCHING_DIRECTIVES.
        host.car.payloadIds.onNext(payload("missing"))
        until("c to fail") { host.avs.eventNames().contains("PlaybackFailed") }
        assertEquals(PlayerState.STOPPED, player.currentState)
        assertEquals(ErrorType.SERVICE_UNAVAILABLE to FailurePoint.FETCHING_DIRECTIVES, errors.last().let { it.errorType to it.failurePoint })
        // The regex removes the "/<offset>/" between token and error type. For example,
        // "PlaybackFailed/c/5120/MEDIA_ERROR_SERVICE_UNAVAILABLE" becomes the expected string.
        assertEquals("PlaybackFailed/c/MEDIA_ERROR_SERVICE_UNAVAILABLE", events().last().replace(Regex("/\\d+/"), "/"))
    }

    // Job 3: AVS events from playback

    @Test
    fun job3EventsLeaveInOrderAndAnswersAreExecuted() {
        init()
        host.avs.failingEvents = 1 // the first send fails and is sent again after its backoff
        // answerTo hands back this container when PlaybackNearlyFinished is sent, so b is enqueued
        // behind a from the event's answer rather than from a car payload.
        host.avs.answerTo["PlaybackNearlyFinished"] = container(play("b", long("/long/b", 21), ENQUEUE, previous = "a"))
        send("p1", AvsAudioPlayerDirective(DirectiveName.PLAY, REPLACE_ALL, audioItem = AudioItem("id-a", long("/long/a", 25), "a",
            progressReportDelayInMilliseconds = 2_000, progressReportIntervalInMilliseconds = 10_000)))
        until("a to start") { "PlaybackStarted" in host.avs.eventNames() }
        until("a to finish", step = 250) { "PlaybackFinished/a/25000" in events() }
        until("b to be nearly finished", step = 250) { "PlaybackNearlyFinished/b/1000" in events() }
        host.avs.failingEvents = 1 // b's finish is sent twice; only the answered send ends the playlist
        until("b to finish", step = 250) { "PlaybackFinished/b/21000" in events() }
        until("the car told", step = 250) { offCount == 3 } // a finished, b finished, the playlist finished
        settle()
        assertEquals(3, offCount)
        // For a, lasting 25 s with a 2 000 ms delay and a 10 000 ms interval, the expected reports
        // are the delay at 2000, then intervals at 10000 and 20000, before the finish at 25000.
        // The failed first send still leaves every event present once and in order.
        assertEquals(listOf("PlaybackStarted/a/0", "ProgressReportDelayElapsed/a/2000", "PlaybackNearlyFinished/a/5000",
            "ProgressReportIntervalElapsed/a/10000", "ProgressReportIntervalElapsed/a/20000", "PlaybackFinished/a/25000",
            "PlaybackStarted/b/0", "PlaybackNearlyFinished/b/1000", "PlaybackFinished/b/21000"), events())
        send("p2", play("c", host.audio("c"))) // a new queue after the finished one starts at its own beginning
        until("c to start") { "PlaybackStarted/c/0" in events() }
    }

    @Test
    fun job3StutterIsReported() {
        init()
        host.server.routes["/slow/a.mp3"] = {
            MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(Buffer().write(HostServer.audio(64_000))).throttleBody(32_000, 3, TimeUnit.SECONDS)
        }
        send("p1", play("a", host.server.url("/slow/a.mp3")))
        until("a to play", step = 200) { player.currentState == PlayerState.PLAYING }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // past the 2 s loaded so far
        assertEquals(PlayerState.BUFFER_UNDERRUN, player.currentState)
        until("the rest to load") { "PlaybackStutterFinished" in host.avs.eventNames() }
        val stutter = snapshot(host.avs.events).filterIsInstance<AudioPlayerEventRequest>().filter { it.eventName.startsWith("PlaybackStutter") }
        // Both stutter events carry offset 2000, the position where loading fell behind.
        // stutterDuration must be positive once the stutter has finished.
        assertEquals(listOf("PlaybackStutterStarted/a/2000", "PlaybackStutterFinished/a/2000"), stutter.map { "${it.eventName}/${it.token}/${it.offset}" })
        assertTrue(stutter.last().stutterDuration!! > 0)
    }

    /** The computation scheduler's delays, the event backoff among them, 50 times shorter. */
    private fun faster(scheduler: Scheduler) = object : Scheduler() {
        override fun createWorker(): Worker = scheduler.createWorker().let { worker ->
            object : Worker() {
                override fun schedule(run: Runnable, delay: Long, unit: TimeUnit) = worker.schedule(run, unit.toMillis(delay) / 50, TimeUnit.MILLISECONDS)
                override fun dispose() = worker.dispose()
                override fun isDisposed() = worker.isDisposed
            }
        }
    }

    @Test
    fun job3SendingGivesUpPastItsLimit() {
        // The handler is installed before init, so the computation scheduler requested from then
        // on is the shortened one.
        RxJavaPlugins.setComputationSchedulerHandler(::faster)
        init()
        host.avs.failingEvents = 5
        send("p1", AvsAudioPlayerDirective(DirectiveName.PLAY, REPLACE_ALL,
            audioItem = AudioItem("id-a", long("/long/a", 30), "a", progressReportDelayInMilliseconds = 1_000)))
        until("a to play") { player.currentState == PlayerState.PLAYING }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // queues the delay report behind the failing start
        until("a to give up") { errors.isNotEmpty() && player.currentState == PlayerState.STOPPED }
        settle()
        assertEquals(ErrorType.SERVICE_UNAVAILABLE to FailurePoint.REPORTING_EVENTS, errors[0].let { it.errorType to it.failurePoint })
        // failingEvents at 0 shows that all five planned failures were consumed by retries before
        // the messenger gave up and stopped the player.
        assertEquals(0, host.avs.failingEvents)
        assertEquals(emptyList<String>(), host.avs.eventNames()) // the queue was cleared

        send("p2", play("b", long("/long/b", 30)))
        until("b to play") { player.currentState == PlayerState.PLAYING }
        settle() // b's start events are through
        host.avs.failingEvents = 1
        notify(AudioPlayerNotificationManager.ACTION_CUSTOM_NEXT) // a command gives up at its first failure
        // A user command is given up at its first failure. That is why one failure is enough for a
        // second error, and why NextCommandIssued is never recorded.
        until("b to give up") { errors.size == 2 && player.currentState == PlayerState.STOPPED }
        assertFalse("NextCommandIssued" in host.avs.eventNames())
    }

    // Job 4: playback commands from the user

    @Test
    fun job4UserCommandsBecomeEvents() {
        init()
        send("p1", play("a", long("/long/a", 30)))
        until("a to play") { player.currentState == PlayerState.PLAYING }
        notify(AudioPlayerNotificationManager.ACTION_CUSTOM_NEXT)
        // The first pause is held back. The player must still be PLAYING after the next command's
        // send, until a second pause gets through.
        notify(PlayerNotificationManager.ACTION_PAUSE) // held back: the skip waits for its directive
        until("next to be sent") { "NextCommandIssued" in host.avs.eventNames() }
        settle()
        assertEquals(PlayerState.PLAYING, player.currentState)
        notify(PlayerNotificationManager.ACTION_PAUSE) // the skip got no directive: requests are released
        until("a to pause") { player.currentState == PlayerState.PAUSED }
        notify(PlayerNotificationManager.ACTION_PLAY)
        until("a to resume") { "PlaybackResumed" in host.avs.eventNames() }
        host.avs.answerTo["PreviousCommandIssued"] = container(play("b", long("/long/b", 30)))
        session().onSkipToPrevious()
        until("b to start at its beginning") { "PlaybackStarted/b/0" in events() }
        session().onStop()
        until("b to stop") { offCount == 2 }

        val sent = events().filterNot { it.startsWith("PlaybackStutter") }
        assertEquals(listOf("PlaybackStarted", "NextCommandIssued", "PlaybackPaused", "PlayCommandIssued", "PlaybackResumed",
            "PreviousCommandIssued", "PlaybackStopped", "PlaybackStarted"), sent.map { it.substringBefore('/') })
        // The paused and resumed events carry the same offset, so playback resumed exactly where
        // it paused.
        assertEquals(sent[2].substringAfter('/'), sent[4].substringAfter('/')) // resumed where it paused
        assertEquals(listOf("true", "true", "false", "true", "false"),
            snapshot(host.car.sent).filter { it.startsWith("switchAudioSource") }.map { it.substringAfter(' ') })
    }

    // Job 5: streams

    @Test
    fun job5PlaylistEntryPlaysWithIcyTitleAndCover() {
        init()
        val url = host.server::url
        // The ICY block is padded to a multiple of 16. The 26-byte title gets -26 and 15 = 6 extra
        // bytes, making 32, and its length byte is 32 / 16 = 2.
        val block = "StreamTitle='Band - Song';".toByteArray().let { it + ByteArray(-it.size and 15) }
        // Each of the four rounds is 16 000 bytes of audio followed by the length byte and the
        // block, matching icy-metaint 16000.
        val live = Buffer().apply { repeat(4) { write(HostServer.audio(16_000)); writeByte(block.size / 16); write(block) } }
        val cover = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        host.server.routes["/live"] = { MockResponse().setHeader("Content-Type", "audio/mpeg").setHeader("icy-metaint", "16000").setBody(live.clone()) }
        host.server.routes["/station"] = {
            MockResponse().setHeader("Content-Type", "audio/x-scpls").setBody("[playlist]\nFile1=${url("/offline")}\nFile2=no url\nFile3=${url("/live")}\n")
        }
        host.server.routes["/cover"] = { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(cover.toByteArray())) }
        send("p1", play("s", url("/station")), AvsAudioPlayerDirective(DirectiveName.RENDER_PLAYER_INFO, audioMetadata = AudioMetadata("id-s", albumCoverUrl = url("/cover"))))
        val notifications = shadowOf(host.context.getSystemService(NotificationManager::class.java))
        // The test waits for notification 4701 to show the ICY title, then checks that the same
        // title is in the player's metadata.
        until("the stream title") { notifications.getNotification(4701)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Band - Song" }
        assertEquals("Band - Song", player.currentMetadata!!.data["StreamTitle"])
        // requestCount is read first, so takeRequest drains exactly the requests recorded so far.
        // Cover and gateway requests are filtered out before comparing.
        val paths = (1..host.server.server.requestCount).map { host.server.server.takeRequest().path }
        assertEquals(listOf("/station", "/offline", "/live", "/live"), paths.filter { it != "/cover" && !it.startsWith("/gateway") })
        until("the cover") { player.playlist.currentItem!!.coverImage != null }
        val size = host.context.resources.getDimensionPixelSize(R.dimen.alexa_cover_art_size)
        // The 40×20 PNG is expected to be scaled to a square of alexa_cover_art_size on both
        // sides.
        assertEquals(size to size, player.playlist.currentItem!!.coverImage!!.let { it.width to it.height })
    }

    @Test
    fun job5HttpErrorsBecomePlayerErrors() {
        init()
        host.server.routes["/gone"] = { MockResponse().setResponseCode(410) }
        host.server.routes["/down"] = { MockResponse().setResponseCode(503) }
        send("p1", play("g", host.server.url("/gone")))
        until("the 410") { errors.size == 1 }
        send("p2", play("d", host.server.url("/down")))
        until("the 503") { errors.size == 2 }
        // Each HTTP status maps to a PlayerError type: 410 to INVALID_REQUEST and 503 to
        // SERVER_ERROR. The status code travels as the throwable's HttpErrorCodeException cause.
        assertEquals(listOf(ErrorType.INVALID_REQUEST to 410, ErrorType.SERVER_ERROR to 503),
            errors.map { it.errorType to (it.throwable!!.cause as HttpErrorCodeException).httpCode })
    }
}
