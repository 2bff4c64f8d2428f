// Stand-in for ExoPlayer 2's C (constants), written for this project: only what its callers use.
package com.google.android.exoplayer2;

public final class C {
  private C() {}

  /** A time or duration that is not known or not set. */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;
  /** A length that is not known or not set. */
  public static final int LENGTH_UNSET = -1;
  /** What a read returns at the end of its input. */
  public static final int RESULT_END_OF_INPUT = -1;

  /** Data types a data source is asked for, e.g. by an HLS source. */
  public static final int DATA_TYPE_MEDIA = 1;
  public static final int DATA_TYPE_MANIFEST = 4;

  /** Content types of a stream. */
  public static final int TYPE_DASH = 0;
  public static final int TYPE_SS = 1;
  public static final int TYPE_HLS = 2;
  public static final int TYPE_OTHER = 3;

  public static long usToMs(long timeUs) {
    return timeUs == TIME_UNSET ? TIME_UNSET : timeUs / 1000;
  }

  public static long msToUs(long timeMs) {
    return timeMs == TIME_UNSET ? TIME_UNSET : timeMs * 1000;
  }
}
