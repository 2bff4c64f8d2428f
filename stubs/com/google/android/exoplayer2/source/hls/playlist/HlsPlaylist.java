// Stand-in for ExoPlayer 2's source.hls.playlist.HlsPlaylist, written for this project: one class
// for master and media playlists, holding what the stand-in HLS source plays.
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;
import java.util.List;

public final class HlsPlaylist {
  public final String baseUri;
  /** Variant stream playlists, in playlist order; empty for a media playlist. */
  public final List<Uri> variants;
  /** Media segments, in playlist order; empty for a master playlist. */
  public final List<Uri> segments;
  /** Sequence number of the first segment. */
  public final long mediaSequence;
  public final long targetDurationMs;
  /** True when the playlist has #EXT-X-ENDLIST: no segments will be added. */
  public final boolean hasEndTag;

  public HlsPlaylist(String baseUri, List<Uri> variants, List<Uri> segments, long mediaSequence,
      long targetDurationMs, boolean hasEndTag) {
    this.baseUri = baseUri;
    this.variants = variants;
    this.segments = segments;
    this.mediaSequence = mediaSequence;
    this.targetDurationMs = targetDurationMs;
    this.hasEndTag = hasEndTag;
  }
}
