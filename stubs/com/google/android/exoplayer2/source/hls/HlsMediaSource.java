// Stand-in for ExoPlayer 2's source.hls.HlsMediaSource, written for this project: only what its
// callers use.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.ProgressiveMediaPeriod;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;

/**
 * An HLS stream: its period reads the playlist (the first variant of a master playlist), then the
 * segments in order, reloading a live playlist until it ends.
 */
public final class HlsMediaSource extends BaseMediaSource {

  public static final class Factory {
    private final HlsDataSourceFactory dataSourceFactory;

    public Factory(HlsDataSourceFactory dataSourceFactory) {
      this.dataSourceFactory = dataSourceFactory;
    }

    public HlsMediaSource createMediaSource(Uri uri) {
      return new HlsMediaSource(uri, dataSourceFactory);
    }
  }

  private final Uri uri;
  private final HlsDataSourceFactory dataSourceFactory;

  private HlsMediaSource(Uri uri, HlsDataSourceFactory dataSourceFactory) {
    this.uri = uri;
    this.dataSourceFactory = dataSourceFactory;
  }

  /**
   * Returns a period that hands out the raw bytes of the segments one after another, unlike
   * ExoPlayer, whose HlsMediaPeriod extracts and exposes the samples of each track.
   */
  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator) {
    return new HlsPeriod();
  }

  private final class HlsPeriod extends ProgressiveMediaPeriod {
    private final ArrayDeque<Uri> segments = new ArrayDeque<>();
    private Uri playlistUri = uri;
    private long nextSequence = -1;
    private long targetDurationMs;
    private boolean ended;

    HlsPeriod() {
      super(dataSourceFactory.createDataSource(C.DATA_TYPE_MEDIA), null);
    }

    @Override
    protected Uri nextUri() throws IOException {
      while (segments.isEmpty() && !ended) {
        if (nextSequence >= 0) {
          try {
            Thread.sleep(Math.max(500, targetDurationMs / 2));
          } catch (InterruptedException e) {
            throw new InterruptedIOException();
          }
        }
        HlsPlaylist playlist = loadPlaylist(playlistUri);
        if (!playlist.variants.isEmpty()) {
          // Always follows the first variant listed and never switches, unlike ExoPlayer, which
          // chooses among variants by measured bandwidth.
          playlistUri = playlist.variants.get(0);
          continue;
        }
        long sequence = playlist.mediaSequence;
        for (Uri segment : playlist.segments) {
          if (sequence++ >= nextSequence) {
            segments.add(segment);
          }
        }
        nextSequence = Math.max(nextSequence, sequence);
        targetDurationMs = playlist.targetDurationMs;
        ended = playlist.hasEndTag;
      }
      return segments.poll();
    }

    private HlsPlaylist loadPlaylist(Uri playlistUri) throws IOException {
      DataSource dataSource = dataSourceFactory.createDataSource(C.DATA_TYPE_MANIFEST);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
        dataSource.open(new DataSpec(playlistUri));
        byte[] buffer = new byte[4096];
        int read;
        while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
          bytes.write(buffer, 0, read);
        }
      } finally {
        dataSource.close();
      }
      return new HlsPlaylistParser()
          .parse(playlistUri, new ByteArrayInputStream(bytes.toByteArray()));
    }
  }
}
