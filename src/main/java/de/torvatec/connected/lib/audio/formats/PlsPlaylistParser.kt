/*
 * Parses PLS playlists, an INI-like format with a [playlist] header and numbered FileN, TitleN and
 * LengthN keys. parsePls gathers the keys by number into a PlsPlaylist. parse then turns every
 * entry whose file is an absolute URL into an unresolved stream. match accepts a .pls path or an
 * scpls MIME subtype.
 */
package de.torvatec.connected.lib.audio.formats

import okhttp3.MediaType
import java.io.BufferedReader
import java.io.IOException
import java.io.Reader
import java.net.MalformedURLException
import java.net.URL
import java.text.ParseException

/**
 * PLS playlist parser.
 */
class PlsPlaylistParser : IPlaylistParser {
    @Throws(ParseException::class, IOException::class)
    fun parsePls(input: Reader): PlsPlaylist {
        val reader = if (input is BufferedReader) {
            input
        } else {
            // plain readers can't be read line by line, so wrap them
            BufferedReader(input)
        }

        val header = reader.readLine()
        // Only the first line is checked; a missing or different header aborts with a
        // ParseException at offset 0.
        if (header == null || !header.startsWith("[playlist]", ignoreCase = true)) {
            throw ParseException("[playlist] header not present", 0)
        }

        // Sorted by entry number so the result follows numeric order whatever the line order:
        // File2=b before File1=a still yields a, then b; a repeated key keeps the last value.
        val fileUrls = sortedMapOf<Int, String>()
        val fileTitles = mutableMapOf<Int, String>()
        val fileLengths = mutableMapOf<Int, Int>()
        reader.lineSequence().forEach { line ->
            entryRegex.matchEntire(line)
                ?.let {
                    // Key letters are lowercased, so FILE1 and file1 are the same; lines like
                    // NumberOfEntries=2 or Version=2 have no digits before = and never match, so
                    // they are skipped.
                    val type = it.groupValues[1].lowercase()
                    val index = it.groupValues[2].toInt()
                    val value = it.groupValues[3]

                    // Other key names are ignored, and a non-numeric length is dropped rather than
                    // failing the parse.
                    when (type) {
                        "file" -> fileUrls[index] = value
                        "title" -> fileTitles[index] = value
                        "length" -> value.toIntOrNull()?.let { length -> fileLengths[index] = length }
                    }
                }
        }

        // Entries come only from File keys, so a Title3 without a File3 is discarded.
        return PlsPlaylist(
            fileUrls.map { (index, file) ->
                PlsPlaylist.Entry(
                    file = file,
                    title = fileTitles[index],
                    length = fileLengths[index]
                )
            })
    }

    private fun mapToStreams(playlist: PlsPlaylist) =
        playlist.entries.mapNotNull {
            // Files that aren't absolute URLs are skipped, as in the M3U parser.
            try {
                StreamInformation(contentType = null,
                    url = URL(it.file),
                    streamType = StreamInformation.StreamType.UNRESOLVED)
            } catch (e: MalformedURLException) {
                null
            }
        }

    override val playlistTypeName = "PLS"

    override fun match(urlPath: String, contentType: MediaType?) =
        isPlsSuffix(urlPath) ||
                contentType != null && isPlsMime(contentType)

    @Throws(IOException::class, ParseException::class)
    override fun parse(input: IPlaylistParser.Input, streamInformation: StreamInformation): List<StreamInformation> {
        return mapToStreams(parsePls(input.reader))
    }

    companion object {
        private val plsMimeSubtypes = setOf("x-scpls", "scpls")
        private val entryRegex = """([a-zA-Z]+)(\d+)=(.*)""".toRegex()

        fun isPlsMime(contentType: MediaType) =
            contentType.subtype().lowercase() in plsMimeSubtypes

        fun isPlsSuffix(path: String) =
            path.endsWith(".pls", ignoreCase = true)
    }
}
