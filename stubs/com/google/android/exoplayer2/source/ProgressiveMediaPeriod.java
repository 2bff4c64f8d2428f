// Stand-in for ExoPlayer 2's source.ProgressiveMediaPeriod, written for this project: reads one or
// more resources in turn through a data source, which is what the stand-in player plays.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.Id3Decoder;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the resources that {@link #nextUri} names, one after another. An ID3v2 tag at the start of
 * a resource is decoded and handed out through {@link #pollMetadata} instead of being read.
 */
public class ProgressiveMediaPeriod implements MediaPeriod {

  private final DataSource dataSource;
  private Uri uri;
  private final List<Metadata> metadata = new ArrayList<>();
  private boolean opened;
  private byte[] pending = new byte[0];
  private int pendingPosition;

  /** {@code uri} is read once; subclasses that override {@link #nextUri} may pass null. */
  public ProgressiveMediaPeriod(DataSource dataSource, Uri uri) {
    this.dataSource = dataSource;
    this.uri = uri;
  }

  /** The next resource to read, or null when there is none; the default reads the one URI. */
  protected Uri nextUri() throws IOException {
    Uri next = uri;
    uri = null;
    return next;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    while (true) {
      if (!opened) {
        Uri next = nextUri();
        if (next == null) {
          return C.RESULT_END_OF_INPUT;
        }
        dataSource.open(new DataSpec(next));
        opened = true;
        readId3Tag();
      }
      if (pendingPosition < pending.length) {
        int n = Math.min(length, pending.length - pendingPosition);
        System.arraycopy(pending, pendingPosition, buffer, offset, n);
        pendingPosition += n;
        return n;
      }
      int read = dataSource.read(buffer, offset, length);
      if (read != C.RESULT_END_OF_INPUT) {
        return read;
      }
      opened = false;
      dataSource.close();
    }
  }

  private void readId3Tag() throws IOException {
    byte[] header = readFully(Id3Decoder.ID3_HEADER_LENGTH);
    int bodySize = Id3Decoder.tagBodySize(header);
    if (bodySize < 0) {
      pending = header;
    } else {
      Metadata tag = Id3Decoder.decode(header, readFully(bodySize));
      if (tag != null) {
        synchronized (metadata) {
          metadata.add(tag);
        }
      }
      pending = new byte[0];
    }
    pendingPosition = 0;
  }

  private byte[] readFully(int length) throws IOException {
    byte[] data = new byte[length];
    int position = 0;
    while (position < length) {
      int read = dataSource.read(data, position, length - position);
      if (read == C.RESULT_END_OF_INPUT) {
        return Arrays.copyOf(data, position);
      }
      position += read;
    }
    return data;
  }

  @Override
  public List<Metadata> pollMetadata() {
    synchronized (metadata) {
      List<Metadata> polled = new ArrayList<>(metadata);
      metadata.clear();
      return polled;
    }
  }

  /** Closes the resource being read, if any. */
  public void release() {
    if (opened) {
      opened = false;
      try {
        dataSource.close();
      } catch (IOException e) {
        // Nothing more is read from it.
      }
    }
  }
}
