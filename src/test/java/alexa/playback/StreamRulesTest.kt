/*
 * The rules the playback jobs rest on: how StreamResolver and the playlist parsers turn an audio
 * URL into streams, and how far the event backoff grows.
 */
package alexa.playback

import alexa.example.HostServer
import de.torvatec.connected.lib.audio.formats.PlaylistParsersProvider
import de.torvatec.connected.lib.audio.formats.PlsPlaylist
import de.torvatec.connected.lib.audio.formats.PlsPlaylistParser
import de.torvatec.connected.lib.audio.formats.StreamInformation.StreamType
import de.torvatec.connected.lib.audio.formats.StreamResolver
import de.torvatec.connected.lib.util.ExponentialBackoffPolicy
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.text.ParseException

@RunWith(RobolectricTestRunner::class)
class StreamRulesTest {
    private val server = HostServer { ByteArray(0) }
    private val resolver = StreamResolver(OkHttpClient(), PlaylistParsersProvider())

    @After
    fun close() = server.close()

    private fun serve(path: String, type: String, body: String) {
        server.routes[path] = { MockResponse().setHeader("Content-Type", type).setBody(body) }
    }

    private fun resolve(path: String) = resolver.resolveStreamsFromUrl(URL(server.url(path))).map { "${it.streamType} ${it.url.path}" }

    @Test
    fun aMediaExtensionPlaysWithoutARequest() {
        assertEquals(listOf("DIRECT /live/Radio.MP3"), resolve("/live/Radio.MP3?x=1"))
        assertEquals(0, server.server.requestCount)
    }

    @Test
    fun playlistsResolveToTheirFirstReachableEntry() {
        // "amr" inside a path is no media extension; File1 is unreachable and comes first by number
        serve("/hamradio", "audio/x-scpls", "[playlist]\nFile2=${server.url("/b.mp3")}\nFile1=${server.url("/down")}\n")
        serve("/list", "audio/x-mpegurl", "#EXTM3U\n# a comment\nnot a url\n${server.url("/a.mp3")}\n")
        serve("/hls", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg1.ts\n#EXT-X-ENDLIST\n")
        serve("/blob", "application/octet-stream", "no playlist")
        assertEquals(listOf("DIRECT /b.mp3"), resolve("/hamradio"))
        assertEquals(listOf("UNRESOLVED /a.mp3"), resolve("/list"))
        assertEquals(listOf("HLS /hls"), resolve("/hls"))
        assertEquals(listOf("DIRECT /blob"), resolve("/blob"))
    }

    @Test
    fun plsEntriesFollowTheirNumbers() {
        val parser = PlsPlaylistParser()
        val pls = "[playlist]\nFile2=b\nLength2=3\nFile1=a\nTitle1=A\nLength1=x\nTitle3=no file\nNumberOfEntries=2\n"
        assertEquals(listOf(PlsPlaylist.Entry("a", "A", null), PlsPlaylist.Entry("b", null, 3)), parser.parsePls(pls.reader()).entries)
        assertThrows(ParseException::class.java) { parser.parsePls("File1=a\n".reader()) }
    }

    @Test
    fun eventBackoffGrowsToItsCap() {
        val policy = ExponentialBackoffPolicy()
        assertEquals(listOf(0L, 1L, 9L, 16L, 20L), listOf(0, 1, 3, 4, 5).map { policy.calculateBackoff(it).time })
    }
}
