// Stand-in for ExoPlayer 2's metadata.id3.TextInformationFrame, written for this project: only
// what its callers use.
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

/** An ID3 text frame such as TIT2 (title) or TPE1 (artist). */
public final class TextInformationFrame implements Metadata.Entry {
  public final String id;
  public final String value;

  public TextInformationFrame(String id, String value) {
    this.id = id;
    this.value = value;
  }
}
