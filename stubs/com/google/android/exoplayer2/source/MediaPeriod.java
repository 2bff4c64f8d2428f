// Stand-in for ExoPlayer 2's source.MediaPeriod, written for this project. The stand-in player
// reads a period's media as bytes, so this has the stand-in's own two members.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.metadata.Metadata;
import java.io.IOException;
import java.util.List;

/** The media of one period. */
public interface MediaPeriod {

  /** Loads the next bytes; returns how many, or {@code C.RESULT_END_OF_INPUT} at the end. */
  int read(byte[] buffer, int offset, int length) throws IOException;

  /** Returns the ID3 tags found since the last call, oldest first (an empty list if none). */
  List<Metadata> pollMetadata();
}
