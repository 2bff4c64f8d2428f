// Stand-in for ExoPlayer 2's util.Util, written for this project: only what its callers use.
package com.google.android.exoplayer2.util;

import java.util.Locale;

public final class Util {
  private Util() {}

  /** Lower-cases {@code text} independently of the default locale; null stays null. */
  public static String toLowerInvariant(String text) {
    return text == null ? null : text.toLowerCase(Locale.US);
  }
}
