// Stand-in for ExoPlayer 2's Timeline, written for this project: only what its callers use.
package com.google.android.exoplayer2;

/** The windows of a played source; here each window has exactly one period. */
public abstract class Timeline {

  /** One period of a timeline. */
  public static final class Period {
    public int windowIndex;
    /** Duration in microseconds, or {@link C#TIME_UNSET}. */
    public long durationUs = C.TIME_UNSET;
  }

  public abstract int getWindowCount();

  public abstract int getPeriodCount();

  /** Fills {@code period} with the period at {@code periodIndex} and returns it. */
  public abstract Period getPeriod(int periodIndex, Period period, boolean setIds);

  /** Index of the last window, or -1 if the timeline is empty. */
  public int getLastWindowIndex(boolean shuffleModeEnabled) {
    return getWindowCount() - 1;
  }
}
