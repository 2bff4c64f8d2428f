// Stand-in for ExoPlayer 2's source.hls.playlist.HlsPlaylistParser, written for this project:
// only what its callers use.
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;
import com.google.android.exoplayer2.ParserException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Parses HLS master and media playlists. */
public final class HlsPlaylistParser {

  /** Throws {@link ParserException} for input that is not an HLS playlist. */
  public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    String line = reader.readLine();
    while (line != null && line.trim().isEmpty()) {
      line = reader.readLine();
    }
    // Throws a plain ParserException here, unlike ExoPlayer, which throws its subclass
    // UnrecognizedInputFormatException for input without the header.
    if (line == null || !line.replace("\uFEFF", "").trim().startsWith("#EXTM3U")) {
      throw new ParserException("Input does not start with the #EXTM3U header.");
    }
    List<Uri> variants = new ArrayList<>();
    List<Uri> segments = new ArrayList<>();
    long mediaSequence = 0;
    long targetDurationMs = 0;
    boolean hasEndTag = false;
    boolean hasTags = false;
    boolean variantNext = false;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.isEmpty()) {
        continue;
      }
      if (line.startsWith("#EXT-X-") || line.startsWith("#EXTINF")) {
        hasTags = true;
      }
      // Only these four tags are read. ExoPlayer's parser also reads #EXTINF durations, stream
      // attributes, keys and byte ranges, and it returns separate master and media playlist
      // classes.
      if (line.startsWith("#EXT-X-STREAM-INF")) {
        variantNext = true;
      } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
        mediaSequence = parseNumber(line).longValue();
      } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
        targetDurationMs = (long) (parseNumber(line).doubleValue() * 1000);
      } else if (line.equals("#EXT-X-ENDLIST")) {
        hasEndTag = true;
      } else if (!line.startsWith("#")) {
        (variantNext ? variants : segments).add(resolve(uri, line));
        variantNext = false;
      }
    }
    if (!hasTags) {
      throw new ParserException("Failed to parse the playlist, could not identify any tags.");
    }
    return new HlsPlaylist(uri.toString(), variants, segments, mediaSequence, targetDurationMs,
        hasEndTag);
  }

  private static Number parseNumber(String line) throws ParserException {
    try {
      return Double.valueOf(line.substring(line.indexOf(':') + 1).trim());
    } catch (NumberFormatException e) {
      throw new ParserException("Invalid number in: " + line);
    }
  }

  private static Uri resolve(Uri base, String reference) {
    try {
      return Uri.parse(URI.create(base.toString()).resolve(reference).toString());
    } catch (IllegalArgumentException e) {
      return Uri.parse(reference);
    }
  }
}
