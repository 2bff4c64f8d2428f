/*
 * The Alexa library's service jobs (issue 6, jobs 1-5), each run from AlexaSetup through the host
 * app's part in AlexaHost: spoken error messages, the error-recordings download, volume warnings,
 * logout and the player service.
 */
package alexa.services

import alexa.example.AlexaHost
import alexa.example.HostServer
import alexa.example.container
import alexa.example.play
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import de.torvatec.connected.lib.alexa_in_car.directives.AvsAudioPlayerDirective
import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveName
import de.torvatec.connected.lib.alexa_in_car.directives.DirectivePayloadId
import de.torvatec.connected.lib.apis.avs.models.AudioMetadata
import de.torvatec.connected.lib.audio.models.PlayerState
import de.torvatec.connected.lib.audio.player.ExoBasePlayer
import de.torvatec.connected.lib.audio.player.MediaSessionController
import de.torvatec.connected.lib.audio.services.PlayerService
import de.torvatec.connected.lib.setup.AlexaNotificationProvider
import de.torvatec.connected.lib.setup.AlexaSetup
import de.torvatec.connected.lib.setup.IUserEventsProvider
import io.reactivex.subjects.PublishSubject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.Collections
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Runs each service job end to end. A test builds an AlexaHost inside use so it is closed
 * afterwards, calls facade.init(host.car), and feeds directive payloads through send. It then
 * watches what the car was sent, the host server's requests, Robolectric shadows of system
 * services and PlayerService fields reached by reflection. settle and settleUntil run the main
 * looper without moving its clock, which the throttle test relies on. streaming serves audio from
 * a separate MockWebServer.
 */
@RunWith(RobolectricTestRunner::class)
class ServiceJobsTest {

    /** The car sends a payload id once the library listens (it subscribes to the car on another thread). */
    private fun AlexaHost.send(id: String, language: Locale, vararg directives: AvsAudioPlayerDirective) {
        // The payload is stored before its id is announced, so it exists when the library asks for
        // it.
        avs.payloads[id] = container(*directives)
        // car.payloadIds is a PublishSubject, which drops items sent while nobody observes it, so
        // the id is sent only once an observer exists.
        waitFor("the library to listen to the car") { car.payloadIds.hasObservers() }
        car.payloadIds.onNext(DirectivePayloadId(id, language, false))
    }

    /**
     * The item id must match the "id-<token>" of the PLAY it describes, such as "id-s1"; the media
     * length is fixed at 4,000 ms.
     */
    private fun render(item: String, title: String?, artist: String? = null, album: String? = null) = AvsAudioPlayerDirective(
        DirectiveName.RENDER_PLAYER_INFO, audioMetadata = AudioMetadata(item, title, artist, album, mediaLengthInMillis = 4000))

    private val audioManager get() = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!

    /** Runs the main looper without moving the clock, after the library's timers had time to fire. */
    private fun settle(millis: Long = 0) {
        // Sleeping lets background threads post their work; idle then runs only tasks already due.
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Like AlexaHost.waitFor, with the clock standing still. */
    private fun settleUntil(what: String, condition: () -> Boolean) {
        // Gives up after 10 s of real time, checking every 20 ms.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            settle(20)
        }
    }

