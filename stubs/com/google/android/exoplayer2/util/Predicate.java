// Stand-in for ExoPlayer 2's util.Predicate, written for this project: only what its callers use.
package com.google.android.exoplayer2.util;

public interface Predicate<T> {
  boolean evaluate(T input);
}
