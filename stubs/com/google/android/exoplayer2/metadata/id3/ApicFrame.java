// Stand-in for ExoPlayer 2's metadata.id3.ApicFrame, written for this project: only what its
// callers use.
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

/** An ID3 attached picture (APIC) frame. */
public final class ApicFrame implements Metadata.Entry {
  public final String mimeType;
  public final byte[] pictureData;

  public ApicFrame(String mimeType, byte[] pictureData) {
    this.mimeType = mimeType;
    this.pictureData = pictureData;
  }
}
