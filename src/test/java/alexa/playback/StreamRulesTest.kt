/*
 * The rules the playback jobs rest on: how StreamResolver and the playlist parsers turn an audio
 * URL into streams, how far the event backoff grows, how the queue's Playlist and the base player
 * follow removals and seeks, and how ICY titles are taken out of a stream.
 */
package alexa.playback

import alexa.example.HostServer
import android.net.Uri
import android.os.Looper
import com.google.android.exoplayer2.upstream.DataSpec
import de.torvatec.connected.lib.apis.avs.models.AudioItem
import de.torvatec.connected.lib.audio.models.IPlayerItem
import de.torvatec.connected.lib.audio.models.IpaPlayerItem
import de.torvatec.connected.lib.audio.models.PlayerState
import de.torvatec.connected.lib.audio.models.Playlist
import de.torvatec.connected.lib.audio.models.StreamMetadata
import de.torvatec.connected.lib.audio.player.ExoBasePlayer
import de.torvatec.connected.lib.audio.player.HttpErrorCodeException
import de.torvatec.connected.lib.audio.player.IBasePlayerListener
import de.torvatec.connected.lib.audio.player.IcyHttpDataSourceFactory
import de.torvatec.connected.lib.audio.player.PlayerError
import de.torvatec.connected.lib.audio.formats.PlaylistParsersProvider
import de.torvatec.connected.lib.audio.formats.PlsPlaylist
import de.torvatec.connected.lib.audio.formats.PlsPlaylistParser
import de.torvatec.connected.lib.audio.formats.StreamInformation.StreamType
import de.torvatec.connected.lib.audio.formats.StreamResolver
import de.torvatec.connected.lib.util.ExponentialBackoffPolicy
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.URL
import java.time.Duration
import java.util.Collections
import java.text.ParseException

/**
 * Checks stream handling against a local HostServer and one shared OkHttpClient. It covers how
 * StreamResolver classifies URLs, how PlsPlaylistParser orders entries, the backoff values, what
 * Playlist publishes on removals, how IcyHttpDataSourceFactory strips title blocks, and which
 * listener calls ExoBasePlayer makes. Tests put routes on server.routes before the first request
 * to them, and close() shuts the server after every test. resolve() turns each resolved stream
 * into a "type path" string, so the assertions compare plain lists.
 */
@RunWith(RobolectricTestRunner::class)
class StreamRulesTest {
    private val server = HostServer { ByteArray(0) }
    /**
     * The same client is handed to the resolver, so a test can inspect the connections the
     * resolver left in its pool.
     */
    private val client = OkHttpClient()
    private val resolver = StreamResolver(client, PlaylistParsersProvider())

    @After
    fun close() = server.close()

    /**
     * Registers a route that answers every request to path with the given content type and body;
     * registering the same path again replaces the handler.
     */
    private fun serve(path: String, type: String, body: String) {
        server.routes[path] = { MockResponse().setHeader("Content-Type", type).setBody(body) }
    }

    /**
     * Resolves an absolute URL on the local server and keeps each result's type and path; the path
     * drops the query, so "/live/Radio.MP3?x=1" yields "DIRECT /live/Radio.MP3".
     */
    private fun resolve(path: String) = resolver.resolveStreamsFromUrl(URL(server.url(path))).map { "${it.streamType} ${it.url.path}" }

    @Test
    fun aMediaExtensionPlaysWithoutARequest() {
        // An upper-case extension followed by a query string still counts as a media file.
        assertEquals(listOf("DIRECT /live/Radio.MP3"), resolve("/live/Radio.MP3?x=1"))
        // No request reached the server, so the decision came from the URL alone.
        assertEquals(0, server.server.requestCount)
    }

