// Stand-in for ExoPlayer 2's ParserException, written for this project: only what its callers use.
package com.google.android.exoplayer2;

import java.io.IOException;

/** Thrown when media data cannot be parsed. */
public class ParserException extends IOException {
  public ParserException(String message) {
    super(message);
  }
}