    /** A server of the test's own for a stream that the host's server does not have. */
    private fun streaming(body: ByteArray) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Every path gets the same body, so /s1.mp3 and /s2.mp3 stream the same bytes.
            override fun dispatch(request: RecordedRequest) = MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(Buffer().write(body))
        }
    }

    // 1. Spoken error message

    @Test
    fun playerErrorSpeaksTheRecordingOfTheAlexaLanguageOncePerThrottle() = AlexaHost().use { host ->
        val folder = File(host.context.filesDir, "errorRecordings").apply { mkdirs() }
        // One recording per language, each holding its own language tag as text.
        val languages = listOf("en_US", "de_DE").onEach { File(folder, "alexa_error_$it.mp3").writeText(it) }
        // Maps each MediaPlayer data source back to one recording file and logs it as spoken;
        // single fails the test if the source matches none. Each recording lasts 200 ms with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            host.car.sent += "spoken " + languages.single { DataSource.toDataSource(File(folder, "alexa_error_$it.mp3").path) == source }
            ShadowMediaPlayer.MediaInfo(200, 0)
        }
        host.facade.init(host.car)
        // Plays an unreachable URL under id and returns, from the car messages sent since then,
        // the spoken recordings and audio switch-offs; wait defaults to host.waitFor.
        fun fail(id: String, language: Locale, wait: (String, () -> Boolean) -> Unit = { what, done -> host.waitFor(what) { done() } }):
                List<String> {
            val before = host.car.sent.size
            host.send(id, language, play(id, host.server.url("/missing/$id.mp3")))
            // The failure is complete once the audio source was switched off twice, matching the
            // two switch-ons counted below.
            wait("the error of $id") { host.car.sent.drop(before).count { it == "switchAudioSource false" } == 2 }
            val sent = host.car.sent.drop(before)
            assertEquals(2, sent.count { it == "switchAudioSource true" }) // for the play command and for the message
            return sent.filter { it.startsWith("spoken") || it == "switchAudioSource false" }
        }
        // German picks de_DE, spoken between the two switch-offs.
        assertEquals(listOf("switchAudioSource false", "spoken de_DE", "switchAudioSource false"), fail("p1", Locale.GERMANY))
        // A second failure right away, with the clock held still by settleUntil, speaks nothing.
        assertEquals(listOf("switchAudioSource false", "switchAudioSource false"), fail("p2", Locale.GERMANY, ::settleUntil))
        // Three seconds of looper time pass before the next failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // French has no recording, and en_US is spoken in its place.
        assertEquals(listOf("switchAudioSource false", "spoken en_US", "switchAudioSource false"), fail("p3", Locale.FRANCE))
    }

    @Test
    fun noBluetoothAudioIsAnInternalErrorAndSpeaksNothing() = AlexaHost(bluetooth = false).use { host ->
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true) // the phone could use SCO, but it is off
        // Any spoken message would be recorded here.
        ShadowMediaPlayer.setMediaInfoProvider { host.car.sent += "spoken"; ShadowMediaPlayer.MediaInfo(200, 0) }
        File(host.context.filesDir, "errorRecordings").apply { mkdirs() }.resolve("alexa_error_en_US.mp3").writeText("en")
        host.facade.init(host.car)
        host.send("p1", Locale.US, play("s1", host.audio("s1")))
        host.waitFor("the car to hear of it") { "noBluetoothAudio" in host.car.sent }
        settle(300)
        // The car got only the notice: no audio source switch and no spoken message, although an
        // English recording exists.
        assertEquals(listOf("noBluetoothAudio"), host.car.sent)
    }

    @Test
    fun aMessageThatOutlastsItsTimeIsReleased() = AlexaHost().use { host ->
        val players = Collections.synchronizedList(ArrayList<ShadowMediaPlayer>())
        // Keeps a shadow for each MediaPlayer the library creates.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Each message would last 600,000 ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        File(host.context.filesDir, "errorRecordings").apply { mkdirs() }.resolve("alexa_error_en_US.mp3").writeText("en")
        host.facade.init(host.car)
        host.send("p1", Locale.US, play("p1", host.server.url("/missing/p1.mp3")))
        // Exactly one player is created, and it ends released.
        host.waitFor("the message to be released after its 3 s") { players.singleOrNull()?.state == ShadowMediaPlayer.State.END }
    }

    // 2. Error recordings

    private fun zip(content: String, vararg names: String) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(content.toByteArray()); zip.closeEntry() } }
    }.toByteArray()

    @Test
    fun errorRecordingsAreDownloadedAtMostDailyAndStayInTheirFolder() = AlexaHost().use { host ->
        val folder = File(host.context.filesDir, "errorRecordings")
        val requests = host.server.server
        val english = File(folder, "alexa_error_en_US.mp3")
        // The first archive holds the English recording and an entry whose name leads out of the
        // folder.
        host.errorRecordings = zip("first", english.name, "../evil.mp3")
        host.facade.init(host.car)
        // Waits for the English file to hold the first archive's text.
        host.waitFor("the first archive") { english.exists() && english.readText() == "first" }
        // The next archive adds a German recording and one under v2/ with no directory entry of
        // its own.
        host.errorRecordings = zip("second", english.name, "alexa_error_de_DE.mp3", "v2/alexa_error_en_US.mp3") // no entry for v2/
        val lastSync = host.context.getSharedPreferences("alexa_in_car", 0)
        // Waits for the last-check time to be stored; by then all three files hold the second
        // archive's text.
        host.waitFor("the retry") { lastSync.getLong("error_messages_last_checked_on", 0) > 0 }
        assertEquals(listOf("second", "second", "second"),
            listOf(english, File(folder, "alexa_error_de_DE.mp3"), File(folder, "v2/alexa_error_en_US.mp3")).map { it.readText() })
        // The entry named "../evil.mp3" was not written next to the folder.
        assertFalse(File(host.context.filesDir, "evil.mp3").exists())
        // The first request carried the host's API key header.
        assertEquals("host-key", requests.takeRequest().getHeader("X-Api-Key"))
        // Starts a synchronization, waits until it completes and returns the total number of
        // requests so far.
        fun synchronize(): Int {
            val sync = host.facade.subscribeToErrorFileSynchronization()
            host.waitFor("the synchronization") { sync.isDisposed }
            return requests.requestCount
        }
        // Still 2: a check within the last day makes no request.
        assertEquals(2, synchronize())
        english.delete()
        // A missing recording forces a download despite the recent check, and restores the file.
        assertEquals(3, synchronize())
        assertTrue(english.exists())
        // Moving the last check 25 hours back makes the daily check due again.
        lastSync.edit().putLong("error_messages_last_checked_on", System.currentTimeMillis() - 25 * 3600_000L).commit()
        AlexaSetup.setOmcGatewayUrl(host.server.url("/gateway/"), "") // a key too short for its abbreviation in the log
        // The fourth request comes from the daily check that is due.
        assertEquals(4, synchronize())
    }

    // 3. Volume warnings

    @Test
    fun lowVolumeWarnsTheCarWhilePlaybackIsReady() = AlexaHost().use { host ->
        BluetoothAdapter.getDefaultAdapter().setName("Pixel")
        // Sets the audio mode and music volume, then notifies the system settings URI so an
        // observer of it sees the change.
        fun volume(level: Int, mode: Int = AudioManager.MODE_NORMAL) {
            audioManager.mode = mode
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
            host.context.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
            settle()
        }
        // Plays a stream and waits for the music volume to be raised to 15.
        fun playAndExpectTheVolumeRaised(id: String) {
            host.send(id, Locale.US, play(id, host.audio(id)))
            host.waitFor("the volume to be raised") { audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 15 }
        }
        // A low level before init adds no message.
        volume(2)
        host.facade.init(host.car)
        volume(1)
        playAndExpectTheVolumeRaised("s1")
        // The repeated 6 adds no message; the expected list holds one message each for the low,
        // very low and restored levels.
        listOf(6, 6, 3, 12).forEach { volume(it) }
        // Levels set during a call or a ringtone add no message.
        volume(4, AudioManager.MODE_IN_CALL)
        volume(7, AudioManager.MODE_RINGTONE)
        // The adapter name set at the start follows each warning type; the restored-level message
        // ends with an empty name.
        assertEquals(listOf("volume VOLUME_LOW Pixel", "volume VOLUME_VERY_LOW Pixel", "volume NO_NOTIFICATION "),
            host.car.sent.filter { it.startsWith("volume") })
        host.facade.destroy()
        // Set while the facade is destroyed.
        volume(2)
        host.facade.init(host.car)
        playAndExpectTheVolumeRaised("s2")
        // Still three: neither the level set while destroyed nor the play after init added a
        // message.
        assertEquals(3, host.car.sent.count { it.startsWith("volume") })
    }

    // 4. Logout

    @Test
    fun logoutStopsThePlayerService() = AlexaHost().use { host ->
        val logout = PublishSubject.create<Unit>()
        // Replaces the facade's eventsProvider by reflection before init, so the test decides when
        // the user logs out.
        ReflectionHelpers.setField(host.facade, "eventsProvider", object : IUserEventsProvider {
            override fun userLoggedOut() = logout
        })
        host.facade.init(host.car)
        // A logout with nothing playing still stops the service.
        logout.onNext(Unit)
        settle()
        assertNotNull(shadowOf(host.context).nextStoppedService)
        // Done twice, so playback and logout are shown to work again after a logout.
        for (id in listOf("s1", "s2")) {
            host.send(id, Locale.US, play(id, host.audio(id)))
            host.waitFor("$id to play") { host.service != null && host.facade.getAudioPlayer().currentState == PlayerState.PLAYING }
            logout.onNext(Unit)
            host.waitFor("the service to stop") { host.service == null }
            assertEquals(PlayerState.STOPPED, host.facade.getAudioPlayer().currentState)
        }
    }

    // 5. Player service

    private val PlayerService.session: MediaSessionCompat
        get() = ReflectionHelpers.getField<MediaSessionController>(this, "mediaSessionController").mediaSession

    /** The session's own record (the framework session is a shell under Robolectric). */
    private fun <T> MediaSessionCompat.impl(field: String) = ReflectionHelpers.getField<T>(ReflectionHelpers.getField<Any>(this, "mImpl"), field)

    /**
     * Title, artist and album from the session's current metadata, or null while the session has
     * none.
     */
    private fun MediaSessionCompat.texts() = impl<MediaMetadataCompat?>("mMetadata")?.let { meta ->
        listOf(MediaMetadataCompat.METADATA_KEY_TITLE, MediaMetadataCompat.METADATA_KEY_ARTIST, MediaMetadataCompat.METADATA_KEY_ALBUM).map { meta.getString(it) }
    }

    /**
     * The long stream keeps playback going through the whole test.
     */
    @Test
    fun playerServiceShowsTheItemAndFollowsSessionAndFocus() = AlexaHost().use { host -> streaming(HostServer.audio(960_000)).use { long ->
        host.facade.init(host.car)
        // The render info's item id matches s1, so its texts belong to the playing item.
        host.send("p1", Locale.US, play("s1", long.url("/s1.mp3").toString()), render("id-s1", "Song", "Artist", "Album"))
        host.waitFor("the service") { host.service != null && host.facade.getAudioPlayer().currentState == PlayerState.PLAYING }
        val service = host.service!!
        val player = host.facade.getAudioPlayer()
        assertEquals(4701, shadowOf(service).lastForegroundNotificationId)
        val started = shadowOf(service).lastForegroundNotification.extras
        // The foreground notification already shows the rendered title and artist.
        assertEquals(listOf("Song", "Artist"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { started.getCharSequence(it).toString() })
        val session = service.session
        val notifications = shadowOf(host.context.getSystemService(NotificationManager::class.java))
        // The notification actions, metadata and playback state appear after the start, so the
        // test waits for all three.
        settleUntil("the item's notification and session") {
            notifications.getNotification(4701).actions.size == 3 && session.texts() != null && session.impl<PlaybackStateCompat?>("mPlaybackState") != null
        }
        assertEquals(listOf("Previous track", "Pause", "Next track"), notifications.getNotification(4701).actions.map { it.title })
        assertEquals(listOf("Song", "Artist", "Album"), session.texts())
        val state = session.impl<PlaybackStateCompat>("mPlaybackState")
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.state)
        // Masks the actions so only the two skip actions are compared.
        assertEquals(PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS,
            state.actions and (PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
        // The session's callback is called directly, as a media controller would call it.
        val commands = session.impl<MediaSessionCompat.Callback>("mCallback")
        commands.onPause()
        assertEquals(PlayerState.PAUSED, player.currentState)
        commands.onPlay()
        host.waitFor("playback to resume") { player.currentState == PlayerState.PLAYING }
        val focus = shadowOf(audioManager).lastAudioFocusRequest.listener
        // Gaining focus while playing changes nothing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(PlayerState.PLAYING, player.currentState)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        // Losing focus pauses at once.
        assertEquals(PlayerState.PAUSED, player.currentState)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // Focus coming back after a loss resumes playback.
        host.waitFor("focus to resume playback") { player.currentState == PlayerState.PLAYING }
        val mediaButton = Intent(Intent.ACTION_MEDIA_BUTTON)
        // Exactly one receiver handles media button broadcasts.
        assertEquals(listOf("de.torvatec.connected.lib.audio.player.MediaButtonReceiver"),
            host.context.packageManager.queryBroadcastReceivers(mediaButton, 0).map { it.activityInfo.name })
        host.context.sendBroadcast(mediaButton.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)))
        // A media button intent without a key event.
        host.context.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON))
        settle()
        // After both broadcasts and a looper run, the player is still playing.
        assertEquals(PlayerState.PLAYING, player.currentState)
        host.facade.destroy()
        host.waitFor("the service to stop") { host.service == null }
        // Right after the service stopped, the session is still active.
        assertTrue(session.isActive)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds of looper time later it is inactive.
        assertFalse(session.isActive)
        host.facade.init(host.car)
        host.send("p2", Locale.US, play("s2", long.url("/s2.mp3").toString()))
        // The player captured before destroy is the one playing s2 after init.
        host.waitFor("the service again") { host.service != null && player.currentState == PlayerState.PLAYING }
        host.context.stopService(Intent(host.context, PlayerService::class.java)) // the system ends it during playback
        host.waitFor("the service to end") { host.service == null }
        (player.basePlayer as ExoBasePlayer).player.seekTo(0) // a player event after the service is gone
        // The player event after the service ended does not post the notification again.
        assertNull(notifications.getNotification(4701))
    } }

    @Test
    fun withoutAudioFocusTheServiceDoesNotStart() = AlexaHost().use { host ->
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        host.facade.init(host.car)
        host.send("p1", Locale.US, play("s1", host.audio("s1")))
        // The play command reached the car.
        host.waitFor("the play command") { "switchAudioSource true" in host.car.sent }
        settle(200)
        assertNull(host.service)
        // With focus refused, no service started and the player stayed idle.
        assertEquals(PlayerState.IDLE, host.facade.getAudioPlayer().currentState)
    }

    /** An ID3v2.3 tag with UTF-8 text frames. */
    private fun id3(vararg frames: Pair<String, String>): ByteArray {
        val body = ByteArrayOutputStream()
        // Each frame's data is the encoding byte 3 followed by the text.
        frames.forEach { (id, text) ->
            val data = byteArrayOf(3) + text.toByteArray()
            // A frame is its four-letter id, a four-byte big-endian size and two zero flag bytes,
            // then the data.
            body.write(id.toByteArray()); body.write(ByteBuffer.allocate(6).putInt(data.size).array()); body.write(data)
        }
        val size = body.size()
        // The tag size is written in 7-bit bytes with only the last two filled, so the frames must
        // total under 16,384 bytes; here the two frames make 23 + 24 = 47 bytes.
        return "ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, (size shr 7).toByte(), (size and 0x7f).toByte()) + body.toByteArray()
    }

    @Test
    fun itemTextsComeFromTheItemThenTheStreamThenTheProvider() = AlexaHost().use { host ->
        streaming(id3("TIT2" to "Stream title", "TPE1" to "Stream artist") + HostServer.audio(64_000)).use { tagged ->
            AlexaSetup.alexaNotificationProvider = object : AlexaNotificationProvider() {
                // Used when neither the item nor the stream gives an album.
                override fun getUnknownAlbumText() = "No album"
            }
            host.facade.init(host.car)
            host.send("p1", Locale.US, play("s1", tagged.url("/s1.mp3").toString()))
            // The tag comes before the audio, so the stream's title and artist are available from
            // its start.
            host.waitFor("the stream's tags") { host.service != null && host.facade.getAudioPlayer().currentMetadata != null }
            val session = host.service!!.session
            settleUntil("the session to show the stream's tags") { session.texts()?.get(0) == "Stream title" }
            // Title and artist come from the stream, the album from the provider.
            assertEquals(listOf("Stream title", "Stream artist", "No album"), session.texts())
            // A render for s1 with only a title.
            host.send("p2", Locale.US, render("id-s1", "Item title"))
            settleUntil("the session to show the item's title") { session.texts()?.get(0) == "Item title" }
            // Only the title changes; the stream's artist and the provider's album remain.
            assertEquals(listOf("Item title", "Stream artist", "No album"), session.texts())
        }
    }
}