    @Test
    fun playlistsResolveToTheirFirstReachableEntry() {
        // "amr" inside a path is no media extension; File1 is unreachable and comes first by number
        serve("/hamradio", "audio/x-scpls", "[playlist]\nFile2=${server.url("/b.mp3")}\nFile1=${server.url("/down")}\n")
        // The comment line and the line that is no URL are skipped; the URL entry is expected as
        // UNRESOLVED rather than probed further.
        serve("/list", "audio/x-mpegurl", "#EXTM3U\n# a comment\nnot a url\n${server.url("/a.mp3")}\n")
        // An HLS content type keeps the playlist's own URL as one HLS stream; its segments are not
        // listed.
        serve("/hls", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg1.ts\n#EXT-X-ENDLIST\n")
        // A content type that is no playlist is played as it stands.
        serve("/blob", "application/octet-stream", "no playlist")
        // The result is File2's URL, the first entry that answered.
        assertEquals(listOf("DIRECT /b.mp3"), resolve("/hamradio"))
        assertEquals(listOf("UNRESOLVED /a.mp3"), resolve("/list"))
        assertEquals(listOf("HLS /hls"), resolve("/hls"))
        assertEquals(listOf("DIRECT /blob"), resolve("/blob"))
        server.routes["/dead"] = { MockResponse().setResponseCode(404).setBody("gone") }
        // A 404 status surfaces as HttpErrorCodeException instead of a stream.
        assertThrows(HttpErrorCodeException::class.java) { resolve("/dead") }
        assertEquals(1, client.connectionPool().idleConnectionCount()) // the failed probe gave its connection back
    }

    @Test
    fun plsEntriesFollowTheirNumbers() {
        val parser = PlsPlaylistParser()
        val pls = "[playlist]\nFile2=b\nLength2=3\nFile1=a\nTitle1=A\nLength1=x\nTitle3=no file\nNumberOfEntries=2\n"
        // Entries come out ordered by number: the non-numeric Length1 becomes null, Title3 without
        // a File3 makes no entry, and an entry without a title keeps null.
        assertEquals(listOf(PlsPlaylist.Entry("a", "A", null), PlsPlaylist.Entry("b", null, 3)), parser.parsePls(pls.reader()).entries)
        // Text without the [playlist] header is rejected with ParseException.
        assertThrows(ParseException::class.java) { parser.parsePls("File1=a\n".reader()) }
    }

    @Test
    fun eventBackoffGrowsToItsCap() {
        val policy = ExponentialBackoffPolicy()
        // Attempts 0, 1, 3 and 4 expect their square, and attempt 5 expects 20 instead of 25, the
        // cap named in the test.
        assertEquals(listOf(0L, 1L, 9L, 16L, 20L), listOf(0, 1, 3, 4, 5).map { policy.calculateBackoff(it).time })
    }

    private fun item(token: String, url: String = "url") = IpaPlayerItem(AudioItem("id-$token", url, token))

    @Test
    fun playlistRemovalsKeepOneSelectionAndPublishEachList() {
        val playlist = Playlist()
        val lists = mutableListOf<List<String>>()
        val selected = mutableListOf<Int>()
        // The first list recorded is the empty one, so a subscriber gets the current list at once;
        // after that one list is recorded per change.
        playlist.playlistObservable.subscribe { list -> lists += list.map { it.token } }
        // The initial 0 comes on subscribe, and the four adds below publish no selection.
        playlist.selectionObservable.subscribe { selected += it.index }
        listOf("a", "b", "c", "d").forEach { playlist.add(item(it)) }
        playlist.setCurrentItemIndex(2)
        playlist.clearRange(2, 4) // the tail, with the current item in it
        // Clearing indexes 2 and 3 (the end is exclusive) removed the selected "c", and the
        // selection moved to "b", now the last item.
        assertEquals("b", playlist.currentItem!!.token)
        playlist.clearRange(0, 1)
        // Four adds publish four growing lists, then each clearRange publishes the list that
        // remains.
        assertEquals(listOf(listOf(), listOf("a"), listOf("a", "b"), listOf("a", "b", "c"), listOf("a", "b", "c", "d"), listOf("a", "b"), listOf("b")), lists)
        // 0 on subscribe, 2 from setCurrentItemIndex, 1 when "c" is cleared, and 0 when removing
        // "a" shifts "b" down one place.
        assertEquals(listOf(0, 2, 1, 0), selected)
    }

    /** Audio with an ICY title block after every interval bytes; a title over 2 KB has a length byte of 128 or more. */
    private fun icy(interval: Int, title: String, blocks: Int) = Buffer().apply {
        // Pads the block with zero bytes to a multiple of 16: for a 3,000-character title the
        // 3,015 bytes get 9 more, giving 3,024 bytes and a length byte of 189.
        val block = "StreamTitle='$title';".toByteArray().let { it + ByteArray(-it.size and 15) }
        // Each repeat writes interval bytes of audio, the block length in 16-byte units, then the
        // block.
        repeat(blocks) { write(HostServer.audio(interval)); writeByte(block.size / 16); write(block) }
    }

    @Test
    fun icyTitlesOfAnyLengthAreTakenOutOfTheAudio() {
        val title = "x".repeat(3_000)
        // The icy-metaint header repeats the 100 the body was built with.
        server.routes["/icy"] = { MockResponse().setHeader("icy-metaint", "100").setBody(icy(100, title, 2)) }
        val titles = mutableListOf<String?>()
        // The callback runs with the parsed metadata as its receiver and records its StreamTitle
        // value.
        val source = IcyHttpDataSourceFactory("test") { titles += this["StreamTitle"] }.createDataSource()
        source.open(DataSpec(Uri.parse(server.url("/icy"))))
        val audio = ByteArrayOutputStream()
        val buffer = ByteArray(64)
        // Reads 64-byte chunks until -1; chunk ends do not line up with the 100-byte audio runs,
        // so reads reach the length byte and title blocks partway.
        generateSequence { source.read(buffer, 0, buffer.size) }.takeWhile { it != -1 }.forEach { audio.write(buffer, 0, it) }
        // Both titles arrive at full length, although their length byte is 189.
        assertEquals(listOf(title.length, title.length), titles.map { it?.length })
        // Only the audio remains: every length byte and title block is gone.
        assertEquals((HostServer.audio(100) + HostServer.audio(100)).toList(), audio.toByteArray().toList())
    }

    @Test
    fun basePlayerAnnouncesOnlyANewItemAndDropsTitlesOfItemsLeft() {
        // Synchronized because listener calls can arrive off the test thread while the test reads
        // the list.
        val heard = Collections.synchronizedList(ArrayList<String>())
        val base = ExoBasePlayer(RuntimeEnvironment.getApplication(), client, PlaylistParsersProvider()).apply { init() }
        base.listener = object : IBasePlayerListener {
            override fun onStateChanged(state: PlayerState) {}
            override fun onProgressChanged(positionMs: Long, bufferedPositionMs: Long, durationMs: Long?) {}
            // Only item, title and error calls are recorded; state and progress calls are ignored.
            override fun onItemPlaying(windowIndex: Int) { heard += "item $windowIndex" }
            override fun onMetadataExtracted(metadata: StreamMetadata, item: IPlayerItem?) { heard += "title ${metadata.data["StreamTitle"]}" }
            override fun onError(errorType: PlayerError.ErrorType, throwable: Throwable) { heard += "error" }
        }
        // a's title is due 5 s in, b's at its start; both are loaded before a has played a second
        server.routes["/a.mp3"] = { MockResponse().setHeader("icy-metaint", "80000").setBody(icy(80_000, "A", 2)) }
        server.routes["/b.mp3"] = { MockResponse().setHeader("icy-metaint", "16000").setBody(icy(16_000, "B", 2)) }
        base.play(Playlist().apply { add(item("a", server.url("/a.mp3"))); add(item("b", server.url("/b.mp3"))) })
        // Polls the condition, each time moving the main looper's clock by step ms and sleeping 5
        // ms of real time; fails after 10 s of real time.
        fun until(what: String, step: Long = 1, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
                Thread.sleep(5)
            }
        }
        // Waits until both files were requested and at least 10,000 ms are buffered.
        until("both to load") { server.server.requestCount == 2 && base.player.bufferedPosition >= 10_000 }
        Thread.sleep(200) // b's title block is read
        base.seek(1, 0) // to b while a's title waits
        // Larger clock steps let b play until its title is announced.
        until("b's title", step = 20) { "title B" in heard }
        base.seek(1, 500) // within b
        base.seek(0, 0) // back to a
        // The seek within b announces no item, a's title is never announced because a was left
        // first, and no error was heard.
        assertEquals(listOf("item 0", "item 1", "title B", "item 0"), heard.toList())
        base.destroy()
    }
}
